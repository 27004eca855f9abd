/*
 * Runs the robot wizard to Finish and checks that the robot lands under its own frame with robot
 * settings and no port.
 */
package com.tallarix.camera.generic.rice.wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.camera.generic.rice.HostTestSupport;
import com.tallarix.camera.generic.rice.tree.RobotFrameTreeObject;
import com.tallarix.common.connection.ConnectionSettings;

import org.junit.jupiter.api.Test;

class NewRobotWizardTest extends HostTestSupport {

	@Test
	void finishPutsRobotUnderRobotFrameInTree() {
		NewRobotWizard wizard = new NewRobotWizard();
		NewGenericWizardPage page = open(wizard);
		// one robot model: no model picker, no extra controls
		assertNull(field(page, "&Model"));
		set(page, "&IP Address", "localhost");
		// With no name entered, the display name defaults to the equipment's name, "Robot".
		assertEquals("Robot", page.getValName());
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());

		RobotFrameTreeObject frame = RobotFrameTreeObject.getDefault();
		assertArrayEquals(new Object[] {frame}, root().getChildren());
		assertEquals("Robot", frame.getDisplayName());
		ConnectionSettings cs = camera(frame.getCameraFrame(), 1).getConnectionSettings();
		assertEquals("ross-robot", cs.getSetting("equipmentType"));
		assertEquals("pt-head_localhost", cs.getSetting("node-id"));
		// The pt-head model has no extra settings, so no port is stored.
		assertFalse(cs.hasSetting("port"));
	}
}
