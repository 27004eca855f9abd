/*
 * Stand-in for the host program's plug-in class, which is not available here: it holds the
 * product tree that the host shows.
 */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class Activator {

	private static final Activator instance = new Activator();

	private final ProductTreeManager productTreeManager = new ProductTreeManager();

	public static Activator getDefault() {
		return instance;
	}

	public ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}

	public static class ProductTreeManager {

		private final TreeParent root = new TreeParent();

		public TreeParent getProductTreeRoot() {
			return root;
		}
	}
}
