import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreationTest {
	// Rows of the creator and the stat each sets: gender, skin, hairstyle, hair colour, face, outfit colour.
	private static final int[] ROW_STATS = {0, 3, 6, 7, 4, 5};

	@Test
	public void theChosenLookAndNamePlayAtLocation4() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 100 && GameCanvas.state != 18; i++) {
			Phone.press(Phone.FIRE); // the loading screen waits for a key
		}
		int[] stats = GameCanvas.actors[0].stats;
		int[] chosen = new int[ROW_STATS.length];
		for (int row = 0; row < ROW_STATS.length; row++) {
			assertEquals(row, GameCanvas.subState);
			int before = stats[ROW_STATS[row]];
			Phone.press(Phone.RIGHT);
			assertNotEquals("row " + row, before, stats[ROW_STATS[row]]);
			chosen[row] = stats[ROW_STATS[row]];
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GloftPSID.getText(560), Unit.dialogText);
		Phone.press(Phone.FIRE); // yes: name entry
		for (char key : "xbob".toCharArray()) {
			Phone.press(key); // the first key only clears the default name
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("BOB", GameCanvas.playerName);
		Phone.press(Phone.FIRE); // yes to 560
		assertTrue(Phone.until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0));
		assertEquals(4, GameCanvas.currentPlace);
		for (int row = 0; row < ROW_STATS.length; row++) {
			assertEquals("row " + row, chosen[row], stats[ROW_STATS[row]]);
		}
		// keypad digits walk again once the name is entered (6 is right)
		int[] at = GameCanvas.actors[0].position;
		int x = at[0];
		Phone.hold('6', 10);
		assertTrue(at[0] > x);
	}
}
