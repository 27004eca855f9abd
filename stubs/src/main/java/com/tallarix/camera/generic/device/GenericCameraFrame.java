/*
 * Stand-in for the maker's camera library, which no registry serves: a frame of cameras of one kind
 * of equipment, with its slot-0 device, built with the store manager that its cameras use.
 */
package com.tallarix.camera.generic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

public class GenericCameraFrame extends GearFrame {

	private final IGenericCameraStoreManager storeManager;
	private final CameraEquipmentType equipmentType;

	public GenericCameraFrame(IGenericCameraStoreManager storeManager, CameraEquipmentType equipmentType) {
		super(equipmentType.getName());
		this.storeManager = storeManager;
		this.equipmentType = equipmentType;
		addDevice(new GenericCameraSlot0Device(this));
	}

	public IGenericCameraStoreManager getStoreManager() {
		return storeManager;
	}

	public CameraEquipmentType getEquipmentType() {
		return equipmentType;
	}

	/**
	 * @return false when the settings are for another kind of equipment, or a camera with the same
	 * 		   "node-id" is already in the frame
	 */
	public boolean validateNewDevice(ConnectionSettings settings) {
		if (!equipmentType.getEquipmentType().equals(settings.getSetting("equipmentType"))) {
			return false;
		}
		for (Device device : getDevices()) {
			if (device instanceof GenericCameraDevice
					&& ((GenericCameraDevice) device).getUniqueIdentifier().equals(settings.getSetting("node-id"))) {
				return false;
			}
		}
		return true;
	}
}
