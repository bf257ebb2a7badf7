import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {
	@Test
	public void musicAndEffectsAreQueuedOnlyWithSoundOn() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // sound on: the title's music
		assertEquals(34, Archive.currentMusic);
		assertEquals(21, queued()); // music plays from sound slot 21
		Phone.toNameEntry();
		assertEquals(21, Archive.currentMusic); // character creation's music
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0));
		Phone.press(Phone.SOFT_RIGHT); // the book opens with effect 2
		assertEquals(2, queued());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Options, with effect 3
		assertEquals(3, queued());
		Phone.press(Phone.FIRE); // sound off
		assertFalse(GloftPSID.soundEnabled);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // back to the pause menu
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // back to play
		assertEquals(0, GameCanvas.mode);
		Phone.press(Phone.SOFT_RIGHT); // the book, silent
		assertEquals(16, GameCanvas.state);
		assertEquals(3, queued());
	}

	/** The sound slot of the last request on channel 0, where the game plays everything. */
	private static int queued() throws Exception {
		Field sounds = GloftPSID.class.getDeclaredField("channelSounds");
		sounds.setAccessible(true);
		return ((int[]) sounds.get(null))[0];
	}
}
