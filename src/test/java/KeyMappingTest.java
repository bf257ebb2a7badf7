import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Each key code lands in the key slot that JOBS.md lists: digits, QWERTY letters for digits,
// J, the soft keys and MicroEmulator's arrows and fire.
public class KeyMappingTest {
	@Test
	public void keysLandInTheirSlots() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.toSoundQuestion();
		GloftPSID.instance.pauseApp(); // no frame consumes the counters meanwhile
		Thread.sleep(300);
		int[][] codeToSlot = {{'2', 1}, {'8', 2}, {'4', 3}, {'6', 4}, {'5', 5}, {'0', 6}, {'1', 7}, {'9', 10},
				{'t', 1}, {'g', 5}, {'m', 6}, {'j', 12}, {'u', 11}, {-6, 14}, {-7, 13}, {-1, 1}, {-4, 4}, {-5, 5}};
		for (int i = 0; i < codeToSlot.length; i++) {
			canvas.keyPressed(codeToSlot[i][0]);
			assertEquals("key " + codeToSlot[i][0], 1, GameCanvas.keyCounters[codeToSlot[i][1]]);
			GameCanvas.keyCounters[codeToSlot[i][1]] = 0;
		}
	}
}
