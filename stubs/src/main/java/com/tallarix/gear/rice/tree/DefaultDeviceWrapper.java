/*
 * Stand-in for the maker's device framework, which no registry serves: the product tree node of a
 * device, placed under its parent. Removing it takes the device out of its frame.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class DefaultDeviceWrapper extends TreeObject implements IRemovableTreeObject {

	private final Device device;

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		this.device = device;
		parent.addChild(this);
	}

	@Override
	public String getDisplayName() {
		return device.getName();
	}

	@Override
	public void close() {
		device.getFrame().removeDevice(device);
		fireClosed(this);
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}
}
