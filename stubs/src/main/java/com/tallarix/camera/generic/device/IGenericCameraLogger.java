/*
 * Stand-in for the maker's camera library, which no registry serves: logs for one camera device.
 */
package com.tallarix.camera.generic.device;

public interface IGenericCameraLogger {

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);

	void exception(Throwable e, String context);
}
