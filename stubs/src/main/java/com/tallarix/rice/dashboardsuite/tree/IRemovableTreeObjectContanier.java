/*
 * Stand-in for the host program's product tree, which is not available here: a parent that names
 * which of its children the user may remove.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObjectContanier {

	TreeObject[] getRemoveableTreeObjects();
}
