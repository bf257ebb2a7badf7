import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PersonalPageTest {
	@Test
	public void theDeskOpensThePageWithPagesThemesAndExit() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		String map = GloftPSID.getText(507);
		int[] at = new int[2];
		Archive.tileToWorld((short) 240, (short) 165, at); // walked up to the desk
		GameCanvas.actors[0].setPosition(at[0], at[1]);
		Phone.press(Phone.FIRE); // its place menu: the personal page, an action of kind 20
		assertEquals(3, GameCanvas.mode);
		assertEquals(759, GameCanvas.menuItems[0]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 67));
		Phone.frames(2);
		assertEquals("Theme", GloftPSID.getText(53)); // block 25
		int page = GameCanvas.playerStats[0];
		Phone.press(Phone.FIRE); // next page
		assertEquals(page + 1, GameCanvas.playerStats[0]);
		Phone.press(Phone.RIGHT);
		for (int theme = 1; theme <= 5; theme++) {
			Phone.press(Phone.FIRE); // colour theme: five, six colours apart
			assertEquals(theme % 5 * 6, GameCanvas.playerStats[6]);
		}
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // exit
		assertEquals(0, GameCanvas.mode);
		assertEquals(map, GloftPSID.getText(507)); // the in-game texts are back
	}
}
