/*
 * Stand-in for the maker's camera library, which no registry serves: a camera model and the extra
 * settings that a connection to it takes.
 */
package com.tallarix.camera.generic.device;

import java.util.List;

public class CameraType {

	private final String cameraType;
	private final String displayName;
	private final List<CameraSettingType> extraSettings;

	public CameraType(String cameraType, String displayName, List<CameraSettingType> extraSettings) {
		this.cameraType = cameraType;
		this.displayName = displayName;
		this.extraSettings = extraSettings;
	}

	public String getCameraType() {
		return cameraType;
	}

	public String getCameraModelDisplayName() {
		return displayName;
	}

	public List<CameraSettingType> getExtraSettings() {
		return extraSettings;
	}
}
