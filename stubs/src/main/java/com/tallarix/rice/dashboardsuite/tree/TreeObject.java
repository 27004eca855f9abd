/*
 * Stand-in for the host program's product tree, which is not available here: an object in the tree.
 */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.core.runtime.IAdaptable;

public class TreeObject implements IAdaptable {

	private TreeParent parent;

	public String getDisplayName() {
		return getClass().getSimpleName();
	}

	public TreeParent getParent() {
		return parent;
	}

	void setParent(TreeParent parent) {
		this.parent = parent;
	}

	/**
	 * Tells the tree that the object has closed: it is taken out of its parent.
	 */
	public void fireClosed(TreeObject object) {
		if (object.getParent() != null) {
			object.getParent().removeChild(object);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}
}
