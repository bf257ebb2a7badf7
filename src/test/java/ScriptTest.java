import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scripted scenes (mode 16): the tutorial scene 20 of a new game's step 0, from /2 e0. */
public class ScriptTest {
	@Test
	public void aCharacterActionAtPlace1RunsTheTutorialScene() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.talkAtPlace1();
		// the action raised step 0's event 16, whose event script starts scene 20
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 16));
		assertEquals(20, GameCanvas.currentScriptId);
		assertTrue(Phone.until(10, () -> message(1227).equals(GameCanvas.messageText)));
		// op 102 with flag 1 holds the track while its box shows
		Phone.frames(40);
		assertEquals(16, GameCanvas.mode);
		assertEquals(message(1227), GameCanvas.messageText);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> message(1228).equals(GameCanvas.messageText)));
		assertEquals(GloftPSID.getText(1100).replace("_", ""), Unit.goalText); // the next goal, for the book
		Phone.press(Phone.FIRE);
		// the last batch done, the scene ends and play goes on (here with the song game it leads to)
		assertTrue(Phone.until(20, () -> GameCanvas.mode != 16));
		assertFalse(GameCanvas.scriptRunning);
		assertEquals(-1, GameCanvas.currentScriptId);
	}

	private static String message(int textId) {
		return Unit.wrapText(GloftPSID.getText(textId), 225);
	}
}
