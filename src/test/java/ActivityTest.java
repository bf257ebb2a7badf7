/*
 * Plays activities in free roam against one shared game that is started once and reused by every
 * test. A talk goes down a three-entry menu into a five-entry submenu, and its event changes fame,
 * friendship and the clock. A place action charges money and game time, then refuses a repeat or a
 * player short of money. Sleep moves the clock to 09:00 and shows the gauge message it queued.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a_, b_ and c_ run in sequence, because each test assumes the one before it left
 * the shared game in free roam, mode 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityTest {
	/**
	 * This is set before the game starts, so a failed start is not retried by later tests.
	 */
	private static boolean started;

	@Test
	public void a_aTalkGoesDownTheMenuTreeToItsResult() throws Exception {
		toFreeRoam();
		int[] stats = GameCanvas.actors[0].stats;
		int fame = stats[26];
		Phone.walkTo(340, 110); // the character
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(20, () -> GameCanvas.mode == 4));
		// cursorCol serves as the entry count here, so only the three live menu entries are
		// compared.
		assertArrayEquals(new int[] {753, 754, 755}, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.cursorCol));
		Phone.press(Phone.RIGHT); // the third entry opens a submenu of five: a list
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 14 && GameCanvas.menuDepth == 1));
		assertArrayEquals(new int[] {756, 757, 761, 762, 763}, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.cursorCol));
		Phone.press(Phone.UP);
		// Five entries: UP from index 0 wraps to the last one, index 4.
		assertEquals(4, GameCanvas.selection); // up from the top wraps to the end
		Unit partner = GameCanvas.actors[Archive.currentCharacter];
		int friendship = partner.stats[34];
		long time = Archive.gameTime; // the clock stands while menus and events run
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(300, () -> GameCanvas.mode == 7));
		assertTrue(Phone.until(300, () -> GameCanvas.mode == 15));
		assertEquals(GloftPSID.getText(820), Unit.messageQueue.elementAt(0));
		assertEquals(fame + 5, stats[26]);
		assertEquals(friendship + 1, partner.stats[34]);
		// gameTime counts 1000 per game minute, so 5 minutes is 5000 and 30 minutes is 30000.
		assertEquals(time + 5000L, Archive.gameTime); // the event's 5 minutes
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
	}

	@Test
	public void b_aPlaceActionPaysTakesItsTimeThenCoolsDownAndWantsMoney() throws Exception {
		toFreeRoam();
		int[] stats = GameCanvas.actors[0].stats;
		int money = stats[27];
		Phone.walkTo(130, 110); // the place
		long time = eat();
		assertTrue(Phone.until(100, () -> GameCanvas.mode == 7));
		assertEquals(money - 10, stats[27]);
		assertEquals(time + 30000L, Archive.gameTime); // 30 minutes
		assertTrue(Phone.until(100, () -> GameCanvas.mode == 0));
		eat(); // again at once
		// The action is refused with text 489 when repeated at once, and the money stays at money
		// - 10 from the first payment.
		assertRefused(489, money - 10);
		// With 5, below the 10 the meal costs, the refusal text is 398 and the money is unchanged.
		stats[27] = 5;
		eat();
		assertRefused(398, 5);
	}

	@Test
	public void c_sleepWakesAt9AndTheGaugeMessageItQueuedShowsInPlay() throws Exception {
		toFreeRoam();
		GameCanvas.boostGauge = 2; // running down, as 90 game minutes after scene 112 leave it
		Phone.walkTo(130, 110); // the place
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT); // the third action, sleep
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.mode == 5));
		assertTrue(Phone.until(600, () -> GameCanvas.mode != 5));
		// gameTime / 1000 gives minutes and * 60 turns them into seconds for formatTime, so 9
		// hours is 540000 and prints as 09:00.
		assertEquals("09:00", Archive.formatTime(Archive.gameTime / 1000L * 60L, true));
		assertEquals(0, GameCanvas.boostGauge);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 15));
		assertEquals(Unit.wrapText(GloftPSID.getText(490), 278), GameCanvas.messageTexts[GameCanvas.messageHead]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
	}

	/** Chooses the place's second action, eating; returns the clock as it stood in the menu. */
	private static long eat() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		// The clock is read after the cursor moves but before FIRE, so any time the action adds is
		// measured from the menu.
		long time = Archive.gameTime;
		Phone.press(Phone.FIRE);
		return time;
	}

	private static void assertRefused(int text, int money) {
		assertTrue(Phone.until(100, () -> GameCanvas.mode == 15));
		assertEquals(GloftPSID.getText(text), Unit.messageQueue.elementAt(0));
		assertEquals(money, GameCanvas.actors[0].stats[27]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(50, () -> GameCanvas.mode == 0));
	}

	private static void toFreeRoam() throws Exception {
		if (!started) {
			started = true;
			Phone.toSoundQuestion();
			Phone.toFreeRoam();
		}
	}
}
