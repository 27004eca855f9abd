/*
 * Stand-in for the host program, which is not available here: a tree object with an image.
 */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IImageDescriptorProvider {

	ImageDescriptor getImageDescriptor(int context);
}
