import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Duet game (mode 18): event script op 13/1 with the character talked to as partner. At place 0
 * in step 5, character 13's menu's third entry runs it (/2 e2 row 6).
 */
public class DuetTest {
	private static final int[] LANE_KEYS = {Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.UP};

	@Test
	public void thePlayerRepeatsThePartnersStepsAndTheBestIsKept() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.toCharacter13();
		Phone.thirdEntry();
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 18));
		assertEquals(16, GameCanvas.miniGameId);
		assertEquals(14, Archive.currentCharacter);
		int partner = GameCanvas.actors[14].stats[41];
		int stat24 = GameCanvas.actors[0].stats[24];

		int rounds = 0;
		boolean missed = false;
		int hits = 0;
		int judged = -1;
		while (GameCanvas.mode == 18 && GameCanvas.resultProgress < 200) {
			if (GameCanvas.dialogPending) {
				Phone.press(Phone.FIRE); // "Repeat my steps!" / "Your turn!"
				continue;
			}
			int step = GameCanvas.currentNoteIndex;
			if (!GameCanvas.partnerTurn && step < GameCanvas.steps.length && step != judged
					&& GameCanvas.elapsedTime >= GameCanvas.steps[step] - 300) {
				judged = step;
				if (step == 0) {
					rounds++;
				}
				if (rounds == 1 && step == 0) {
					// the first step of the first turn is let go by: no points
					int score = GameCanvas.currentScore;
					Phone.until(40, () -> GameCanvas.currentNoteIndex > 0);
					assertEquals(score, GameCanvas.currentScore);
					missed = true;
					continue;
				}
				int score = GameCanvas.currentScore;
				// held to the step's end, and no frames after, which would make the next step late:
				// its points come as it ends
				Phone.holdUntil(LANE_KEYS[GameCanvas.steps[step + 1]], () -> GameCanvas.elapsedTime >= GameCanvas.steps[step + 2]);
				Phone.until(20, () -> GameCanvas.currentNoteIndex != step);
				// a step in time: 100 points, or 92 a little off (a slow frame may make one late)
				if (GameCanvas.currentScore - score >= 92) {
					hits++;
				}
				continue;
			}
			Phone.frames(1);
		}
		assertTrue(missed);
		assertEquals(4, rounds);
		assertTrue(String.valueOf(hits), hits >= 28);
		// at most 31 of 32 steps: a percentage under 100, kept as the partner's best, and a reward
		// (stat 24 + 10, scene 7)
		assertTrue(Phone.until(400, () -> GameCanvas.mode == 7));
		int best = GameCanvas.bestScores[partner];
		assertTrue(String.valueOf(best), best >= 80 && best < 100);
		assertEquals(stat24 + 10, GameCanvas.actors[0].stats[24]);
		assertEquals(-1, GameCanvas.miniGameId);
		// no scene runs, so the result scene leaves for the talk's end, not mode 16
		assertTrue(Phone.until(100, () -> GameCanvas.mode != 7));
		assertTrue(GameCanvas.mode != 16);
		assertTrue(GameCanvas.secondExtraUnlocked); // a duet played opens Extras' second entry
	}
}
