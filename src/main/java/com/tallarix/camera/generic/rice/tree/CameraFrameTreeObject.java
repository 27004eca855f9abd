/*
 * Keeps one shared tree node for the PTZ camera frame and adds cameras to it as child devices, one
 * per connection-settings entry. CameraFrameFactory calls getDefault and addCamera when it builds
 * nodes. On save, saveState writes one "camera" child per camera and a "server" child of parameter
 * values for the slot-0 device. On restore, the factory rebuilds the cameras first and then passes
 * the "server" child to restoreServerState, which needs the slot-0 device to be in the device
 * table. When the frame closes, the singleton is cleared so the next getDefault starts from a
 * fresh frame.
 */
package com.tallarix.camera.generic.rice.tree;

import com.tallarix.camera.generic.device.CameraEquipmentType;
import com.tallarix.camera.generic.device.GenericCameraDevice;
import com.tallarix.camera.generic.device.GenericCameraFrame;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.camera.generic.rice.Activator;
import com.tallarix.camera.generic.rice.GenericPluginCameraStoreManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class CameraFrameTreeObject extends StatusTreeParent implements IImageDescriptorProvider, IPersistableElement, IRemovableTreeObject,IRemovableTreeObjectContanier {

	/**
	 * Shared instance handed out by getDefault; set back to null by close so a closed frame is
	 * never reused.
	 */
	private static CameraFrameTreeObject single;
	
	/**
	 * Every camera added through addCamera goes into this frame's device table, and saveState and
	 * restoreServerState read that same table.
	 */
	private GenericCameraFrame cf = new GenericCameraFrame(GenericPluginCameraStoreManager.getGenericPluginCameraStoreManager(), CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE);

	public static synchronized CameraFrameTreeObject getDefault() {
		if (single == null) {
			single = new CameraFrameTreeObject();
		}
		return single;
	}
	
	private static synchronized void destroyTreeObject() {
		single = null;
	}
	
	public CameraFrameTreeObject() {
		super(true);

		// Links the node's lifetime to the frame: when the frame reports it has closed, close()
		// runs, which fires the closed event and drops the singleton.
		cf.addGearFrameListener(new GearFrameListener() {

			@Override
			public void statusChanged(GearFrame frame, int status, String message) {
				// can be ignored
			}
			
			@Override
			public void frameClosed(GearFrame frame, int closeReason) {
				// delete the tree object that wraps the frame.
				close();
			}
			
			@Override
			public void deviceAdded(GearFrame frame, Device device) {
				// can be ignored
			}

			@Override
			public void deviceRemoved(GearFrame frame, Device device) {
				// can be ignored
			}
		});
		
	}
	
	public GenericCameraFrame getCameraFrame() {
		return cf;
	}
	
	/**
	 * Picks a slot, builds a device for it in the frame, connects it and adds a wrapper child. A
	 * missing "slot" setting means slot 1. A value that is not a number makes parseInt throw
	 * NumberFormatException.
	 */
	public void addCamera(ConnectionSettings cs) {
		
		String tgtSlotStr = cs.getSetting("slot");
		int tgtSlot = 1;	// default to camera slot 1
		if (tgtSlotStr != null) {
			tgtSlot = Integer.parseInt(tgtSlotStr);
		} 
		
		int selSlot = -1;
		
		DeviceTable dt = cf.getDevices();
		Iterator<Device> devIt = dt.iterator();
		boolean foundMatch = false;
		// Duplicate check: stops at the first camera device whose unique identifier equals the
		// "node-id" setting.
		while (devIt.hasNext() && !foundMatch) {
			Device d = devIt.next();
			if (d != null) {
				if (d instanceof GenericCameraDevice) {
					if (((GenericCameraDevice) d).getUniqueIdentifier().equals(cs.getSetting("node-id"))) {
						selSlot = d.getSlot();
						foundMatch = true;
					}
				}
			}
		}
		
		// The camera is already in the frame, so nothing new is built or connected.
		if (foundMatch) {
			return;
		}

		// target slot taken: use the first free slot from 1 up
		if (dt.get(tgtSlot) != null) {
			// Linear scan for the lowest empty slot; e.g. target 2 with slots 1 and 2 filled and 3
			// empty picks 3.
			selSlot = 1;
			boolean foundFree = false;
			while (!foundFree) {
				if (dt.get(selSlot) == null) {
					foundFree = true;
				} else {
					selSlot ++;
				}
			}
		} else {
			selSlot = tgtSlot;
		}

		// Writes the chosen slot back into the settings so that a saved and restored camera comes
		// back in the same slot.
		cs.setPersistentSetting("slot", Integer.toString(selSlot));
		
		GenericCameraDevice cd =  GenericCameraSlot0Device.getCamera(
				selSlot, 
				cf, 
				cs);

		// A null device from getCamera leaves the tree unchanged.
		if (cd != null) {	
			cd.connect();
			addChild(new CameraDeviceWrapper(this, cd));
		}
	}
	
	public String getDisplayName() {
		return cf.getName();
	}
	
	public ImageDescriptor getImageDescriptor(int context) {
		return Activator
				.imageDescriptorFromPlugin("com.tallarix.camera.generic.rice", "icons/PTZ_Icon.png");
	}
	
	/**
	 * Rebuilds the parameter map that saveState wrote, using each param's "type" tag to choose the
	 * getter. Params with an unknown tag are skipped, and the LinkedHashMap keeps them in saved
	 * order.
	 */
	public void restoreServerState(IMemento memento) {
		IMemento params[] = memento.getChildren("param");

		Map<String,Object> restored = new LinkedHashMap<String,Object>();
		
		for (IMemento param : params) {
			String type = param.getString("type");
			switch (type) {
			case "STRING":
				restored.put(param.getString("oid"), param.getString("value"));
				break;
			case "INTEGER":
				restored.put(param.getString("oid"), param.getInteger("value"));
				break;
			case "FLOAT":
				restored.put(param.getString("oid"), param.getFloat("value"));
				break;
			default:
				break;
			}
		}
		
		// Values are applied only to the device in slot 0, and only if it is a slot-0 device. Any
		// other case, including an empty slot 0, drops them silently.
		Device d = cf.getDevices().get(0);
		if (d instanceof GenericCameraSlot0Device) {
			try {
				((GenericCameraSlot0Device) d).restorePersistentValues(restored);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Writes the shape that CameraFrameFactory.createElement reads back: a "server" child holding
	 * the slot-0 device's parameters, and a "camera" child with "connectionSettings" for each
	 * other camera device.
	 */
	public void saveState(IMemento memento) {
		if ((cf != null) && (cf.getDevices() != null)) {
			
			DeviceTable dt = cf.getDevices();
			
			for (Device dev : dt) {
				if (dev instanceof GenericCameraSlot0Device) {
					try {
						Map<String,Object> toSave = ((GenericCameraSlot0Device) dev).savePersistentValues();
						IMemento server = memento.createChild("server");
						for (Map.Entry<String,Object> entry : toSave.entrySet()) {
							IMemento param = server.createChild("param");
							param.putString("oid", entry.getKey());
							Object value = entry.getValue();
							// Float is tested before the general Number branch because Float is
							// itself a Number. Any other Number is stored as INTEGER through
							// intValue, so a Double 2.7 is saved as 2. Values of any other type
							// get an oid but no type or value.
							if (value instanceof String) {
								param.putString("type", "STRING");
								param.putString("value", value.toString());
							} else if (value instanceof Float) {
								param.putString("type", "FLOAT");
								param.putFloat("value", (Float)value);
							} else if (value instanceof Number) {
								param.putString("type", "INTEGER");
								param.putInteger("value", ((Number)value).intValue());
							}
						}
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				} else if (dev instanceof GenericCameraDevice) {
					// Cameras without connection settings are left out, so they are not recreated
					// on restore.
					ConnectionSettings cs = ((GenericCameraDevice)dev).getConnectionSettings();
					if (cs != null) {
						ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(cs);
						IMemento camera = memento.createChild("camera");
						csp.saveState(camera.createChild("connectionSettings"));
					}
				}
			}
		}
	}
	
	@Override
	public void close() {
		// close is also reached from the frameClosed callback after the frame has already shut, so
		// this guard keeps it from closing the frame a second time.
		if ((cf != null) && !cf.isClosed()) {
			cf.closeGearFrame(3);			
		}
		fireClosed(this);
		destroyTreeObject();
	}
	
	@Override
	public boolean isRemoveEnabled() {
		return true;
	}
	
	public String getFactoryId() {
		return CameraFrameFactory.ID;
	}

	@Override
	public TreeObject[] getRemoveableTreeObjects() {
		// Collects the removable children of this frame through the shared tree helper.
		return TreeObjectUtils.getRemoveableTreeObjects(this);
	}

}
