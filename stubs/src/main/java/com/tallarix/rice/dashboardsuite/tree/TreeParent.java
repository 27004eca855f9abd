/*
 * Stand-in for the host program's product tree, which is not available here: an object with children.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeParent extends TreeObject {

	private final List<TreeObject> children = new ArrayList<>();

	/**
	 * Adds the child once and makes this its parent.
	 */
	public synchronized void addChild(TreeObject child) {
		if (!children.contains(child)) {
			children.add(child);
			child.setParent(this);
		}
	}

	public synchronized void removeChild(TreeObject child) {
		if (children.remove(child)) {
			child.setParent(null);
		}
	}

	public synchronized TreeObject[] getChildren() {
		return children.toArray(new TreeObject[0]);
	}
}
