/*
 * Stand-in for the maker's device framework, which no registry serves: a frame's devices by slot.
 */
package com.tallarix.gear.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DeviceTable implements Iterable<Device> {

	private final Map<Integer, Device> devices = new TreeMap<>();

	public synchronized Device get(int slot) {
		return devices.get(slot);
	}

	synchronized void put(Device device) {
		devices.put(device.getSlot(), device);
	}

	synchronized boolean remove(Device device) {
		return devices.remove(device.getSlot(), device);
	}

	/**
	 * Iterates over a copy of the devices, in slot order.
	 */
	@Override
	public synchronized Iterator<Device> iterator() {
		return new ArrayList<>(devices.values()).iterator();
	}
}
