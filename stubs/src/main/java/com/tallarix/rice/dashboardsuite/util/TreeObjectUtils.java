/*
 * Stand-in for the host program's tree utilities, which are not available here.
 */
package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.ArrayList;
import java.util.List;

public class TreeObjectUtils {

	/**
	 * @return the children of the parent that are removable and enabled for removal
	 */
	public static TreeObject[] getRemoveableTreeObjects(TreeParent parent) {
		List<TreeObject> removable = new ArrayList<>();
		for (TreeObject child : parent.getChildren()) {
			if (child instanceof IRemovableTreeObject && ((IRemovableTreeObject) child).isRemoveEnabled()) {
				removable.add(child);
			}
		}
		return removable.toArray(new TreeObject[0]);
	}
}
