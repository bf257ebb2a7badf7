/*
 * With no locale set, the boot stops at the language list in state 0. Its second entry leads on to
 * the sound question, loads text pack "/4" and stores 2 in "_Lang".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void theChosenLanguageIsStored() throws Exception {
		// Cleared because another test in the same JVM may have set it to "en", which skips the
		// language list.
		System.clearProperty("microedition.locale");
		Phone.start();
		assertTrue(Phone.until(600, () -> GameCanvas.state == 0));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(10, () -> GameCanvas.state == 3));
		assertEquals("/4", GameCanvas.textPackPath);
		assertArrayEquals(new byte[] {2}, Phone.record("_Lang"));
	}
}
