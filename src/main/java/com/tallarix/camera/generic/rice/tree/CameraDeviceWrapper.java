/*
 * Tree node that wraps one camera device added under a camera or robot frame, parented to that
 * frame.
 */
package com.tallarix.camera.generic.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class CameraDeviceWrapper extends DefaultDeviceWrapper {

	public CameraDeviceWrapper (TreeParent parent, Device theDevice) {
		super(parent, theDevice);
	}
}
