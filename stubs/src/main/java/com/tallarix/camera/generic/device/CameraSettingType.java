/*
 * Stand-in for the maker's camera library, which no registry serves: an extra connection setting
 * of a camera model. Every setting here is a whole number within a range.
 */
package com.tallarix.camera.generic.device;

public class CameraSettingType {

	private final String settingTag;
	private final String settingName;
	private final String fieldType;
	private final boolean hide;
	private final Object defaultSettings;
	private final Object defaultValue;
	private final int min;
	private final int max;

	/**
	 * @param defaultSettings	the control's data: a String for "TEXTLABEL", an Integer[]{min, max,
	 * 							default} for "SPINNER", a String[] for "COMBO"
	 * @param defaultValue		the value stored when the setting is hidden
	 */
	public CameraSettingType(String settingTag, String settingName, String fieldType, boolean hide,
			Object defaultSettings, Object defaultValue, int min, int max) {
		this.settingTag = settingTag;
		this.settingName = settingName;
		this.fieldType = fieldType;
		this.hide = hide;
		this.defaultSettings = defaultSettings;
		this.defaultValue = defaultValue;
		this.min = min;
		this.max = max;
	}

	public String getSettingTag() {
		return settingTag;
	}

	public String getSettingName() {
		return settingName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public boolean isHide() {
		return hide;
	}

	public Object getDefaultSettings() {
		return defaultSettings;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return true when the entry is a whole number within the setting's range
	 */
	public boolean validateEntry(String entry) {
		try {
			int value = Integer.parseInt(entry.trim());
			return value >= min && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
