package com.tallarix.camera.generic.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class CameraFrameFactory implements ICSTreeObjectFactory, IElementFactory {

	/**
	 * Created on first use and never cleared; unlike the frame tree objects, getDefault here is
	 * not synchronized.
	 */
	private static CameraFrameFactory single;
	
	public static CameraFrameFactory getDefault() {
		if (single == null) {
			single = new CameraFrameFactory();
		}
		return single;
	}

	public final static String ID = "com.tallarix.camera.generic.rice.tree.CameraFrameFactory";
	
	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {

		// determine if we have PTZ or a PT HEAD
		String equipmentTypeString = cs.getPersistentSetting("equipmentType");
		// A missing equipmentType setting throws NullPointerException here, and any type other
		// than these two returns null.
		if (equipmentTypeString.equals("ross-camera")) {
		
			// Get the singleton CameraFrameTreeObject which wraps the camera frame.
			// If it doesn't already exist, it creates one.
			
			CameraFrameTreeObject cf = CameraFrameTreeObject.getDefault();

			// Both branches hand back the shared frame object, so every accepted camera becomes a
			// child of that one frame.
			if (cf.getCameraFrame().validateNewDevice(cs)) {
				
				// Create a child camera device under this frame
				cf.addCamera(cs);
				return cf;
			}
		}
		else if (equipmentTypeString.equals("ross-robot")) {
			
			RobotFrameTreeObject cf = RobotFrameTreeObject.getDefault();
			
			if (cf.getCameraFrame().validateNewDevice(cs)) {
				
				// Create a child camera device under this frame
				cf.addCamera(cs);
				return cf;
			}
		}
		
		return null; 
	}
	
	/**
	 * Server state is restored after the cameras, into the robot frame when the cameras went
	 * there and otherwise into CameraFrameTreeObject. The result is the object for the last
	 * camera child, or null when there are none or the last one was rejected.
	 */
	public IAdaptable createElement(IMemento memento) {
		
		TreeObject retObject = null;
		
		IMemento children[] = memento.getChildren("camera");
		for (IMemento child : children) {
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
			csp.restoreState(child.getChild("connectionSettings"));
			retObject = getTreeObject(csp.getConnectionSettings());
		}
		
		IMemento server = memento.getChild("server");
		if (server != null) {
			if (retObject instanceof RobotFrameTreeObject) {
				((RobotFrameTreeObject) retObject).restoreServerState(server);
			} else {
				CameraFrameTreeObject.getDefault().restoreServerState(server);
			}
		}
		
		return retObject;
	}

}
