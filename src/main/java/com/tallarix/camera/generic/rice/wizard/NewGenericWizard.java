/*
 * Abstract new-connection wizard whose subclasses supply only an equipment type. init stores the
 * workbench selection, which addPages passes, with the camera types supported for that equipment
 * type, into a single NewGenericWizardPage. canFinish rechecks that page's values on each call.
 * performFinish turns the page values into persistent ConnectionSettings, optionally checks that
 * the address resolves, and adds the tree object built by CameraFrameFactory to the product tree
 * root.
 */
package com.tallarix.camera.generic.rice.wizard;

import com.tallarix.camera.generic.device.CameraEquipmentType;
import com.tallarix.camera.generic.device.CameraSettingType;
import com.tallarix.camera.generic.device.CameraType;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.camera.generic.rice.tree.CameraFrameFactory;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public abstract class NewGenericWizard extends Wizard implements INewWizard {
	
	public abstract CameraEquipmentType getEquipmentType();

	/**
	 * Set by addPages; canFinish and performFinish dereference it, so they rely on addPages having
	 * run first.
	 */
	private NewGenericWizardPage page;
	private ISelection selection;

	public static final String ID = "com.tallarix.camera.generic.rice.wizard.NewRobotWizard";

	/**
	 * Constructor for NewGenericWizard.
	 */
	public NewGenericWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	public void addPages() {
    	@SuppressWarnings("unchecked")
		List<CameraType> modelList = GenericCameraSlot0Device.getSupportedCameraTypes(getEquipmentType());
		page = new NewGenericWizardPage(selection, getEquipmentType(), modelList);
		addPage(page);
	}

    /**
     * Returns true when the host resolves, or when it does not but the user confirms adding it
     * anyway.
     */
    private boolean checkConnection(String ipAddress, int port) {
		
		boolean connectable = false;
		
		try {
			// Construction attempts name resolution; an out-of-range port such as 70000 throws
			// IllegalArgumentException, which is swallowed so connectable stays false and the user
			// is asked.
			InetSocketAddress sock = new InetSocketAddress(ipAddress, port);
			connectable = !sock.isUnresolved();
		} catch (Exception e) {
		}
		
		// check that frame is connectable
		if (!connectable) {
			if (!MessageDialog.openQuestion(getShell(), "Warning", "Cannot resolve a connection to " + ipAddress + " on port " + port + ".\nAre you sure you want to add this frame?")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. It builds the connection settings and adds
	 * the resulting device to the product tree.
	 */
	public boolean performFinish() {
		
		// get information from wizard
		CameraType selectedModel = page.getSelectedModel();
		List<CameraSettingType> extraSettings = page.getExtraSettings();
		String camModelString = selectedModel.getCameraType();
		
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", getEquipmentType().getEquipmentType());
		cs.setPersistentSetting("connectionType", "TCP");
		cs.setPersistentSetting("access", "full");
		cs.setPersistentSetting("node-name", page.getValName().trim());
		cs.setPersistentSetting("address", page.getValIP());
		cs.setPersistentSetting("slot", Integer.toString(page.getValSlot()));
		
		if (extraSettings != null && !extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				// Hidden settings have no control on the page, so their default value is stored
				// instead of user input.
				if (setting.isHide()) {
					cs.setPersistentSetting(setting.getSettingTag(), setting.getDefaultValue().toString());
				} else {
					cs.setPersistentSetting(setting.getSettingTag(), page.getValSetting(setting.getSettingTag()));
				}
			}
		}
		
		String ipStr = page.getValIP();

		// A port exists only if an extra setting used the tag port; when it is absent or not a
		// number, parsing throws and the catch builds the node-id from model and address alone,
		// skipping the resolution check.
		try {
			String portStr = cs.getPersistentSetting("port");
			
			int port = Integer.parseInt(portStr);
			cs.setPersistentSetting("node-id", camModelString + "_" + ipStr + "_" + port + "_" + cs.getSetting("port"));
			
			if (!checkConnection(ipStr, port)) {
				return false;
			}
		} catch (NullPointerException | NumberFormatException e) {
			cs.setPersistentSetting("node-id", camModelString + "_" + ipStr);
		}

		cs.setPersistentSetting("cameramodel", camModelString);
		cs.setTemporarySetting("valid", String.valueOf(true));
		
		TreeObject to = CameraFrameFactory.getDefault().getTreeObject(cs);
		
		// A null tree object is reported as a conflict with an existing device; returning false
		// here, as after a declined connection question, keeps the wizard open for changes.
		if (to != null) {
			Activator.getDefault().getProductTreeManager().getProductTreeRoot().addChild(to);
		} else {
			MessageDialog.openError(getShell(), "Warning", "Unable to create connection - conflicts with an existing device.");
			return false;
		}
		
		return true;
	}

	/**
	 * Stores the workbench selection for the wizard page.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
	
	
	@Override
	public boolean canFinish() {
		
		// Repeats the page's own checks: a blank name or address, or any visible extra setting
		// rejected by validateEntry, disables Finish even when every page reports itself complete.
		boolean internalCanFinish = page.getValName().trim().length() > 0 &&
								    page.getValIP().trim().length() > 0;
		
		List<CameraSettingType> extraSettings = page.getSelectedModel().getExtraSettings();
		
		if (extraSettings != null && !extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				if (!setting.isHide() && !setting.validateEntry(page.getValSetting(setting.getSettingTag()))) {
					internalCanFinish = false;
					break;
				}
			}
		}
		
		if (internalCanFinish && super.canFinish()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// For example an equipment type named Camera gives the title New Camera Connection.
		setWindowTitle("New " + getEquipmentType().getName() + " Connection");
		getContainer().getShell().setSize(625, 450);
	}
}
