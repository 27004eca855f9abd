/*
 * Keeps one shared tree node for the robot camera frame and adds cameras under it as child
 * devices. CameraFrameFactory calls getDefault and addCamera for the robot equipment type.
 * saveState stores each camera's connection settings plus the slot-0 device's parameters. The
 * factory replays the cameras and then hands the "server" child back to restoreServerState, so the
 * slot-0 device must already be present by then. Closing the frame, from the UI or from the frame
 * itself, clears the singleton.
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
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class RobotFrameTreeObject extends StatusTreeParent implements IImageDescriptorProvider, IPersistableElement, IRemovableTreeObject {

	/**
	 * Shared node returned by getDefault; destroyTreeObject resets it to null so that a later
	 * getDefault builds a new frame.
	 */
	private static RobotFrameTreeObject single;
	
	/**
	 * This frame's device table is what addCamera fills and what saveState and restoreServerState
	 * walk.
	 */
	private GenericCameraFrame cf = new GenericCameraFrame(GenericPluginCameraStoreManager.getGenericPluginCameraStoreManager(), CameraEquipmentType.ROSS_ROBOT_EQUIPMENT_TYPE);

	public static synchronized RobotFrameTreeObject getDefault() {
		if (single == null) {
			single = new RobotFrameTreeObject();
		}
		return single;
	}
	
	private static synchronized void destroyTreeObject() {
		single = null;
	}
	
	public RobotFrameTreeObject() {
		super(true);

		// Only the close event matters: when the frame shuts, the tree node closes itself and
		// releases the singleton.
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
	 * Places a camera into the robot frame. The slot comes from the "slot" setting, or 1 when that
	 * setting is absent. A camera whose unique identifier already matches "node-id" is not added
	 * again. Otherwise a device is built, connected and wrapped as a child.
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
		// Walks the device table until it finds a camera with the same unique identifier as the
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
		
		// Returns early so a repeated add leaves the existing child and its connection alone.
		if (foundMatch) {
			return;
		}

		// target slot taken: use the first free slot from 1 up
		if (dt.get(tgtSlot) != null) {
			// Searches upward from 1 for the first empty slot; e.g. target 1 taken and slot 2
			// empty gives 2.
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
		
		// Persists the slot actually used, so that restoring the saved settings places the camera
		// in that same slot.
		cs.setPersistentSetting("slot", Integer.toString(selSlot));
		
		GenericCameraDevice cd =  GenericCameraSlot0Device.getCamera(
				selSlot, 
				cf, 
				cs);
		
		// getCamera may produce no device, in which case nothing is connected or added.
		if (cd != null) {	
			cd.connect();
			addChild(new CameraDeviceWrapper (this, cd));
		}
	}
	
	public String getDisplayName() {
		return cf.getName();
	}
	
	public ImageDescriptor getImageDescriptor(int context) {
		return Activator
				.imageDescriptorFromPlugin("com.tallarix.camera.generic.rice", "icons/PTHead_Icon.png");
	}
	
	/**
	 * Turns the saved "param" children back into an ordered map, typed by each child's "type" tag.
	 * Children with an unrecognised tag are ignored.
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
		
		// The map goes only to a slot-0 device sitting at slot 0. Any other case, including an
		// empty slot 0, discards it.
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
	 * Output must match what CameraFrameFactory.createElement reads: "server"/"param" children
	 * with oid, type and value for the slot-0 device, and "camera"/"connectionSettings" children
	 * for each other camera.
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
							// The Float branch must come before the Number branch, since a Float
							// would otherwise be stored as INTEGER. Other numbers lose any
							// fraction through intValue.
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
					// A camera with null connection settings is not saved, so it will not be
					// rebuilt on restore.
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
		// Guards against closing twice, since the frameClosed callback also calls close after the
		// frame has already closed.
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
	
	/**
	 * Restore goes through CameraFrameFactory.createElement. It routes each camera by its
	 * equipmentType, and the "server" child to the frame that the cameras went to.
	 */
	public String getFactoryId() {
		return CameraFrameFactory.ID;
	}
	
}
