import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoostTest {
	@Test
	public void jWithAnEmptyGaugeDoublesGainsForAbout30Seconds() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.press('j');
		assertFalse(GameCanvas.sessionActive); // a new game has no gauge yet
		GameCanvas.lastLevel = 1; // one recharge step short of empty, as after a boost
		Phone.press('j');
		assertFalse(GameCanvas.sessionActive);
		assertTrue(Phone.until(400, () -> GameCanvas.lastLevel == 0)); // a step per 10 game minutes
		assertEquals(Unit.wrapText(GloftPSID.getText(490), 278), GameCanvas.menuLabels[GameCanvas.messageHead]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
		Phone.press('j');
		long start = System.currentTimeMillis();
		assertTrue(GameCanvas.sessionActive);
		assertEquals(8, GameCanvas.scaleCoord(4));
		assertTrue(Phone.until(1000, () -> !GameCanvas.sessionActive));
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took > 27000L && took < 36000L);
		assertEquals(4, GameCanvas.scaleCoord(4));
		assertEquals(11, GameCanvas.lastLevel); // full, recharging from here
	}
}
