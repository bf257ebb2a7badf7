import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	@Test
	public void aSavedGameIsContinued() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();

		GameCanvas.bannerTextId = 1100; // the goal as scene 20 leaves it
		GameCanvas.bestScores[0] = 90; // as a duet with partner 0 leaves it
		Phone.press(Phone.SOFT_LEFT); // pause menu
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Save
		Phone.press(Phone.FIRE); // yes
		assertTrue(Phone.until(100, () -> Phone.record("0") != null));
		byte[] save = Phone.record("0");
		assertEquals(5453, save.length);
		assertEquals("KEVIN", new String(save, 1244, 5, "ISO-8859-1"));

		Archive.gameTime = 672000L; // 11:12
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // To title
		Phone.press(Phone.UP); // the question starts on no
		Phone.press(Phone.FIRE); // to the title: yes
		Phone.press(Phone.FIRE); // save: yes
		assertTrue(Phone.until(300, () -> GameCanvas.state == 6));
		Phone.frames(2);
		GameCanvas.playerName = null;
		GameCanvas.bestScores[0] = 0;
		Archive.demoMode = true; // as an Extras demo leaves it
		GameCanvas.pageEntries = null; // as a relaunch leaves them
		GameCanvas.playStartTime = 0L;
		long played = GameCanvas.readLong(Phone.record("0"), 5384);
		Phone.press(Phone.FIRE); // Continue, the entry under the cursor
		assertTrue(Phone.until(300, () -> GameCanvas.state == 8));
		assertEquals("KEVIN", GameCanvas.playerName);
		assertEquals("11:12", Archive.formatTime(Archive.gameTime / 1000L * 60L, true));
		assertEquals(90, GameCanvas.bestScores[0]); // not the play time's last byte
		long playTime = System.currentTimeMillis() - GameCanvas.playStartTime;
		assertTrue("play time " + playTime, playTime >= played && playTime < played + 60000L);
		assertFalse(Archive.demoMode);
		assertEquals(GloftPSID.getText(1100).replace("_", ""), Unit.goalText); // the book's goal page
	}
}
