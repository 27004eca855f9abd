/*
 * Checks the store that the manager returns when asked for the secure kind (second argument true).
 * Username and password survive a save, read back unchanged and never appear as plain text in the
 * keyring file under the data folder. Unsaved changes to file tags count as dirty too. Each test
 * starts from the emptied tree that HostTestSupport sets up.
 */
package com.tallarix.camera.generic.rice;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.rice.dashboardsuite.DashboardHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecureCameraStoreTest extends HostTestSupport {

	@Test
	void credentialsAreKeptEncryptedAndReadBack() throws Exception {
		GenericCameraDevice camera = device("secure-camera");
		// The cast is the first check: a store fetched with true must be a SecureCameraStore, or
		// the test fails with a ClassCastException.
		SecureCameraStore store = (SecureCameraStore) MANAGER.getCameraStore(camera, true);
		store.setUsername("operator-name");
		store.setPassword("pass-word-xyz");
		assertTrue(store.isDirty());
		// Setting credentials also marks the owning camera dirty, and a successful save clears
		// both flags.
		assertTrue(camera.isDirty());
		assertTrue(store.save());
		assertFalse(store.isDirty());
		assertFalse(camera.isDirty());
		assertEquals("operator-name", store.getUsername());
		assertEquals("pass-word-xyz", store.getPassword());

		// The keyring must hold an entry keyed by the camera's "node-id" after "user", with the
		// colon escaped as the file writes it, yet neither secret in readable form.
		String keyring = Files.readString(new File(DashboardHost.getDataFolder(), "secure/secure_storage").toPath());
		assertTrue(keyring.contains("user\\:secure-camera"));
		assertFalse(keyring.contains("operator-name"));
		assertFalse(keyring.contains("pass-word-xyz"));

		// After clear() both values read back as empty strings, not null.
		store.clear();
		assertEquals("", store.getUsername());
		assertEquals("", store.getPassword());
	}

	@Test
	void dirtyCoversFileTagsToo() {
		SecureCameraStore store = (SecureCameraStore) MANAGER.getCameraStore(device("secure-tags"), true);
		store.saveStoreData("panel", Map.of("zoom", 1));
		assertTrue(store.isDirty());
		assertTrue(store.save());
		assertFalse(store.isDirty());
		assertTrue(stateFile("gccp-secure-tags-panel.json").isFile());
	}
}
