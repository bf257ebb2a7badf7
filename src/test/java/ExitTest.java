import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void toTitleWithoutSavingThenExitCloses() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		pause(4); // To title
		assertEquals(74, GameCanvas.mode);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // yes
		assertEquals(81, GameCanvas.mode);
		assertEquals(GloftPSID.getText(613), Unit.dialogText); // save?
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // no
		assertTrue(Phone.until(300, () -> GameCanvas.state == 6)); // through state 4 and the title: the main menu
		assertNull(Phone.record("0"));

		Phone.toFreeRoam(); // New game
		pause(5); // Exit: the link question starts on "open link"
		assertEquals(0, GameCanvas.selectedOption);
		Phone.press(Phone.DOWN);
		assertNotNull(MIDletBridge.getMIDletContext(GloftPSID.instance));
		// quit: the MIDlet is destroyed, so no more frames come to wait for
		MIDletBridge.getMIDletAccess(GloftPSID.instance).getDisplayAccess().keyPressed(Phone.FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(GloftPSID.instance) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(GloftPSID.instance));
	}

	private static void pause(int entry) {
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < entry; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}
}
