/*
 * Stand-in for the maker's connection library, which no registry serves: saves and restores the
 * type and the persistent settings of a ConnectionSettings in an IMemento.
 */
package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.Map;

import org.eclipse.ui.IMemento;

public class ConnectionSettingsPersistable {

	private ConnectionSettings settings;

	public ConnectionSettingsPersistable() {
	}

	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public void saveState(IMemento memento) {
		memento.putString("type", settings.getType());
		for (Map.Entry<String, String> entry : settings.getPersistentSettings().entrySet()) {
			IMemento setting = memento.createChild("setting");
			setting.putString("key", entry.getKey());
			setting.putString("value", entry.getValue());
		}
	}

	public void restoreState(IMemento memento) {
		settings = new ConnectionSettings(memento.getString("type"));
		for (IMemento setting : memento.getChildren("setting")) {
			settings.setPersistentSetting(setting.getString("key"), setting.getString("value"));
		}
	}
}
