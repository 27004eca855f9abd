/*
 * Stand-in for the maker's frame attribute lookup, which asks a frame at an address for its
 * connection settings. No frame is asked here: the settings hold the address when the host name
 * resolves, and the result is null when it does not.
 */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ManualAttributeLookup {

	private static final ManualAttributeLookup instance = new ManualAttributeLookup();

	public static ManualAttributeLookup getDefault() {
		return instance;
	}

	public Future<ConnectionSettings> getConnectionSettings(String address) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				return null;
			}
			ConnectionSettings settings = new ConnectionSettings("MANUAL");
			settings.setPersistentSetting("address", address);
			return settings;
		});
	}
}
