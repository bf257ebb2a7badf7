/*
 * Opening a link shows up in MicroEmulator as a message, so every message text is collected. The
 * test picks More games, waits for the jad's address among them, and checks that store "1" then
 * holds the single byte 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
	@Test
	public void moreGamesOpensTheJadsLinkAndRemembersTheVisit() throws Exception {
		StringBuffer requests = new StringBuffer();
		Message.addListener((level, title, text, e) -> requests.append(text));
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		assertEquals(26, GameCanvas.menuIcons[1]); // More games carries the "new" icon
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> requests.indexOf("http://localhost:8080/") >= 0));
		assertArrayEquals(new byte[] {1}, Phone.record("1"));
	}
}
