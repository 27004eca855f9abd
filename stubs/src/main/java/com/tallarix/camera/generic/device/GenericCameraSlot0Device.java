/*
 * Stand-in for the maker's camera library, which no registry serves: the device in slot 0 of a
 * camera frame, which knows the supported camera models and keeps the frame's own values.
 */
package com.tallarix.camera.generic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericCameraSlot0Device extends Device {

	private static final String PORT = "52381";

	private static final List<CameraType> PTZ_CAMERA_TYPES = Arrays.asList(
			new CameraType("visca-ip", "VISCA over IP", Arrays.asList(
					new CameraSettingType("port", "Port", "TEXTLABEL", false, PORT, PORT, 1, 65535))),
			new CameraType("visca-bridge", "VISCA Bridge", Arrays.asList(
					new CameraSettingType("port", "Port", "TEXTLABEL", true, PORT, PORT, 1, 65535),
					new CameraSettingType("cameraaddress", "Camera Address", "SPINNER", false,
							new Integer[] {1, 7, 1}, 1, 1, 7))));

	private static final List<CameraType> ROBOT_TYPES = Arrays.asList(
			new CameraType("pt-head", "PT Head", Collections.<CameraSettingType>emptyList()));

	/** The PTZ camera models */
	public static final String[] supportedCameras = PTZ_CAMERA_TYPES.stream()
			.map(CameraType::getCameraType).toArray(String[]::new);

	private final Map<String, Object> persistentValues = new LinkedHashMap<>();

	public GenericCameraSlot0Device(GenericCameraFrame frame) {
		super(frame, 0, frame.getName());
	}

	public static List<CameraType> getSupportedCameraTypes(CameraEquipmentType equipmentType) {
		return equipmentType == CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE ? PTZ_CAMERA_TYPES : ROBOT_TYPES;
	}

	/**
	 * Creates the camera of the settings' "cameramodel" in that slot of the frame.
	 *
	 * @return the camera, or null when the frame's equipment has no such model
	 */
	public static GenericCameraDevice getCamera(int slot, GenericCameraFrame frame, ConnectionSettings settings) {
		for (CameraType type : getSupportedCameraTypes(frame.getEquipmentType())) {
			if (type.getCameraType().equals(settings.getSetting("cameramodel"))) {
				GenericCameraDevice camera = new GenericCameraDevice(frame, slot, settings);
				frame.addDevice(camera);
				return camera;
			}
		}
		return null;
	}

	public synchronized void restorePersistentValues(Map<String, Object> values) throws ParameterEncodingException {
		persistentValues.putAll(values);
	}

	public synchronized Map<String, Object> savePersistentValues() throws ParameterEncodingException {
		return new LinkedHashMap<>(persistentValues);
	}
}
