import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoostTest {
	@Test
	public void jWithAnEmptyGaugeDoublesGainsForAbout30Seconds() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.press('j');
		assertFalse(GameCanvas.boostActive); // a new game has no gauge yet
		// at place 0, character 13's second entry runs scene 112; its end there fills the gauge
		Phone.toCharacter13();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(300, () -> GameCanvas.mode == 15));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 16));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.mode == 0));
		assertEquals(11, GameCanvas.boostGauge);
		Phone.press('j');
		assertFalse(GameCanvas.boostActive); // not while it recharges
		// the place's first action takes 120 minutes: a recharge step per 10 game minutes
		Phone.walkTo(130, 110);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(400, () -> GameCanvas.boostGauge == 0 && GameCanvas.mode == 15));
		assertEquals(Unit.wrapText(GloftPSID.getText(490), 278), GameCanvas.messageTexts[GameCanvas.messageHead]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
		Phone.press('j');
		long start = System.currentTimeMillis();
		assertTrue(GameCanvas.boostActive);
		// its effect anim (76) hangs on the player and runs as free roam draws the player
		Phone.press(Phone.FIRE); // the result scene
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
		AnimNode effect = GameCanvas.extraAnims[0];
		assertEquals(76, effect.sequence);
		int step = effect.frame * 8 + effect.tick;
		Phone.frames(2);
		assertNotEquals(step, effect.frame * 8 + effect.tick);
		assertEquals(8, GameCanvas.applyBoost(4));
		assertTrue(Phone.until(1000, () -> !GameCanvas.boostActive));
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took > 27000L && took < 36000L);
		assertEquals(4, GameCanvas.applyBoost(4));
		assertEquals(11, GameCanvas.boostGauge); // full, recharging from here
	}
}
