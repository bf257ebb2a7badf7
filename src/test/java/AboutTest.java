/*
 * Drives the game from the sound question through the main menu into the about screen and pages
 * through it. Page 0 must draw the MIDlet version and no '%' character, pages 1 to 12 follow one
 * per key press, and the next press returns to the menu in state 6. openAbout expects the main
 * menu to be showing, and each call leaves state 22 open on page 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsThirteenPagesThenTheMenu() throws Exception {
		Phone.toSoundQuestion();
		GameCanvas canvas = Phone.start();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		openAbout();
		assertEquals(0, GameCanvas.mode); // the page
		String version = GloftPSID.instance.getAppProperty("MIDlet-Version");
		StringBuffer shown = new StringBuffer();
		canvas.paint(new Phone.Frame() { // one frame of page 0
			public void drawString(String s, int x, int y, int anchor) {
				shown.append(s).append('\n');
			}
		});
		// This fails on an empty version as well as on a missing one, since the length must be
		// positive before indexOf is checked.
		assertTrue(shown.toString(), version.length() > 0 && shown.toString().indexOf(version) >= 0 && shown.toString().indexOf('%') < 0);
		for (int page = 1; page < 13; page++) {
			// Odd pages are reached with SOFT_LEFT and even ones with FIRE, so both keys are shown
			// to advance: page 1 by SOFT_LEFT, page 2 by FIRE.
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
		// This is capped at 8 presses so that a menu without item 11 stops looping, and the state
		// check after FIRE then fails.
		for (int i = 0; i < 8 && GameCanvas.menuItems[GameCanvas.menuState[0]] != 11; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(22, GameCanvas.state);
	}
}
