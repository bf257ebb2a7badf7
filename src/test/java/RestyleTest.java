/*
 * Walks to a place, opens its restyle screen (state 19), and checks that the cursor wraps between
 * rows 2 and 5 only. It then changes row 2's value, stats[6], confirms, and checks that the change
 * stays, gender is untouched and stats[27] drops by 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestyleTest {
	@Test
	public void restyleAtAPlaceChangesRowsTwoToFiveThenPlays() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		// A live reference, so the reads below see the game's own changes.
		int[] stats = GameCanvas.actors[0].stats;
		int money = stats[27];
		Phone.walkTo(130, 110); // the place
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN); // its fourth action: restyle
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.state == 19));
		Phone.frames(2);
		assertEquals(2, GameCanvas.subState);
		Phone.press(Phone.UP);
		assertEquals(5, GameCanvas.subState); // rows 0 and 1 (gender, skin) are out of reach
		Phone.press(Phone.DOWN);
		assertEquals(2, GameCanvas.subState);
		int gender = stats[0];
		int style = stats[6];
		Phone.press(Phone.RIGHT);
		assertNotEquals(style, stats[6]);
		// The new value must survive confirming and the return to free roam.
		style = stats[6];
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0));
		assertEquals(style, stats[6]);
		assertEquals(gender, stats[0]);
		assertEquals(money - 50, stats[27]);
	}
}
