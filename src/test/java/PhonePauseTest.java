import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PhonePauseTest {
	@Test
	public void aPauseByThePhoneFreezesTheGameUntilItResumes() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // main menu
		MIDletAccess phone = MIDletBridge.getMIDletAccess(GloftPSID.instance);
		phone.pauseApp();
		Phone.frames(1); // a frame under way ends
		long frame = GameCanvas.frameCount;
		Thread.sleep(500);
		assertEquals(frame, GameCanvas.frameCount);
		phone.startApp();
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.menuState[0]);
	}
}
