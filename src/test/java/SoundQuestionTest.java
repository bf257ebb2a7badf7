/*
 * Answers the sound question with down, up, then fire, and checks that sound is enabled and state
 * becomes 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {
	@Test
	public void yesTurnsSoundOnAndShowsTheTitle() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(GloftPSID.soundEnabled);
		assertEquals(5, GameCanvas.state);
	}
}
