/*
 * Drives the camera wizard the way a user would and checks what it stores. The page's values turn
 * into connection settings, including defaults and hidden settings. Invalid host or port entries
 * keep Finish disabled. Changing the model rebuilds the page's extra controls. A second camera
 * goes into the first free slot, and a duplicate connection is refused with a message.
 */
package com.tallarix.camera.generic.rice.wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.rice.GenericPluginCameraStoreManager;
import com.tallarix.camera.generic.rice.HostTestSupport;
import com.tallarix.camera.generic.rice.tree.CameraDeviceWrapper;
import com.tallarix.camera.generic.rice.tree.CameraFrameTreeObject;
import com.tallarix.common.connection.ConnectionSettings;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class NewCameraWizardTest extends HostTestSupport {

	private static GenericCameraDevice camera(int slot) {
		return camera(CameraFrameTreeObject.getDefault().getCameraFrame(), slot);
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
		// "ross-camera" comes from the PTZ equipment type, and "52381" is the port setting's
		// default, since the test never sets the port.
		assertEquals("ross-camera", cs.getSetting("equipmentType"));
		assertEquals("localhost", cs.getSetting("address"));
		assertEquals("1", cs.getSetting("slot"));
		assertEquals("52381", cs.getSetting("port"));
		assertEquals("visca-ip", cs.getSetting("cameramodel"));
		assertEquals("visca-ip_localhost_52381_52381", cs.getSetting("node-id"));
		// connected: the camera holds its store from the frame's store manager
		assertTrue(GenericPluginCameraStoreManager.getGenericPluginCameraStoreManager().removeCameraStore(camera(1), false));
	}

	@Test
	void invalidEntriesKeepFinishDisabled() {
		NewCameraWizard wizard = new NewCameraWizard();
		NewGenericWizardPage page = open(wizard);
		set(page, "&IP Address", "bad host!");
		assertEquals("Invalid host name or IP address.", page.getErrorMessage());
		assertFalse(wizard.canFinish());

		set(page, "&IP Address", "localhost");
		set(page, "Port", "70000");
		// 70000 is above the port setting's range of 1 to 65535, so it is refused even with a
		// valid host.
		assertEquals("Invalid value for Port", page.getErrorMessage());
		assertFalse(wizard.canFinish());
	}

	@Test
	void longDisplayNameIsCutTo32() {
		NewGenericWizardPage page = open(new NewCameraWizard());
		set(page, "&IP Address", "localhost");
		set(page, "&Display Name", "0123456789012345678901234567890123456789");
		// The 40-character name keeps only its first 32 characters.
		assertEquals("01234567890123456789012345678901", page.getValName());
	}

	@Test
	void modelChangeRebuildsExtraControlsAndFinishStoresHiddenDefault() {
		NewCameraWizard wizard = new NewCameraWizard();
		NewGenericWizardPage page = open(wizard);
		assertTrue(field(page, "Port") instanceof Text);
		set(page, "&Model", "VISCA Bridge");
		// The bridge model hides its port, so no labelled control is found for it, and it adds a
		// "Camera Address" spinner with range 1 to 7.
		assertNull(field(page, "Port"));
		assertTrue(field(page, "Camera Address") instanceof Spinner);

		set(page, "&IP Address", "localhost");
		set(page, "Camera Address", "4");
		assertTrue(wizard.performFinish());
		ConnectionSettings cs = camera(1).getConnectionSettings();
		assertEquals("visca-bridge", cs.getSetting("cameramodel"));
		// The hidden port is still written, using the setting's default value.
		assertEquals("52381", cs.getSetting("port"));
		assertEquals("4", cs.getSetting("cameraaddress"));
	}

	@Test
	void secondCameraJoinsFrameInFirstFreeSlotAndDuplicateIsRefused() {
		assertTrue(connect(new NewCameraWizard(), "localhost", 3));
		// Slot 3 is already taken, so the second camera goes into slot 1, the first free one after
		// slot 0, and its "slot" setting is updated to "1".
		assertTrue(connect(new NewCameraWizard(), "127.0.0.1", 3));
		assertEquals("localhost", camera(3).getConnectionSettings().getSetting("address"));
		assertEquals("127.0.0.1", camera(1).getConnectionSettings().getSetting("address"));
		assertEquals("1", camera(1).getConnectionSettings().getSetting("slot"));
		assertEquals(2, CameraFrameTreeObject.getDefault().getChildren().length);
		assertEquals(1, root().getChildren().length);

		NewCameraWizard again = new NewCameraWizard();
		NewGenericWizardPage page = open(again);
		set(page, "&IP Address", "localhost");
		String[] message = new String[1];
		// The same address yields the same node-id, so the frame refuses the new device; finish()
		// closes the dialog this opens and keeps its text.
		assertFalse(finish(again, message));
		assertEquals("Unable to create connection - conflicts with an existing device.", message[0]);
		assertEquals(2, CameraFrameTreeObject.getDefault().getChildren().length);
	}

	@Test
	void modifyPageShowsTheModelOfTheCamera() {
		GenericCameraDevice bridge = device("Bridge");
		bridge.getConnectionSettings().setPersistentSetting("address", "localhost");
		bridge.getConnectionSettings().setPersistentSetting("cameramodel", "visca-bridge");
		// A page built for an existing camera preselects that camera's model.
		NewCameraWizardPage page = new NewCameraWizardPage(bridge);
		page.createControl(new Shell(Display.getDefault()));
		assertEquals("visca-bridge", page.getValModel());
	}
}
