import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void eachEntryOpensWhatItSays() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(32, GameCanvas.mode);
		int[] shown = new int[7];
		System.arraycopy(GameCanvas.menuItems, 0, shown, 0, 7);
		assertArrayEquals(new int[] {507, 508, 583, 1233, 510, 511, 0}, shown);

		choose(3);
		assertEquals(90, GameCanvas.mode); // Help
		Phone.press(Phone.SOFT_RIGHT);
		choose(4);
		assertEquals(74, GameCanvas.mode); // To title: the question, no goes back
		assertTrue(GameCanvas.returnToMenu);
		assertEquals(GloftPSID.getText(560), Unit.dialogText);
		Phone.press(Phone.FIRE);
		assertEquals(32, GameCanvas.mode);
		choose(5);
		assertEquals(74, GameCanvas.mode); // Exit: the jad's link is asked about first
		assertEquals(GloftPSID.getText(513), Unit.dialogText);
		Phone.press(Phone.SOFT_RIGHT);
		choose(2);
		assertEquals(73, GameCanvas.mode); // Options, and its back entry
		choose(GameCanvas.menuState[1] - 1);
		choose(1);
		assertEquals(35, GameCanvas.mode); // Save: no goes back
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(32, GameCanvas.mode);
		choose(6);
		assertEquals(0, GameCanvas.mode); // back to play
		Phone.press(Phone.SOFT_LEFT);
		choose(0);
		assertTrue(Phone.until(10, () -> GameCanvas.state == 15)); // the map
	}

	/** Moves the menu's cursor down to entry n and presses fire. */
	private static void choose(int n) {
		assertTrue(Phone.until(10, () -> GameCanvas.mode == 32 || GameCanvas.mode == 73));
		for (int i = 0; i < 8 && GameCanvas.menuState[0] != n; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}
}
