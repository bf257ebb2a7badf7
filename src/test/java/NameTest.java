/*
 * Six backspaces (key code 8) erase the default name, and left soft confirms the empty name, which
 * becomes text 366.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameTest {
	@Test
	public void anEmptyNameGivesTheDefault() throws Exception {
		Phone.toSoundQuestion();
		Phone.toNameEntry();
		for (int i = 0; i < 6; i++) {
			Phone.press(8); // backspace
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GloftPSID.getText(366), GameCanvas.playerName);
	}
}
