/*
 * Stand-in for the maker's camera library, which no registry serves: the kinds of camera equipment.
 */
package com.tallarix.camera.generic.device;

public enum CameraEquipmentType {

	PTZ_CAMERA_EQUIPMENT_TYPE("ross-camera", "PTZ Camera", "icons/PTZ_Wizard.png"),
	ROSS_ROBOT_EQUIPMENT_TYPE("ross-robot", "Robot", "icons/PTHead_Wizard.png");

	private final String equipmentType;
	private final String name;
	private final String icon;

	CameraEquipmentType(String equipmentType, String name, String icon) {
		this.equipmentType = equipmentType;
		this.name = name;
		this.icon = icon;
	}

	public String getEquipmentType() {
		return equipmentType;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
