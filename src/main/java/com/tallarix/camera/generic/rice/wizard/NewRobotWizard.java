/*
 * Connection wizard variant whose only difference is returning its fixed robot equipment type
 * constant.
 */
package com.tallarix.camera.generic.rice.wizard;

import com.tallarix.camera.generic.device.CameraEquipmentType;

public class NewRobotWizard extends NewGenericWizard {
	
	private final CameraEquipmentType equipmentType = CameraEquipmentType.ROSS_ROBOT_EQUIPMENT_TYPE;
	
	@Override
	public CameraEquipmentType getEquipmentType() {
		return equipmentType;
	}

}
