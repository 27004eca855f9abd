/*
 * Covers the product tree built by the camera and robot wizards. One test saves the tree to
 * productTree.xml, closes it and restores it, then checks that frames, cameras in their slots and
 * slot-0 values come back. The others check what removing a whole frame or a single camera does to
 * the frame and to the tree.
 */
package com.tallarix.camera.generic.rice.tree;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.device.GenericCameraFrame;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.camera.generic.rice.HostTestSupport;
import com.tallarix.camera.generic.rice.wizard.NewCameraWizard;
import com.tallarix.camera.generic.rice.wizard.NewRobotWizard;
import com.tallarix.rice.dashboardsuite.DashboardHost;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProductTreeTest extends HostTestSupport {

	private static GenericCameraSlot0Device slot0(GenericCameraFrame frame) {
		return (GenericCameraSlot0Device) frame.getDevices().get(0);
	}

	private static String nodeId(GenericCameraFrame frame, int slot) {
		return camera(frame, slot).getUniqueIdentifier();
	}

	@Test
	void framesCamerasAndSlot0ValuesComeBackAtNextStart() throws Exception {
		assertTrue(connect(new NewCameraWizard(), "localhost", 1));
		assertTrue(connect(new NewCameraWizard(), "127.0.0.1", 5));
		assertTrue(connect(new NewRobotWizard(), "localhost", 2));
		// The 0.5f is a Float on purpose: the map equality check further down only passes if the
		// restore keeps it a Float rather than turning it into a Double.
		slot0(CameraFrameTreeObject.getDefault().getCameraFrame()).restorePersistentValues(Map.of("gain", 3, "mode", "auto", "level", 0.5f));
		slot0(RobotFrameTreeObject.getDefault().getCameraFrame()).restorePersistentValues(Map.of("speed", 7));

		File file = new File(DashboardHost.getDataFolder(), "productTree.xml");
		DashboardHost.saveTree(root(), file);
		DashboardHost.closeTree(root());
		// Closing must leave the root empty, so everything seen after restoreTree comes from the
		// file and not from leftovers.
		assertEquals(0, root().getChildren().length);
		DashboardHost.restoreTree(root(), file);

		GenericCameraFrame ptz = CameraFrameTreeObject.getDefault().getCameraFrame();
		GenericCameraFrame robot = RobotFrameTreeObject.getDefault().getCameraFrame();
		assertArrayEquals(new Object[] {CameraFrameTreeObject.getDefault(), RobotFrameTreeObject.getDefault()}, root().getChildren());
		// The node-id joins the model, address and port twice, so "localhost" with the default
		// 52381 gives "visca-ip_localhost_52381_52381". The pt-head model has no extra settings,
		// so the robot's id is just "pt-head_localhost".
		assertEquals("visca-ip_localhost_52381_52381", nodeId(ptz, 1));
		assertEquals("visca-ip_127.0.0.1_52381_52381", nodeId(ptz, 5));
		assertEquals("pt-head_localhost", nodeId(robot, 2));
		assertEquals(2, CameraFrameTreeObject.getDefault().getChildren().length);
		assertEquals(Map.of("gain", 3, "mode", "auto", "level", 0.5f), slot0(ptz).savePersistentValues());
		assertEquals(Map.of("speed", 7), slot0(robot).savePersistentValues());
	}

	@Test
	void removingFrameClosesItAndNextConnectionMakesFreshFrame() {
		assertTrue(connect(new NewCameraWizard(), "localhost", 1));
		CameraFrameTreeObject frame = CameraFrameTreeObject.getDefault();
		DashboardHost.remove(frame);
		assertTrue(frame.getCameraFrame().isClosed());
		assertEquals(0, root().getChildren().length);

		assertTrue(connect(new NewCameraWizard(), "localhost", 1));
		// After a frame is removed, a new connection builds a new tree object rather than reusing
		// the closed one.
		assertNotSame(frame, CameraFrameTreeObject.getDefault());
		assertArrayEquals(new Object[] {CameraFrameTreeObject.getDefault()}, root().getChildren());
	}

	@Test
	void removingOneCameraTakesItOutOfFrameAndTree() {
		assertTrue(connect(new NewCameraWizard(), "localhost", 1));
		assertTrue(connect(new NewCameraWizard(), "127.0.0.1", 2));
		CameraFrameTreeObject frame = CameraFrameTreeObject.getDefault();
		// Only the two camera wrappers can be removed; the slot-0 device is not among them.
		assertEquals(2, frame.getRemoveableTreeObjects().length);
		DashboardHost.remove(frame.getRemoveableTreeObjects()[0]);

		// Slots are not shifted: slot 1 becomes empty while the second camera stays in slot 2, and
		// the frame stays open.
		assertNull(frame.getCameraFrame().getDevices().get(1));
		assertEquals("visca-ip_127.0.0.1_52381_52381", nodeId(frame.getCameraFrame(), 2));
		assertEquals(1, frame.getChildren().length);
		assertFalse(frame.getCameraFrame().isClosed());
	}
}
