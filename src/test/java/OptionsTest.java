/*
 * Turns sound on, opens Options (state 20) from the main menu and toggles its first three entries,
 * checking that each one's setting changes. It then picks a language from the list and checks the
 * text pack and "_Lang" record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsSwitchSoundHintsReminderAndLanguage() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // sound on
		Phone.press(Phone.FIRE); // title
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Options
		assertEquals(20, GameCanvas.state);
		// Kept so the third entry can be shown to change it, whatever value it takes.
		int reminder = GameCanvas.saveReminder;
		Phone.press(Phone.FIRE);
		assertFalse(GloftPSID.soundEnabled);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(GameCanvas.hintsOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(GameCanvas.saveReminder != reminder);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Language: the list, then back to Options
		// Language reuses the boot's list in state 0; choosing there returns to Options.
		assertEquals(0, GameCanvas.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(20, GameCanvas.state);
		assertEquals("/5", GameCanvas.textPackPath);
		assertArrayEquals(new byte[] {3}, Phone.record("_Lang"));
	}
}
