import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsThirteenPagesThenTheMenu() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		openAbout();
		assertEquals(0, GameCanvas.mode); // the page
		assertTrue(GloftPSID.getText(0).indexOf('%') >= 0); // page 0 shows MIDlet-Version there
		for (int page = 1; page < 13; page++) {
			Phone.press(page % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
			assertEquals(22, GameCanvas.state);
			assertEquals(page, GameCanvas.mode);
		}
		Phone.press(Phone.FIRE);
		assertEquals(6, GameCanvas.state);
		openAbout();
		Phone.press(Phone.SOFT_RIGHT); // closes at once
		assertEquals(6, GameCanvas.state);
	}

	private static void openAbout() {
		Phone.frames(2);
		for (int i = 0; i < 8 && GameCanvas.menuItems[GameCanvas.menuState[0]] != 11; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(22, GameCanvas.state);
	}
}
