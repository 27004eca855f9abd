/*
 * Builds a connection wizard page for one kind of camera equipment: fixed address, display name
 * and slot fields, followed by extra controls described by the chosen CameraType's setting list.
 * createControlObject makes each label-and-widget pair and wires it to dialogChanged. The visible
 * extra widgets are kept by setting tag in extraControlMap. dialogChanged checks the host, the
 * name length and each visible extra setting through its own validateEntry, and updateStatus then
 * sets the error message and the page-complete flag. Callers read results through the getVal
 * methods and getSelectedModel.
 */
package com.tallarix.camera.generic.rice.wizard;

import com.tallarix.camera.generic.device.CameraEquipmentType;
import com.tallarix.camera.generic.device.CameraSettingType;
import com.tallarix.camera.generic.device.CameraType;
import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.rice.Activator;
import com.tallarix.common.connection.ConnectionSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class NewRobotWizardPage extends WizardPage {
	
	/**
	 * dialogChanged cuts trimmed display names longer than this to this length.
	 */
	private static final int MAX_CAMERA_NAME_LENGTH = 32;

	// Controls --------------------
	private Text nameText;
	private Text frameIPText;
	private Spinner slotNumber;
	
	/**
	 * When non-null, initialize fills the fields from this device's connection settings instead of
	 * the defaults.
	 */
	private GenericCameraDevice cd;
	private CameraEquipmentType equipmentType;
	private List<CameraType> modelList;
	/**
	 * Index into modelList of the model whose extra settings are built and validated. It starts at
	 * the first entry.
	 */
	private int selectedModel = 0;

	public NewRobotWizardPage(ISelection selection, CameraEquipmentType equipmentType, List<CameraType> modelList) {
		super("wizardPage");
		this.modelList = modelList;
		// Rejects a null or empty model list, since createControl and getSelectedModel index into
		// it.
		if (modelList == null || modelList.isEmpty()) {
			throw new IllegalArgumentException("Model List must contain at least one CameraType");
		}
		this.equipmentType = equipmentType;
		setTitle(equipmentType.getName() + " Connection");
		setDescription("This wizard allows you to create a connection to a " +
			equipmentType.getName() + " device.");
		setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.camera.generic.rice", "icons/PTHead_Wizard.png"));
	}
	
	/**
	 * Maps a setting tag to its widget, for visible extra settings whose field type produced a
	 * widget. getValSetting reads values through it.
	 */
	private Map<String, Widget> extraControlMap = new HashMap<String, Widget>();

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		// Set up the basic interfaces:
		frameIPText = (Text) createControlObject(container, "&IP Address", "TEXTLABEL", null);
		nameText = (Text) createControlObject(container, "&Display Name", "TEXTLABEL", null);
		// The Integer array is minimum, maximum and default, so slots run from 1 to 240 and start
		// at 1.
		slotNumber = (Spinner) createControlObject(container, "&Slot", "SPINNER", new Integer[] {1, 240, 1} );
		
		// Set up the interfaces specific to the selected model:
		List<CameraSettingType> extraSettings = modelList.get(selectedModel).getExtraSettings();
		if (extraSettings != null && !extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				// Hidden settings get no widget and no map entry, and dialogChanged skips them
				// too, so both loops must agree on what is hidden.
				if (setting.isHide()) {
					// Do not show this control
					continue;
				}
				Widget widget = createControlObject(container, setting.getSettingName(), setting.getFieldType(), setting.getDefaultValue());
				// An unrecognized field type yields a null widget. Its label is still added, but
				// nothing is stored.
				if (widget != null) {
					extraControlMap.put(setting.getSettingTag(), widget);
				}
			}
		}
		
		initialize();
		setControl(container);
	}
	
	/**
	 * Adds a label with a trailing colon, then a widget chosen by fieldType. The meaning of
	 * defaultValue depends on that type.
	 */
	private Widget createControlObject(Composite container, String labelText, String fieldType, Object defaultValue) {
		Label newLabel = new Label(container, SWT.NONE);
		newLabel.setText(labelText + ":");
		
		Widget result = null;
		switch (fieldType) {
			case "TEXTLABEL":
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.grabExcessHorizontalSpace = true;
				Text text = new Text(container, SWT.SINGLE |SWT.BORDER);
				// Only a String default pre-fills the text field; any other value leaves it empty.
				if (defaultValue != null && defaultValue instanceof String) {
					text.setText((String) defaultValue);
				}
				text.setLayoutData(gd);
				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						dialogChanged();
					}			
				});
				result = text;
				break;
				
			case "SPINNER":
				gd = new GridData(SWT.LEFT);
				gd.horizontalSpan = 1;
				Spinner spinner = new Spinner(container, SWT.BORDER);
				// Expects an Integer array of minimum, maximum and default. For example, {1, 240,
				// 1} gives a range of 1 to 240 starting at 1.
				Integer[] defaultVals = (Integer[]) defaultValue;
				spinner.setMinimum(defaultVals[0]); // MINIMUM VALUE
				spinner.setMaximum(defaultVals[1]); // MAXIMUM VALUE
				spinner.setSelection(defaultVals[2]); // DEFAULT VALUE
				spinner.setLayoutData(gd);
				spinner.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						dialogChanged();
					}		
				});
				result = spinner;
				break;
				
			case "COMBO":
				gd = new GridData(SWT.LEFT);
				gd.horizontalSpan = 1;
				// Without READ_ONLY the user can type a value. getValSetting returns the combo
				// text, so validation sees typed entries too.
				Combo combo = new Combo(container, SWT.BORDER);
				// defaultValue must be a String array of items, and the first item is preselected.
				combo.setItems((String[]) defaultValue);
				combo.select(0);
				combo.setLayoutData(gd);
				combo.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						dialogChanged();
					}		
				});
				result = combo;
				break;
		}
		
		return result;
		
	}
	
	protected void showErrorDialog(final String message, final Exception e) {
		// When called off the UI thread, the call is reposted to the display thread and skipped if
		// the page has been disposed by then.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						showErrorDialog(message, e);
					}
				}
			});
			return;
		}
		// A message alone gives a warning. An exception without text falls back to the message
		// alone, and with neither a fixed text is shown.
		if (e == null && message != null) {
			MessageDialog.openWarning(getShell(), "Warning", message);
		}
		else if (message != null && e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error",
				message + "\n\nError details:\n" + e.getMessage());
		}
		else if (e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		}
		else if (message != null) {
			MessageDialog.openError(getShell(), "Error", message);
		}
		else {
			MessageDialog.openError(getShell(), "Error", "No message provided");
		}
	}
	
	
	private void initialize() {
		if (cd == null) {
			// A new connection uses the equipment type's name as the default display name.
			nameText.setText(equipmentType.getName());
			updateStatus(null);
		}
		else {
			initFromConnectionSettings(cd.getConnectionSettings());
		}
	}
	
	private void initFromConnectionSettings(final ConnectionSettings settings) {
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						initFromConnectionSettings(settings);
					}
				}
			});
			return;
		}
		nameText.setText(settings.getSetting("node-name"));
		frameIPText.setText(settings.getSetting("address"));
		if (settings.hasSetting("slot")) {
			// parseInt throws on a non-numeric stored slot, and out-of-range values are adjusted
			// into the spinner's range.
			slotNumber.setSelection(Integer.parseInt(settings.getSetting("slot")));
		}
		dialogChanged();
	}
	
	/**
	 * Validates the host name, the display name length and the visible extra settings.
	 */

	private void dialogChanged() {
		if (getValIP().length() == 0 || !getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?") ||
				getValIP().indexOf("..") >= 0) {
			if (getValIP().length() > 0) {
				updateStatus("Invalid host name or IP address.");
			}
			else {
				// Unlike the camera page, an empty host shows its own message here.
				updateStatus("No host name or IP address.");
			}
			return;
		}
		String newName = getValName().trim();
		if (newName.length() > MAX_CAMERA_NAME_LENGTH) {
			newName = newName.substring(0, MAX_CAMERA_NAME_LENGTH);
			// Rewriting the name fires the modify listener again. The message set next by this
			// call is the one left showing.
			nameText.setText(newName);
			updateStatus("Display name limited to " + MAX_CAMERA_NAME_LENGTH + " characters.");
			return;
		}
		
		// Iterate through the extra settings, to check for any invalid entries:
		List<CameraSettingType> extraSettings = getSelectedModel().getExtraSettings();
		if (extraSettings != null && !extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				if (setting.isHide()) {
					// Do not show this control, so skip checks
					continue;
				}
				// Each visible setting validates its current text, with a spinner giving its
				// number as a string. The first failure names that setting and stops the check.
				if (!setting.validateEntry(getValSetting(setting.getSettingTag()))) {
					updateStatus("Invalid value for " + setting.getSettingName());
					return;
				}
			}
		}
		
		
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// Completion needs no error and a non-blank name and address. The extra settings count
		// only through the error message.
		boolean isComplete = message == null;
		if (getValName().trim().length() <= 0) {
			isComplete = false;
		}
		if (getValIP().trim().length() <= 0) {
			isComplete = false;
		}
		
		setPageComplete(isComplete);
	}
	
	public CameraType getSelectedModel() {
		return modelList.get(selectedModel);
	}
	
	public String getValName() {
		return nameText.getText();
	}
	public String getValIP() {
		return frameIPText.getText();
	}
	public String getValSetting(String key) {
		// Returns the empty string for a tag with no widget, such as a hidden setting.
		Widget gui = extraControlMap.get(key);
		if (gui != null) {
			if (gui instanceof Combo) {
				return ((Combo) gui).getText();
			}
			else if (gui instanceof Spinner) {
				return Integer.toString(((Spinner) gui).getSelection());
			}
			else if (gui instanceof Text) {
				return ((Text) gui).getText();
			}
		}
		return "";
	}
	
	public int getValSlot() {
		return slotNumber.getSelection();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Puts the cursor in the address field with its text selected, so typing replaces it.
		frameIPText.setFocus();
		frameIPText.selectAll();
		
	}
}
