/*
 * Stand-in for the host's file access utilities, which no registry serves. All files lie in the
 * plug-in's state location.
 */
package com.tallarix.rice.fileaccess.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Plugin;

public class IOUtils {

	private static File getUserPluginFile(String name, Plugin plugin) {
		return plugin.getStateLocation().append(name).toFile();
	}

	/**
	 * @return a stream on the file, or null when it does not exist
	 */
	public static InputStream openInputStreamSafeUserPlugin(String name, Plugin plugin) throws IOException {
		File file = getUserPluginFile(name, plugin);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public static OutputStream openOutputStreamSafeUserPlugin(String name, Plugin plugin) throws IOException {
		File file = getUserPluginFile(name, plugin);
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	public static IFileStore getUserPluginFileStore(String name, Plugin plugin) {
		return EFS.getLocalFileSystem().fromLocalFile(getUserPluginFile(name, plugin));
	}
}
