package com.tallarix.camera.generic.rice;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.device.IGenericCameraStore;
import com.tallarix.camera.generic.rice.tree.CameraFrameTreeObject;
import com.tallarix.camera.generic.rice.wizard.NewCameraWizard;
import com.tallarix.rice.dashboardsuite.DashboardHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericPluginCameraStoreTest extends HostTestSupport {

	private static GenericCameraDevice connected(String address) {
		assertTrue(connect(new NewCameraWizard(), address, 1));
		return camera(CameraFrameTreeObject.getDefault().getCameraFrame(), 1);
	}

	private static void write(String name, String content) throws Exception {
		File file = stateFile(name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void savedDataIsReadBackByTheNextStoreOfTheCamera() {
		IGenericCameraStore store = MANAGER.getCameraStore(connected("localhost"), false);
		assertEquals(Map.of(), store.loadStoreData("preset"));
		assertTrue(store.addStoreEntry("preset", "p1", Map.of("pan", 10)));
		store.saveStoreData("panel", Map.of("zoom", 2));

		// closing the frame saves its cameras' stores
		DashboardHost.closeTree(root());
		assertTrue(stateFile("gccp-visca-ip_localhost_52381_52381-preset.json").isFile());
		IGenericCameraStore next = MANAGER.getCameraStore(connected("localhost"), false);
		assertNotSame(store, next);
		assertEquals(Map.of("p1", Map.of("pan", 10.0)), next.loadStoreData("preset"));
		assertEquals(Map.of("zoom", 2.0), next.loadStoreData("panel"));
	}

	@Test
	void entriesChangeOnlyOnTwoLevelTagsAndExistingEntries() {
		IGenericCameraStore store = MANAGER.getCameraStore(device("entries"), false);
		store.loadStoreData("preset");
		assertTrue(store.addStoreEntry("preset", "p1", Map.of("pan", 1, "tilt", 2)));
		assertTrue(store.updateStoreEntry("preset", "p1", Map.of("pan", 5)));
		assertFalse(store.updateStoreEntry("preset", "missing", Map.of("pan", 5)));
		assertFalse(store.removeStoreEntry("preset", "missing"));
		assertFalse(store.addStoreEntry("panel", "p1", Map.of("pan", 1)));
		assertFalse(store.addStoreEntry("unknown", "p1", Map.of("pan", 1)));
		assertFalse(store.updateStoreData("unknown", Map.of("a", 1)));
		assertEquals(Map.of("p1", Map.of("pan", 5, "tilt", 2)), store.loadStoreData("preset"));
		assertTrue(store.removeStoreEntry("preset", "p1"));
		assertEquals(Map.of(), store.loadStoreData("preset"));

		store.saveStoreData("panel", Map.of("zoom", 1));
		assertTrue(store.updateStoreData("panel", Map.of("focus", 2)));
		assertEquals(Map.of("zoom", 1, "focus", 2), store.loadStoreData("panel"));
	}

	@Test
	void loadPrefersNewFileAndPassesOverCorruptOnes() throws Exception {
		write("gccp-recover1-panel.json.new", "{\"v\": 1}");
		write("gccp-recover1-panel.json", "{\"v\": 2}");
		assertEquals(Map.of("v", 1.0), MANAGER.getCameraStore(device("recover1"), false).loadStoreData("panel"));

		write("gccp-recover2-panel.json.new", "\u0000\u0000");
		write("gccp-recover2-panel.json", "{\"v\": 2}");
		assertEquals(Map.of("v", 2.0), MANAGER.getCameraStore(device("recover2"), false).loadStoreData("panel"));

		write("gccp-recover3-panel.json.new", "not json");
		write("gccp-recover3-panel.json", "[1, 2]");
		write("gccp-recover3-panel.json.old", "{\"v\": 3}");
		assertEquals(Map.of("v", 3.0), MANAGER.getCameraStore(device("recover3"), false).loadStoreData("panel"));
	}

	@Test
	void saveKeepsThePreviousFileAsOld() throws Exception {
		IGenericCameraStore store = MANAGER.getCameraStore(device("rotate"), false);
		store.saveStoreData("panel", Map.of("v", 1));
		store.save();
		store.saveStoreData("panel", Map.of("v", 2));
		store.save();
		assertFalse(stateFile("gccp-rotate-panel.json.new").exists());
		assertTrue(Files.readString(stateFile("gccp-rotate-panel.json").toPath()).contains("2"));
		assertTrue(Files.readString(stateFile("gccp-rotate-panel.json.old").toPath()).contains("1"));
	}

	@Test
	void failedWriteLeavesTheChangeForTheNextSave() {
		IGenericCameraStore store = MANAGER.getCameraStore(device("blocked"), false);
		File blocked = stateFile("gccp-blocked-panel.json.new");
		assertTrue(blocked.mkdirs());
		store.saveStoreData("panel", Map.of("v", 1));
		assertFalse(store.save());
		assertTrue(blocked.delete());
		assertTrue(store.save());
		assertTrue(stateFile("gccp-blocked-panel.json").isFile());
	}

	@Test
	void eraseDropsUnsavedChanges() {
		IGenericCameraStore store = MANAGER.getCameraStore(device("erased"), false);
		store.saveStoreData("panel", Map.of("v", 1));
		store.erase();
		store.save();
		assertFalse(stateFile("gccp-erased-panel.json").exists());
		assertEquals(Map.of(), store.loadStoreData("panel"));
	}

	@Test
	void removingCameraErasesItsFilesAndClosedStoreWritesNothing() throws Exception {
		GenericCameraDevice camera = connected("127.0.0.1");
		IGenericCameraStore store = MANAGER.getCameraStore(camera, false);
		store.saveStoreData("panel", Map.of("v", 1));
		store.save();
		write("gccp-visca-ip_127.0.0.1_52381_52381-panel.json.new", "{}");
		write("gccp-visca-ip_127.0.0.1_52381_52381-panel.json.old", "{}");

		DashboardHost.remove(CameraFrameTreeObject.getDefault().getChildren()[0]);
		for (String suffix : new String[] {".new", "", ".old"}) {
			assertFalse(stateFile("gccp-visca-ip_127.0.0.1_52381_52381-panel.json" + suffix).exists());
		}
		store.saveStoreData("panel", Map.of("v", 2));
		assertFalse(store.save());
		assertFalse(stateFile("gccp-visca-ip_127.0.0.1_52381_52381-panel.json").exists());
	}

	@Test
	void identifiersThatDifferOnlyByAHyphenKeepTheirFilesApart() {
		IGenericCameraStore hyphen = MANAGER.getCameraStore(device("cam-1"), false);
		hyphen.loadStoreData("preset");
		assertTrue(hyphen.addStoreEntry("preset", "wide", Map.of("pan", 10)));
		assertTrue(hyphen.save());
		GenericCameraDevice plain = device("cam1");
		assertEquals(Map.of(), MANAGER.getCameraStore(plain, false).loadStoreData("preset"));

		MANAGER.removeCameraStore(plain, true);
		assertTrue(stateFile("gccp-cam-1-preset.json").isFile());
	}

	@Test
	void changeIsSavedWithoutExplicitSave() throws Exception {
		GenericCameraDevice camera = connected("127.0.0.2");
		MANAGER.getCameraStore(camera, false).saveStoreData("panel", Map.of("auto", 1));
		assertTrue(camera.isDirty());
		File file = stateFile("gccp-visca-ip_127.0.0.2_52381_52381-panel.json");
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(file.toPath()).contains("auto"));
		assertFalse(camera.isDirty());
	}
}
