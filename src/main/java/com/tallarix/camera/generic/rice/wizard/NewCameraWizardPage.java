/*
 * Builds a wizard page that collects a PTZ camera's host, model, display name and slot, either for
 * a new connection or pre-filled from an existing device's connection settings. Each input
 * control's modify listener runs dialogChanged, which checks the host and the name length and
 * passes the result to updateStatus to set the error message and the page-complete flag. Callers
 * read the entered values back through the getVal methods. doFetchConnectionSettings asks
 * ManualAttributeLookup for settings at the entered address, waits for them on a worker thread,
 * and reports back through dialogs posted to the UI thread.
 */
package com.tallarix.camera.generic.rice.wizard;

import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.camera.generic.rice.Activator;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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

public class NewCameraWizardPage extends WizardPage {
	
	/**
	 * Only the first entry is used: getValPort returns it every time, so the port check in
	 * updateStatus passes whenever it is reached.
	 */
	public final static String KNOWN_PORTS[] = {"52381"};
	
	/**
	 * dialogChanged cuts trimmed display names longer than this to this length.
	 */
	private static final int MAX_CAMERA_NAME_LENGTH = 32;

	// Controls --------------------
	private Text nameText;
	private Label nameLabel; // Display Name Label
	
	private Text frameIPText;
	private Combo portText;
	private Label portLabel;
	private Spinner slotNumber;
	private Combo modelPicker;
	
	// When this object is null, the wizard has been opened to
	// begin the process of creating a new connection.
	// Otherwise we are modifying an existing connection
	private ConnectionSettings settings;
	/**
	 * Device whose settings are being edited. Only the second constructor sets it, and initialize
	 * loads the fields from it when it is non-null.
	 */
	private GenericCameraDevice cd;

	public NewCameraWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("PTZ Camera Connection");
		setDescription("This wizard allows you to create a connection to an IP Visca PTZ camera.");
		setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.camera.generic.rice", "icons/PTZ_Wizard.png"));
	}
	
	/**
	 * Constructs a new wizard page to be used to modify an existing connection settings.
	 * @param cd	A GenericCameraDevice whose connection settings should be adjusted.
	 */
	public NewCameraWizardPage(GenericCameraDevice cd) {
		super("wizardPage");
		setTitle("Modify PTZ Connection Settings");
		setDescription("This wizard allows you to modify your PTZ connection.");
		this.cd = cd;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Two columns pair each label with its control, and each row below adds one label and one
		// control.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		Label ipLabel = new Label(container, SWT.NONE);
		ipLabel.setText("&IP Address:");
		frameIPText = new Text(container, SWT.SINGLE |SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		frameIPText.setLayoutData(gd);
		frameIPText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}			
		});
		

		Label modelLabel = new Label(container, SWT.NONE);
		modelLabel.setText("&Camera Model:");
		modelPicker = new Combo(container, SWT.READ_ONLY);
		// The items come from the same array that getValModel indexes, so a selection index maps
		// straight back to a supported camera name.
		modelPicker.setItems(GenericCameraSlot0Device.supportedCameras);
		modelPicker.select(0);
		
		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		modelPicker.setLayoutData(gd);
		modelPicker.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}		
		});

		nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText("&Display Name:");
		nameText = new Text(container, SWT.SINGLE |SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		// Slot Selection interface:
		Label slotLabel = new Label(container, SWT.NONE);
		slotLabel.setText("&Slot:");
		slotNumber = new Spinner(container, SWT.BORDER);
		// Selection 1 is set before the range, and the range then limits slots to 1 through 240.
		slotNumber.setSelection(1);
		slotNumber.setMinimum(1);
		slotNumber.setMaximum(240);
		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		slotNumber.setLayoutData(gd);
		slotNumber.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}		
		});
		
		// Runs after every control exists, because it writes to the text fields and validates
		// them.
		initialize();
		setControl(container);
	}
	
	
	protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible) {
		// When called off the UI thread, the call is reposted to the display thread, where it is
		// skipped if the page control has been disposed by then.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						updateAutoDetectButton(enableIfPossible, selectIfPossible);
					}
				}
			});
			return;
		}
	}
	
	protected void doFetchConnectionSettings() {
		final String ipText = frameIPText.getText();
		
		// The lookup starts on the calling thread before the progress dialog opens, and the
		// runnable only waits on the returned future.
		final Future<ConnectionSettings> future = ManualAttributeLookup.getDefault().getConnectionSettings(ipText);
		final IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask("Detect frame attributes for " + ipText + "...", IProgressMonitor.UNKNOWN);
				// Polls the future, yielding between checks, until it completes or the user
				// presses Cancel in the progress dialog.
				while (!future.isDone()) {
					if (monitor.isCanceled()) {
						break;
					}
					Thread.yield();
				}
				if (monitor.isCanceled()) {
					// Cancelling the future makes the get below throw CancellationException, which
					// is ignored, so no dialog appears.
					future.cancel(true);
					monitor.done();
				}
				
				try {
					// The result goes into the shared settings field. A null result means nothing
					// answered at that address, so it gives a warning rather than an error.
					settings = future.get();
					if (settings == null) {
						showErrorDialog("No frames could be found at " + ipText  + ".\nPlease verify the frame's address and try again.", null);
					}
				} catch (CancellationException e) {
					// Do nothing
				} catch (Exception e) {
					settings = null;
					Exception error = e;
					// A failure inside the lookup arrives wrapped, for example as an
					// ExecutionException, so its cause is shown instead when that cause is itself
					// an Exception.
					if (e.getCause() != null) {
						if (e.getCause() instanceof Exception) {
							error = (Exception) e.getCause();
						}
					}
					showErrorDialog("Error detecting frame attributes.  Please verify that a the frame is online, located at " +
						ipText + ", and running software version 2.0 or higher.", error);
				}
				updateAutoDetectButton(settings != null, settings != null);
				monitor.done();
			}
		};
		
		try {
			// Forks the runnable onto a worker thread and allows cancel, which is why the dialogs
			// it opens repost themselves to the UI thread. Exceptions thrown by the run end the
			// method quietly.
			new ProgressMonitorDialog(getShell()).run(true, true, op);
		} catch (InvocationTargetException | InterruptedException e) {
			return;
		}
	}
	
	protected void showErrorDialog(final String message, final Exception e) {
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
		// The dialog depends on which parts exist. A message alone gives a warning. A message plus
		// an exception with text gives an error showing both. An exception with no text falls
		// through to the message-only error.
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
		// A new connection starts with the default name and no error, but the empty address still
		// leaves the page incomplete.
		if (cd == null) {
			nameText.setText("Camera");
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
		// Setting these texts fires their modify listeners, so validation may run several times
		// before the final dialogChanged call.
		nameText.setText(settings.getSetting("node-name"));
		frameIPText.setText(settings.getSetting("address"));
		if (settings.hasSetting("cameramodel")) {
			// The read-only combo selects the item with this text, or keeps its selection
			modelPicker.setText(settings.getSetting("cameramodel"));
		}
		if (settings.hasSetting("slot")) {
			// A non-numeric stored slot makes parseInt throw NumberFormatException. Out-of-range
			// numbers are adjusted by the spinner into 1 to 240.
			slotNumber.setSelection(Integer.parseInt(settings.getSetting("slot")));
		}
		dialogChanged();
	}
	
	/**
	 * Validates the host name and limits the length of the display name.
	 */

	private void dialogChanged() {
		if (getValIP().length() == 0 || !getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?") ||
				getValIP().indexOf("..") >= 0) {
			if (getValIP().length() > 0) {
				updateStatus("Invalid host name or IP address.");
			}
			else {
				// An empty host shows no error text, but updateStatus still leaves the page
				// incomplete because the address is blank.
				updateStatus(null);
			}
			return;
		}
		String newName = getValName().trim();
		if (newName.length() > MAX_CAMERA_NAME_LENGTH) {
			newName = newName.substring(0, MAX_CAMERA_NAME_LENGTH);
			// Writing the shortened name fires the modify listener again, which re-checks the name
			// and clears the status. The message set next by this call is the one left showing.
			// For example, a 40-character name keeps its first 32 characters.
			nameText.setText(newName);
			updateStatus("Camera name limited to " + MAX_CAMERA_NAME_LENGTH + " characters.");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// Completion needs no error and a non-blank name, address and port.
		setPageComplete(message == null &&
			getValName().trim().length() > 0 &&
			getValIP().trim().length() > 0 && getValPort().trim().length() > 0);
	}
	public String getValName() {
		return nameText.getText();
	}
	public String getValIP() {
		return frameIPText.getText();
	}
	public String getValPort() {
		// Always the fixed VISCA-over-IP port.
		return KNOWN_PORTS[0];
	}
	public int getValSlot() {
		return slotNumber.getSelection();
	}
	public boolean getValHttpConn() {
		return false;
	}
	
	public String getValModel() {
		// Relies on the combo's items matching supportedCameras index for index.
		return GenericCameraSlot0Device.supportedCameras[modelPicker.getSelectionIndex()];
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focusing the address and selecting its text lets the user type over it at once.
		frameIPText.setFocus();
		frameIPText.selectAll();
		
	}
}
