import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Song game (mode 17): reached from the tutorial scene 20 by its event script (op 13/0), chart /24 e3. */
public class SongTest {
	private static final int[] LANE_KEYS = {Phone.LEFT, Phone.FIRE, Phone.RIGHT};

	@Test
	public void aNoteHitOrMissedMovesTheGaugeAndAPassRewards() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.talkAtPlace1();
		Phone.until(20, () -> GameCanvas.mode == 16);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(40, () -> GameCanvas.mode == 17));
		assertEquals(2, GameCanvas.miniGameId);

		// left soft pauses (mode 32); its last entry (back) starts the song again
		Phone.until(40, () -> GameCanvas.elapsedTime > 500);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 32));
		Phone.press(Phone.UP);
		// a phone pause and resume (MicroEmulator's startApp) returns to this menu and entry
		GloftPSID.instance.pauseApp();
		GloftPSID.instance.startApp();
		Phone.frames(5);
		assertEquals(32, GameCanvas.mode);
		assertEquals(GameCanvas.menuState[1] - 1, GameCanvas.menuState[0]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 17 && GameCanvas.elapsedTime < 500));

		int[] notes = GameCanvas.notes.clone();
		int stat25 = GameCanvas.actors[0].stats[25];
		int hits = 0;
		for (int n = 0; n < notes.length; n += 3) {
			int gauge = gauge();
			if (n == 3) {
				// the second note is let go by: a miss takes 8 off the gauge
				int next = notes[n + 3];
				Phone.until(400, () -> GameCanvas.elapsedTime >= next - 200);
				assertEquals(gauge - 8, gauge());
				continue;
			}
			int start = notes[n];
			Phone.until(400, () -> GameCanvas.elapsedTime >= start - 40);
			Phone.press(LANE_KEYS[notes[n + 1]]);
			// a hit in time adds 4 to 9 (a slow frame may make one late)
			if (gauge() >= gauge + 4) {
				hits++;
			}
		}
		assertTrue(String.valueOf(hits), hits >= 7);
		// with the gauge at or over its start, a pass: stat 25 rises by 10, the result scene (7),
		// and script 17 moves the quest on (resetState: step 6)
		assertTrue(Phone.until(400, () -> GameCanvas.mode != 17));
		assertEquals(7, GameCanvas.mode);
		assertEquals(stat25 + 10, GameCanvas.actors[0].stats[25]);
		assertEquals(6, Archive.progress[3]);
		assertEquals(-1, GameCanvas.miniGameId);
	}

	/** The gauge needle's pixel x, 160 at the start. */
	private static int gauge() {
		return GameCanvas.levelAnims[1].x >> 8;
	}
}
