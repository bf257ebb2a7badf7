/*
 * Holds right, then left, for ten frames each, and checks that the player's x, read live through
 * the position array, moved that way.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeRoamTest {
	@Test
	public void theArrowsWalkThePlayer() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		int[] at = GameCanvas.actors[0].position;
		int x = at[0];
		Phone.hold(Phone.RIGHT, 10);
		assertTrue(at[0] > x);
		x = at[0];
		Phone.hold(Phone.LEFT, 10);
		assertTrue(at[0] < x);
	}
}
