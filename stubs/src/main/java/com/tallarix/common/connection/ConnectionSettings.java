/*
 * Stand-in for the maker's connection library, which no registry serves: a connection type with
 * persistent settings (saved with the connection) and temporary ones (kept for this run only).
 */
package com.tallarix.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionSettings {

	private final String type;
	private final Map<String, String> persistent = new LinkedHashMap<>();
	private final Map<String, String> temporary = new LinkedHashMap<>();

	public ConnectionSettings(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getPersistentSettings() {
		return persistent;
	}

	public void setPersistentSetting(String key, String value) {
		persistent.put(key, value);
	}

	public String getPersistentSetting(String key) {
		return persistent.get(key);
	}

	public void setTemporarySetting(String key, String value) {
		temporary.put(key, value);
	}

	/**
	 * @return the persistent setting of that key, else the temporary one, else null
	 */
	public String getSetting(String key) {
		return persistent.containsKey(key) ? persistent.get(key) : temporary.get(key);
	}

	public boolean hasSetting(String key) {
		return persistent.containsKey(key) || temporary.containsKey(key);
	}
}
