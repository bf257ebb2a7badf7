import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	@Test
	public void aSavedGameIsContinued() throws Exception {
		System.setProperty("microedition.locale", "en");
		Phone.start();
		assertTrue(Phone.until(600, () -> GameCanvas.state == 3));
		Phone.press(Phone.FIRE); // sound question
		Phone.press(Phone.FIRE); // title
		Phone.press(Phone.FIRE); // New game
		for (int i = 0; i < 100 && GameCanvas.state != 18; i++) {
			Phone.press(Phone.FIRE); // the loading screen waits for a key
		}
		for (int row = 0; row < 6; row++) {
			Phone.press(Phone.FIRE); // keep each look, last row asks 560
		}
		Phone.press(Phone.FIRE); // yes: name entry with the default name
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0));

		Phone.press(Phone.SOFT_LEFT); // pause menu
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Save
		Phone.press(Phone.FIRE); // yes
		assertTrue(Phone.until(100, () -> Phone.record("0") != null));
		byte[] save = Phone.record("0");
		assertEquals(5392, save.length);
		assertEquals("KEVIN", new String(save, 1244, 5, "ISO-8859-1"));

		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // To title
		Phone.press(Phone.FIRE); // save: yes
		Phone.press(Phone.FIRE); // to the title: yes
		assertTrue(Phone.until(300, () -> GameCanvas.state == 6));
		Phone.frames(2);
		GameCanvas.playerName = null;
		Phone.press(Phone.FIRE); // Continue, the entry under the cursor
		assertTrue(Phone.until(300, () -> GameCanvas.state == 8));
		assertEquals("KEVIN", GameCanvas.playerName);
	}
}
