package com.tallarix.camera.generic.rice;

import com.tallarix.camera.generic.device.CameraEquipmentType;
import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.device.GenericCameraFrame;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.camera.generic.rice.tree.CameraFrameTreeObject;
import com.tallarix.camera.generic.rice.tree.RobotFrameTreeObject;
import com.tallarix.camera.generic.rice.wizard.NewGenericWizard;
import com.tallarix.camera.generic.rice.wizard.NewGenericWizardPage;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.DashboardHost;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the runtime once, in a temporary data folder, and empties the product tree before each test.
 */
public abstract class HostTestSupport {

	static {
		try {
			System.setProperty("dashboard.data", Files.createTempDirectory("dashboard").toString());
			DashboardHost.startRuntime();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected static final GenericPluginCameraStoreManager MANAGER = GenericPluginCameraStoreManager.getGenericPluginCameraStoreManager();

	protected static TreeParent root() {
		return Activator.getDefault().getProductTreeManager().getProductTreeRoot();
	}

	protected static File stateFile(String name) {
		return com.tallarix.camera.generic.rice.Activator.getDefault().getStateLocation().append(name).toFile();
	}

	/** A camera of a frame built with the store manager, not yet connected. */
	protected static GenericCameraDevice device(String id) {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("node-id", id);
		cs.setPersistentSetting("node-name", id);
		cs.setPersistentSetting("cameramodel", "visca-ip");
		return GenericCameraSlot0Device.getCamera(1, new GenericCameraFrame(MANAGER, CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE), cs);
	}

	/** The camera in that slot of the frame. */
	protected static GenericCameraDevice camera(GenericCameraFrame frame, int slot) {
		return (GenericCameraDevice) frame.getDevices().get(slot);
	}

	@BeforeEach
	void emptyTree() {
		for (Shell shell : Display.getDefault().getShells()) {
			shell.dispose();
		}
		DashboardHost.closeTree(root());
		CameraFrameTreeObject.getDefault().close();
		RobotFrameTreeObject.getDefault().close();
	}

	/** Opens the wizard as the host does, without blocking, and returns its page. */
	protected static NewGenericWizardPage open(NewGenericWizard wizard) {
		wizard.init(null, StructuredSelection.EMPTY);
		new WizardDialog(new Shell(Display.getDefault()), wizard).create();
		return (NewGenericWizardPage) wizard.getPages()[0];
	}

	/** Sets the control that follows the label of that text on the page. */
	protected static void set(NewGenericWizardPage page, String label, String value) {
		Control control = field(page, label);
		if (control instanceof Text) {
			((Text) control).setText(value);
		} else if (control instanceof Spinner) {
			((Spinner) control).setSelection(Integer.parseInt(value));
		} else {
			((Combo) control).select(((Combo) control).indexOf(value));
		}
	}

	/** Makes a connection through the wizard as a user does: address and slot, then Finish. */
	protected static boolean connect(NewGenericWizard wizard, String address, int slot) {
		NewGenericWizardPage page = open(wizard);
		set(page, "&IP Address", address);
		set(page, "&Slot", Integer.toString(slot));
		return wizard.canFinish() && wizard.performFinish();
	}

	protected static Control field(NewGenericWizardPage page, String label) {
		Control[] controls = ((Composite) page.getControl()).getChildren();
		for (int i = 0; i < controls.length - 1; i++) {
			if (controls[i] instanceof Label && ((Label) controls[i]).getText().equals(label + ":")) {
				return controls[i + 1];
			}
		}
		return null;
	}

	private static String labelText(Control control) {
		if (control instanceof Label && !((Label) control).getText().isEmpty()) {
			return ((Label) control).getText();
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				String text = labelText(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/**
	 * Finishes the wizard; a message dialog that it opens is closed and its text kept in message[0].
	 */
	protected static boolean finish(NewGenericWizard wizard, String[] message) {
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof Dialog && !(shell.getData() instanceof WizardDialog)) {
					message[0] = labelText(shell);
					((Dialog) shell.getData()).close();
				}
			}
		});
		message[0] = null;
		boolean finished = wizard.performFinish();
		while (display.readAndDispatch()) {
			// run the closer, if no dialog ran it
		}
		return finished;
	}
}
