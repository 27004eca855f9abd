/*
 * Stand-in for the host program's product tree, which is not available here: an object the user
 * may remove.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObject {

	void close();

	boolean isRemoveEnabled();
}
