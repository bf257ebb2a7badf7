import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The phone pauses the MIDlet (pauseApp, which hides the canvas) and shows the canvas again
// (showNotify). MicroEmulator's startApp path is not used here: its setCurrent of the canvas that
// is already current queues a hideNotify that runs after the MIDlet's showNotify.
public class PhonePauseTest {
	@Test
	public void aPauseFreezesTheGameAndShowingItAgainResumes() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		GloftPSID.instance.pauseApp();
		assertTrue(GameCanvas.hidden);
		Thread.sleep(300); // a frame under way ends
		long frame = GameCanvas.frameCount;
		Thread.sleep(500);
		assertEquals(frame, GameCanvas.frameCount);
		canvas.showNotify();
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.menuState[0]);
	}
}
