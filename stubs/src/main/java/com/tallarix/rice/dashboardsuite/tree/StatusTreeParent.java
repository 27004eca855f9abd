/*
 * Stand-in for the host program's product tree, which is not available here: a parent whose
 * status the host shows. This stand-in shows no status.
 */
package com.tallarix.rice.dashboardsuite.tree;

public class StatusTreeParent extends TreeParent {

	public StatusTreeParent(boolean showStatus) {
	}
}
