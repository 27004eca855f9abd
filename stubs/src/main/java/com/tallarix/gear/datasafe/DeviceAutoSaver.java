/*
 * Stand-in for the maker's device framework, which no registry serves: a daemon timer that saves
 * the tracked devices that are dirty.
 */
package com.tallarix.gear.datasafe;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class DeviceAutoSaver {

	/** A device whose unsaved changes the saver writes. */
	public interface SavableDevice {

		boolean isDirty();

		boolean save();
	}

	private static final long PERIOD_MS = 1000;

	private static final DeviceAutoSaver instance = new DeviceAutoSaver();

	// Weak, so that devices that are gone are no longer tracked
	private final Set<SavableDevice> devices = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<SavableDevice, Boolean>()));

	private DeviceAutoSaver() {
		new Timer("DeviceAutoSaver", true).schedule(new TimerTask() {
			@Override
			public void run() {
				saveDirtyDevices();
			}
		}, PERIOD_MS, PERIOD_MS);
	}

	public static DeviceAutoSaver getInstance() {
		return instance;
	}

	public void trackDevice(SavableDevice device) {
		devices.add(device);
	}

	private void saveDirtyDevices() {
		SavableDevice[] tracked;
		synchronized (devices) {
			tracked = devices.toArray(new SavableDevice[0]);
		}
		for (SavableDevice device : tracked) {
			try {
				if (device.isDirty()) {
					device.save();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
