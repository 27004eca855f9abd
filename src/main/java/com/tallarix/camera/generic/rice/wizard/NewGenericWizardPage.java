/*
 * Builds the wizard's page as a two-column grid of labelled controls: address, display name, a
 * slot spinner, a model combo only when several models exist, then one control per visible extra
 * setting of the selected model. Every edit runs dialogChanged, which validates and passes the
 * first problem, or null, to updateStatus to set the error message and page completeness. Choosing
 * another model disposes and rebuilds the extra controls, and the wizard reads all values back
 * through the public getters.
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
import java.util.LinkedList;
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

public class NewGenericWizardPage extends WizardPage {
	
	private final static int MAX_CAMERA_NAME_LENGTH = 32;

	private Text nameText;
	private Text frameIPText;
	private Spinner slotNumber;
	private Combo modelPicker;
	private GenericCameraDevice cd;
	private CameraEquipmentType equipmentType;
	private List<CameraType> modelList;
	private List<CameraSettingType> storedExtraSettings;

	/**
	 * Pairs a field's label with its widget so both can be disposed together when the extra
	 * controls are rebuilt.
	 */
	protected static class ControlObject {

		private final Label label;
		private final Widget widget;

		protected ControlObject(Label label, Widget widget) {
			this.label = label;
			this.widget = widget;
		}

		protected Label getLabel() {
			return label;
		}

		protected Widget getWidget() {
			return widget;
		}
	};
	
	/**
	 * Both index modelList and the combo items, which share order; they differ only inside
	 * modelChanged, and that difference is what makes getExtraSettings reload.
	 */
	private int lastSelectedModel = 0;
	private int selectedModel = 0;
	
	/**
	 * Maps a setting tag to its visible control; hidden settings and unknown field types never get
	 * an entry.
	 */
	private Map<String, ControlObject> extraControlMap = new HashMap<String, ControlObject>();
	
	private Composite pageContainer;

	public NewGenericWizardPage(ISelection selection, CameraEquipmentType equipmentType, List<CameraType> modelList) {
		super("wizardPage");
		
		this.modelList = modelList;
		// Rejecting an empty list guarantees that index 0, the initial selection, is valid for
		// getSelectedModel.
		if (modelList == null || modelList.isEmpty()) {
			throw new IllegalArgumentException("Model List must contain at least one CameraType");
		} else {
			this.equipmentType = equipmentType;
			setTitle(equipmentType.getName() + " Connection");
			setDescription("This wizard allows you to create a connection to a " + equipmentType.getName() + " device.");
			setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.camera.generic.rice", equipmentType.getIcon()));
			selectedModel = 0;
		}
	}
	
	/**
	 * Display names in modelList order, so a combo index is also a modelList index.
	 */
	private String[] getModelChoices() {
		LinkedList<String> modelChoices = new LinkedList<String>();
		if (modelList != null && !modelList.isEmpty()) {
			Iterator<CameraType> iter = modelList.iterator();
			while (iter.hasNext()) {
				modelChoices.add(iter.next().getCameraModelDisplayName());
			}
		}
		return modelChoices.toArray(new String[modelChoices.size()]);
	}
	
	@Override
	public void createControl(Composite parent) {
		pageContainer = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		ControlObject ctrlObj;

		ctrlObj = createControlObject(pageContainer, "&IP Address", "TEXTLABEL", null, null, defaultModifyListener);
		if (ctrlObj != null) frameIPText = (Text) ctrlObj.getWidget();

		ctrlObj = createControlObject(pageContainer, "&Display Name", "TEXTLABEL", null, null, defaultModifyListener);
		if (ctrlObj != null) nameText = (Text) ctrlObj.getWidget();
		
		// The array is minimum, maximum and default: slots 1 to 240, starting at 1.
		ctrlObj = createControlObject(pageContainer, "&Slot", "SPINNER", new Integer[] {1, 240, 1}, null, defaultModifyListener);
		if (ctrlObj != null) slotNumber = (Spinner) ctrlObj.getWidget();

		// With a single model there is nothing to choose, so no combo is made and selectedModel
		// stays 0.
		if (modelList != null && modelList.size() > 1) {
			ctrlObj = createControlObject(pageContainer, "&Model", "COMBO", getModelChoices(), selectedModel, new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					modelChanged();
				}
			});
			if (ctrlObj != null) modelPicker = (Combo) ctrlObj.getWidget();
		}
		
		setExtraControls();

		pageContainer.setLayout(layout);

		initialize();
		setControl(pageContainer);
	}
	
	private void clearExtraControls() {
		
		for (ControlObject ctrlObj : extraControlMap.values()) {
			ctrlObj.getWidget().dispose();
			ctrlObj.getLabel().dispose();
		}
		
		extraControlMap = new HashMap<String, ControlObject>();
	}
	
	private void setExtraControls() {
		List<CameraSettingType> extraSettings = getExtraSettings();
		if (!extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				if (!setting.isHide()) {
					ControlObject ctrlObj = createControlObject(pageContainer, setting.getSettingName(), setting.getFieldType(), setting.getDefaultSettings(), null, defaultModifyListener);
					if (ctrlObj != null) {
						extraControlMap.put(setting.getSettingTag(), ctrlObj);
					}
				}
			}
		}
	}
	
	/**
	 * layout(true) is needed because the new controls are appended to a grid that is already laid
	 * out.
	 */
	private void updateExtraControls() {
		clearExtraControls();
		setExtraControls();
		pageContainer.layout(true);
	}
	
	/**
	 * fieldType picks the widget; defaultValue carries its initial data and setValue an optional
	 * selection. Any other fieldType returns null, and callers then skip that field.
	 */
	private ControlObject createControlObject(Composite container, String labelText, String fieldType, Object defaultValue, Object setValue, ModifyListener listener) {
		Widget widget = null;
		
		Label label = new Label(container, SWT.NULL);
		label.setText(labelText + ":");
		
		switch (fieldType) {
			case "TEXTLABEL": {
				Text text;
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.grabExcessHorizontalSpace = true;
				text = new Text(container, SWT.BORDER | SWT.SINGLE);
				
				if (defaultValue instanceof String) {
					text.setText((String) defaultValue);
				}
				text.setLayoutData(gd);
				text.addModifyListener(listener);
				widget = text;
				break;
			}
			case "COMBO":
				Combo combo;
				GridData gd;
				{
					gd = new GridData(SWT.LEFT);
					gd.horizontalSpan = 1;
					combo = new Combo(container, SWT.BORDER);
					combo.setItems((String[]) defaultValue);
					if (setValue instanceof Integer) {
						combo.select((Integer) setValue);
					} else {
						combo.select(0);
					}
					combo.setLayoutData(gd);
					combo.addModifyListener(listener);
				}
				widget = combo;
				break;
			case "SPINNER":
				Spinner spinner;
				{
					Integer dfltVal = 0;
					gd = new GridData(SWT.LEFT);
					gd.horizontalSpan = 1;
					spinner = new Spinner(container, SWT.BORDER);
					// Needs an Integer array of at least three entries, read as minimum, maximum
					// and default; otherwise the spinner keeps its own range and starts at 0.
					if (defaultValue instanceof Integer[] && ((Integer[]) defaultValue).length > 2) {
						Integer[] range = ((Integer[]) defaultValue);
						spinner.setMinimum(range[0]);
						spinner.setMaximum(range[1]);
						dfltVal = range[2];
					}
					if (setValue instanceof Integer) {
						spinner.setSelection((Integer) setValue);
					} else {
						spinner.setSelection(dfltVal);
					}
					spinner.setLayoutData(gd);
					spinner.addModifyListener(listener);
				}
				widget = spinner;
				break;
			default:
				return null;
			
		}
		
		return new ControlObject(label, widget);
	}
		
	/**
	 * Callable from any thread: off the UI thread it reposts itself through asyncExec and does
	 * nothing if the page control is disposed by then.
	 */
	protected void showErrorDialog(final String message, final Exception e) {
		
		if (Display.getCurrent() == null) {
			// this is not the UI thread
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if(!getControl().isDisposed()) {
						showErrorDialog(message, e);
					}
				}
			});
			return;
		}
		
		// A message with an exception whose getMessage is null falls through to the message-only
		// error branch.
		if (e == null && message != null) {
			MessageDialog.openWarning(getShell(), "Warning", message);
		} else if (message != null && e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", message + "\n\nError details:\n" + e.getMessage());
		} else if (e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		} else if (message != null) {
			MessageDialog.openError(getShell(), "Error", message);
		} else {
			MessageDialog.openError(getShell(), "Error", "No message provided");
		}
	}

	/**
	 * Fills the fields with defaults, or from the existing
	 * device's connection settings if there is one.
	 */

	private void initialize() {
		
		// Setting the default name fires the modify listener, whose dialogChanged reports the
		// empty address; updateStatus(null) then clears that message while the empty address keeps
		// the page incomplete.
		if (cd == null) {
			nameText.setText(equipmentType.getName());
			updateStatus(null);
		} else {
			initFromConnectionSettings(cd.getConnectionSettings());
		}
	}
	
	/**
	 * Runs on the UI thread like showErrorDialog; a slot value that is not a number makes parseInt
	 * throw NumberFormatException.
	 */
	private void initFromConnectionSettings(final ConnectionSettings settings) {
		
		if (Display.getCurrent() == null) {
			// this is not the UI thread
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
			slotNumber.setSelection(Integer.parseInt(settings.getSetting("slot")));
		}
		dialogChanged();
	}
	
	/**
	 * Field initializers run during construction, so this listener exists before createControl
	 * hands it to each field.
	 */
	ModifyListener defaultModifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			dialogChanged();
		}
	};
		
	/**
	 * lastSelectedModel is updated only after the rebuild so that getExtraSettings, called inside
	 * it, still sees the indices differ and loads the new model's settings.
	 */
	private void modelChanged() {
		selectedModel = modelPicker.getSelectionIndex();
		if (selectedModel != lastSelectedModel) {
			updateExtraControls();
			lastSelectedModel = selectedModel;
		}
		dialogChanged();
	}
	
	/**
	 * Validates the host, the display name length and the
	 * extra settings, and updates the page status.
	 */

	private void dialogChanged() {
		
		if (getValIP().length() != 0 && getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?") && getValIP().indexOf("..") < 0) {
		} else {
			if (getValIP().length() > 0) {
				updateStatus("Invalid host name or IP address.");
			} else {
				updateStatus("No host name or IP address.");
			}
			return;
		}

		// Trimmed before measuring: a 40-character name keeps its first 32. setText reruns
		// dialogChanged, but the limit message set afterwards is the one left shown.
		String newName = getValName().trim();
		if (newName.length() > MAX_CAMERA_NAME_LENGTH) {
			newName = newName.substring(0, MAX_CAMERA_NAME_LENGTH);
			nameText.setText(newName);
			updateStatus("Display name limited to " + MAX_CAMERA_NAME_LENGTH + " characters.");
			return;
		}
		
		List<CameraSettingType> extraSettings = getExtraSettings();
		if (!extraSettings.isEmpty()) {
			Iterator<CameraSettingType> iter = extraSettings.iterator();
			while (iter.hasNext()) {
				CameraSettingType setting = iter.next();
				if (!setting.isHide() && !setting.validateEntry(getValSetting(setting.getSettingTag()))) {
					updateStatus("Invalid value for " + setting.getSettingName());
					return;
				}
			}
		}
		
		updateStatus(null);
	}

	/**
	 * Any message marks the page incomplete, as does a blank name or address even when the message
	 * is null.
	 */
	private void updateStatus(String message) {
		
		setErrorMessage(message);

		boolean isComplete = true;

		if (message != null) {
			isComplete = false;
		}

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
	
	public List<CameraSettingType> getExtraSettings() {
		if (storedExtraSettings == null || selectedModel != lastSelectedModel) {
			storedExtraSettings = modelList.get(selectedModel).getExtraSettings();
		}
		return storedExtraSettings;
	}
	
	public String getValName() {
		return nameText.getText();
	}

	public String getValIP() {
		return frameIPText.getText();
	}
	
	/**
	 * Returns combo text, spinner value as a decimal string, or text content; a tag without a
	 * control, such as a hidden setting, yields an empty string.
	 */
	public String getValSetting(String key) {
		ControlObject ctrlObj = extraControlMap.get(key);
		if (ctrlObj != null) {
			Widget widget = ctrlObj.getWidget();
			if (widget instanceof Combo) {
				return ((Combo)widget).getText();
			} else if (widget instanceof Spinner) {
				return Integer.toString(((Spinner)widget).getSelection());
			} else if (widget instanceof Text) {
				return ((Text)widget).getText();
			}
		}
		return "";
	}
	
	public int getValSlot() {
		return slotNumber.getSelection();
	}

	/**
	 * Each time the page is shown, focus goes to the address field with its text selected so
	 * typing replaces it.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		frameIPText.setFocus();
		frameIPText.selectAll();
	}
}
