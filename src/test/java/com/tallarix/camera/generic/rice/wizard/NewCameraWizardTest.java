package com.tallarix.camera.generic.rice.wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.rice.GenericPluginCameraStoreManager;
import com.tallarix.camera.generic.rice.HostTestSupport;
import com.tallarix.camera.generic.rice.tree.CameraDeviceWrapper;
import com.tallarix.camera.generic.rice.tree.CameraFrameTreeObject;
import com.tallarix.common.connection.ConnectionSettings;

import org.junit.jupiter.api.Test;

class NewCameraWizardTest extends HostTestSupport {

	private static GenericCameraDevice camera(int slot) {
		return (GenericCameraDevice) CameraFrameTreeObject.getDefault().getCameraFrame().getDevices().get(slot);
	}

	@Test
	void finishPutsConnectedCameraUnderFrameInTree() {
		NewCameraWizard wizard = new NewCameraWizard();
		NewGenericWizardPage page = open(wizard);
		set(page, "&IP Address", "localhost");
		set(page, "&Display Name", "Studio A");
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());

		CameraFrameTreeObject frame = CameraFrameTreeObject.getDefault();
		assertArrayEquals(new Object[] {frame}, root().getChildren());
		assertEquals(1, frame.getChildren().length);
		assertTrue(frame.getChildren()[0] instanceof CameraDeviceWrapper);
		assertEquals("Studio A", frame.getChildren()[0].getDisplayName());
		ConnectionSettings cs = camera(1).getConnectionSettings();
		assertEquals("ross-camera", cs.getSetting("equipmentType"));
		assertEquals("localhost", cs.getSetting("address"));
		assertEquals("1", cs.getSetting("slot"));
		assertEquals("52381", cs.getSetting("port"));
		assertEquals("visca-ip", cs.getSetting("cameramodel"));
		assertEquals("visca-ip_localhost_52381_52381", cs.getSetting("node-id"));
		// connected: the camera holds its store from the frame's store manager
		assertTrue(GenericPluginCameraStoreManager.getGenericPluginCameraStoreManager().removeCameraStore(camera(1), false));
	}
}
