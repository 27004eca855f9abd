/*
 * Stand-in for the dashboard host program that loads this plug-in, which is not available here.
 * It starts the Eclipse runtime on the class path, restores the product tree, shows it in a
 * window with the connection wizards and a Remove button, and saves the tree at exit.
 */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.camera.generic.rice.tree.CameraFrameFactory;
import com.tallarix.camera.generic.rice.wizard.NewCameraWizard;
import com.tallarix.camera.generic.rice.wizard.NewGenericWizard;
import com.tallarix.camera.generic.rice.wizard.NewRobotWizard;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;
import org.osgi.framework.launch.Framework;

@SuppressWarnings("restriction")
public class DashboardHost {

	private static Framework framework;

	/** The element factories by id, as plugin.xml registers them */
	private static final Map<String, IElementFactory> FACTORIES = Map.of(CameraFrameFactory.ID, CameraFrameFactory.getDefault());

	public static void main(String[] args) throws Exception {
		startRuntime();
		TreeParent root = Activator.getDefault().getProductTreeManager().getProductTreeRoot();
		File treeFile = new File(getDataFolder(), "productTree.xml");
		restoreTree(root, treeFile);
		Display display = new Display();
		Shell shell = createWindow(display, root);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		saveTree(root, treeFile);
		closeTree(root);
		display.dispose();
		stopRuntime();
	}

	/**
	 * Writes each persistable child of the root, with its factory id.
	 */
	public static void saveTree(TreeParent root, File file) throws Exception {
		XMLMemento memento = XMLMemento.createWriteRoot("productTree");
		for (TreeObject child : root.getChildren()) {
			if (child instanceof IPersistableElement) {
				IMemento element = memento.createChild("element");
				element.putString("factoryId", ((IPersistableElement) child).getFactoryId());
				((IPersistableElement) child).saveState(element);
			}
		}
		try (Writer writer = Files.newBufferedWriter(file.toPath())) {
			memento.save(writer);
		}
	}

	/**
	 * Hands each saved element to the factory of its id and adds what it returns to the root.
	 */
	public static void restoreTree(TreeParent root, File file) throws Exception {
		if (!file.exists()) {
			return;
		}
		XMLMemento memento;
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			memento = XMLMemento.createReadRoot(reader);
		}
		for (IMemento element : memento.getChildren("element")) {
			IElementFactory factory = FACTORIES.get(element.getString("factoryId"));
			IAdaptable restored = factory == null ? null : factory.createElement(element);
			if (restored instanceof TreeObject) {
				root.addChild((TreeObject) restored);
			}
		}
	}

	/**
	 * Closes the removable children of the root: frames close their devices, which save their stores.
	 */
	public static void closeTree(TreeParent root) {
		for (TreeObject child : root.getChildren()) {
			if (child instanceof IRemovableTreeObject) {
				((IRemovableTreeObject) child).close();
			}
		}
	}

	/**
	 * Closes the object when it is removable and enabled, or when its parent lists it as removable.
	 */
	public static void remove(TreeObject object) {
		boolean listed = object.getParent() instanceof IRemovableTreeObjectContanier && Arrays.asList(
				((IRemovableTreeObjectContanier) object.getParent()).getRemoveableTreeObjects()).contains(object);
		if (object instanceof IRemovableTreeObject && (listed || ((IRemovableTreeObject) object).isRemoveEnabled())) {
			((IRemovableTreeObject) object).close();
		}
	}

	private static Shell createWindow(Display display, TreeParent root) {
		Shell shell = new Shell(display);
		shell.setText("Dashboard");
		shell.setLayout(new GridLayout(3, false));
		TreeViewer viewer = new TreeViewer(shell, SWT.BORDER);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				return element instanceof TreeParent ? ((TreeParent) element).getChildren() : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return ((TreeObject) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), shell);
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((TreeObject) element).getDisplayName();
			}

			@Override
			public Image getImage(Object element) {
				ImageDescriptor image = element instanceof IImageDescriptorProvider
						? ((IImageDescriptorProvider) element).getImageDescriptor(0) : null;
				return image == null ? null : images.create(image);
			}
		});
		viewer.setInput(root);
		addButton(shell, viewer, "New PTZ Camera Connection...", () -> openWizard(shell, new NewCameraWizard()));
		addButton(shell, viewer, "New Robot Connection...", () -> openWizard(shell, new NewRobotWizard()));
		addButton(shell, viewer, "Remove", () -> {
			Object selected = viewer.getStructuredSelection().getFirstElement();
			if (selected != null) {
				remove((TreeObject) selected);
			}
		});
		shell.setSize(500, 400);
		return shell;
	}

	private static void addButton(Shell shell, TreeViewer viewer, String text, Runnable action) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> {
			action.run();
			viewer.refresh();
		});
	}

	private static void openWizard(Shell shell, NewGenericWizard wizard) {
		wizard.init(null, StructuredSelection.EMPTY);
		new WizardDialog(shell, wizard).open();
	}

	/**
	 * @return the data folder, from the "dashboard.data" setting
	 */
	public static File getDataFolder() {
		return new File(System.getProperty("dashboard.data", new File(System.getProperty("user.home"), ".dashboard").getPath()));
	}

	/**
	 * Starts the Eclipse runtime once: every bundle on the class path, this plug-in among them,
	 * with secure storage kept in the data folder.
	 */
	public static synchronized void startRuntime() throws Exception {
		if (framework != null) {
			return;
		}
		File data = getDataFolder();
		Map<String, String> config = new HashMap<>();
		config.put("osgi.configuration.area", new File(data, "configuration").toURI().toString());
		config.put("osgi.instance.area", new File(data, "workspace").toURI().toString());
		config.put(Atomos.ATOMOS_CONTENT_START, "false");
		framework = Atomos.newAtomos().newFramework(config);
		framework.init();
		BundleContext context = framework.getBundleContext();

		File password = new File(data, "secure/password");
		if (!password.exists()) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			password.getParentFile().mkdirs();
			Files.write(password.toPath(), Base64.getEncoder().encode(random));
		}
		EnvironmentInfo info = context.getService(context.getServiceReference(EnvironmentInfo.class));
		((EquinoxConfiguration) info).setAppArgs(new String[] {
				"-eclipse.password", password.getPath(),
				"-eclipse.keyring", new File(data, "secure/secure_storage").getPath()});

		framework.start();
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getHeaders("").get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start();
				} catch (BundleException e) {
					// Not resolved here (the UI bundles): their classes load from the class path
				}
			}
		}
	}

	public static synchronized void stopRuntime() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(30000);
			framework = null;
		}
	}
}
