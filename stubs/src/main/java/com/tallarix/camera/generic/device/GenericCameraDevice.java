/*
 * Stand-in for the maker's camera library, which no registry serves. A camera is a device and is
 * not rebuilt: connect() talks to no camera, it only takes the camera's store from the frame's
 * store manager. Removing the camera from its frame erases its store; closing the frame saves it.
 */
package com.tallarix.camera.generic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericCameraDevice extends Device implements IGenericCameraStoreClientDevice, IGenericCameraLogger {

	private static final Logger LOG = Logger.getLogger(GenericCameraDevice.class.getName());

	private final ConnectionSettings settings;
	private volatile IGenericCameraStore store;
	private volatile boolean dirty = false;

	public GenericCameraDevice(GenericCameraFrame frame, int slot, ConnectionSettings settings) {
		super(frame, slot, settings.getSetting("node-name"));
		this.settings = settings;
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public void connect() {
		store = ((GenericCameraFrame) getFrame()).getStoreManager().getCameraStore(this, false);
	}

	@Override
	protected void close(boolean removed) {
		((GenericCameraFrame) getFrame()).getStoreManager().removeCameraStore(this, removed);
		store = null;
	}

	@Override
	public String getUniqueIdentifier() {
		return settings.getSetting("node-id");
	}

	@Override
	public IGenericCameraLogger getLogger() {
		return this;
	}

	/** "preset" holds presets by key; "panel" holds the control panel's values. */
	@Override
	public Map<String, Boolean> getStoreTags() {
		Map<String, Boolean> tags = new LinkedHashMap<>();
		tags.put("preset", true);
		tags.put("panel", false);
		return tags;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean save() {
		IGenericCameraStore current = store;
		return current != null && current.save();
	}

	private void log(Level level, String message) {
		LOG.log(level, getName() + ": " + message);
	}

	@Override
	public void debug(String message) {
		log(Level.FINE, message);
	}

	@Override
	public void info(String message) {
		log(Level.INFO, message);
	}

	@Override
	public void warn(String message) {
		log(Level.WARNING, message);
	}

	@Override
	public void error(String message) {
		log(Level.SEVERE, message);
	}

	@Override
	public void exception(Throwable e, String context) {
		LOG.log(Level.SEVERE, getName() + ": exception " + context, e);
	}
}
