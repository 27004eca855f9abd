/*
 * Connection wizard variant whose only difference is returning its fixed camera equipment type
 * constant.
 */
package com.tallarix.camera.generic.rice.wizard;

import com.tallarix.camera.generic.device.CameraEquipmentType;

public class NewCameraWizard extends NewGenericWizard {
	
	private final CameraEquipmentType equipmentType = CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE;
	
	@Override
	public CameraEquipmentType getEquipmentType() {
		return equipmentType;
	}

}
