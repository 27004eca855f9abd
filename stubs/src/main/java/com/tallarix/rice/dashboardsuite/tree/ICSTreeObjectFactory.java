/*
 * Stand-in for the host program's product tree, which is not available here: makes the tree
 * object for a new connection.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface ICSTreeObjectFactory {

	TreeObject getTreeObject(ConnectionSettings cs);
}
