/*
 * Stand-in for the maker's device framework, which no registry serves: a device in a slot of a frame.
 */
package com.tallarix.gear.device;

public class Device {

	private final GearFrame frame;
	private final int slot;
	private final String name;

	public Device(GearFrame frame, int slot, String name) {
		this.frame = frame;
		this.slot = slot;
		this.name = name;
	}

	public GearFrame getFrame() {
		return frame;
	}

	public int getSlot() {
		return slot;
	}

	public String getName() {
		return name;
	}

	/**
	 * Called when the device leaves its frame.
	 *
	 * @param removed	true when the device alone is taken out of the frame, false when the frame closes
	 */
	protected void close(boolean removed) {
	}
}
