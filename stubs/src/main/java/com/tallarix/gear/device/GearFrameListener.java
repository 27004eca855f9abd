/*
 * Stand-in for the maker's device framework, which no registry serves: told of a frame's changes.
 */
package com.tallarix.gear.device;

public interface GearFrameListener {

	void statusChanged(GearFrame frame, int status, String message);

	void frameClosed(GearFrame frame, int closeReason);

	void deviceAdded(GearFrame frame, Device device);

	void deviceRemoved(GearFrame frame, Device device);
}
