/*
 * Stand-in for the maker's camera library, which no registry serves: a device that keeps data in a
 * camera store.
 */
package com.tallarix.camera.generic.device;

import com.tallarix.gear.datasafe.DeviceAutoSaver;

import java.util.Map;

public interface IGenericCameraStoreClientDevice extends DeviceAutoSaver.SavableDevice {

	String getUniqueIdentifier();

	IGenericCameraLogger getLogger();

	/**
	 * @return the store's tags, each mapped to true when its data is two-level (entries by key)
	 */
	Map<String, Boolean> getStoreTags();

	void setDirty(boolean dirty);
}
