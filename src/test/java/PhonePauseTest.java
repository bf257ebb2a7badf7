import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The phone pauses the MIDlet (pauseApp, which hides the canvas) and resumes it (startApp).
public class PhonePauseTest {
	@Test
	public void aPauseFreezesTheGameAndShowingItAgainResumes() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		GloftPSID.instance.pauseApp();
		assertTrue(GameCanvas.hidden);
		Thread.sleep(300); // a frame under way ends
		long frame = GameCanvas.frameCount;
		Thread.sleep(500);
		assertEquals(frame, GameCanvas.frameCount);
		GloftPSID.instance.startApp();
		Phone.frames(3);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.menuState[0]);
	}
}
