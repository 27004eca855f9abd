/*
 * Stand-in for the maker's device framework, which no registry serves: a frame holding devices in
 * slots. No frame is connected: this frame only keeps its devices and tells its listeners.
 */
package com.tallarix.gear.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GearFrame {

	private final String name;
	private final DeviceTable devices = new DeviceTable();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean closed = false;

	public GearFrame(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DeviceTable getDevices() {
		return devices;
	}

	public boolean isClosed() {
		return closed;
	}

	public void addGearFrameListener(GearFrameListener listener) {
		listeners.add(listener);
	}

	public void addDevice(Device device) {
		devices.put(device);
		for (GearFrameListener listener : listeners) {
			listener.deviceAdded(this, device);
		}
	}

	public void removeDevice(Device device) {
		if (devices.remove(device)) {
			device.close(true);
			for (GearFrameListener listener : listeners) {
				listener.deviceRemoved(this, device);
			}
		}
	}

	/**
	 * Marks the frame closed first, closes its devices, then tells the listeners.
	 */
	public void closeGearFrame(int closeReason) {
		closed = true;
		for (Device device : devices) {
			device.close(false);
		}
		for (GearFrameListener listener : listeners) {
			listener.frameClosed(this, closeReason);
		}
	}
}
