import java.awt.Graphics2D;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet GloftPSID under MicroEmulator in this JVM and class loader (headless, RMS in
 * memory, a 320x240 screen, the jad's properties from src/test/resources/game.jad) and plays it
 * by keys. Surefire gives each test class a fresh JVM, so each class starts a fresh phone.
 */
final class Phone {
	// MicroEmulator's key codes: arrows, fire (Enter) and the soft keys (F1, F2); digits are '0'..'9'
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static DisplayAccess display;

	/** Starts the MIDlet once and waits until its canvas is the current screen. */
	static GameCanvas start() throws Exception {
		if (display == null) {
			String jad = new File(Phone.class.getResource("/game.jad").toURI()).getPath();
			Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system",
					"--propertiesjad", jad, "GloftPSID"});
			for (int i = 0; i < 1000 && GloftPSID.instance == null; i++) {
				sleep();
			}
			display = MIDletBridge.getMIDletAccess(GloftPSID.instance).getDisplayAccess();
		}
		check(until(100, () -> display.getCurrent() instanceof GameCanvas), "the MIDlet shows no GameCanvas");
		return (GameCanvas) display.getCurrent();
	}

	/**
	 * Presses a key as a player does: once the game takes keys (it drops them for a few frames
	 * after leaving free roam), down for two frames, then up and three frames, by when the game
	 * has acted on the release (it reads keys a frame after they change).
	 */
	static void press(int keyCode) {
		hold(keyCode, 2);
	}

	/** Holds a key down for n frames, then lets it go as press does. */
	static void hold(int keyCode, int n) {
		until(20, () -> GameCanvas.keyLockFrames == 0 || GameCanvas.mode == 0);
		display.keyPressed(keyCode);
		frames(n);
		display.keyReleased(keyCode);
		frames(3);
	}

	/** Holds a key down until check holds (at most 20 frames) and lets it go, with no frames after. */
	static void holdUntil(int keyCode, BooleanSupplier check) {
		until(20, () -> GameCanvas.keyLockFrames == 0 || GameCanvas.mode == 0);
		display.keyPressed(keyCode);
		frames(1);
		until(20, check);
		display.keyReleased(keyCode);
	}

	/** Starts with the phone's language English, so the boot ends on the sound question. */
	static void toSoundQuestion() throws Exception {
		System.setProperty("microedition.locale", "en");
		start();
		check(until(600, () -> GameCanvas.state == 3), "no sound question");
	}

	/** From the sound question on with the default name: free roam. */
	static void toFreeRoam() {
		toNameEntry();
		press(SOFT_LEFT);
		press(FIRE);
		check(until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0), "no free roam");
	}

	/**
	 * From the sound question: no sound, the title, New game, the loading screen, each look as it
	 * comes, yes to 560: name entry with the default name.
	 */
	static void toNameEntry() {
		press(FIRE);
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 100 && GameCanvas.state != 18; i++) {
			press(FIRE); // the loading screen waits for a key
		}
		for (int row = 0; row < 7; row++) {
			press(FIRE);
		}
	}

	/**
	 * From free roam at place 4: the map (pause menu entry 507) to place 1 (regions 2, 5, 4, 0),
	 * a walk to character 1 and its menu's third entry.
	 */
	static void talkAtPlace1() {
		openMap();
		press(LEFT);
		press(LEFT);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		until(100, () -> GameCanvas.mode == 0);
		check(GameCanvas.currentPlace == 1, "not at place 1");
		hold(RIGHT, 28);
		hold(DOWN, 24);
		check(Archive.currentCharacter == 1, "not at character 1");
		press(FIRE);
		until(20, () -> GameCanvas.mode == 4);
		thirdEntry();
	}

	/** Left soft opens the pause menu; its first entry (507) is the map, which takes keys after its fade. */
	static void openMap() {
		press(SOFT_LEFT);
		press(FIRE);
		until(40, () -> GameCanvas.state == 15 && GameCanvas.scratchValues[1] == 1 || !Unit.messageQueue.isEmpty());
	}

	/** In a character's menu: its third entry (right), the first of that branch, and the action's closing message. */
	static void thirdEntry() {
		press(RIGHT);
		press(FIRE);
		until(50, () -> GameCanvas.menuDepth == 1 && GameCanvas.frameCounter > 3);
		press(FIRE);
		until(300, () -> GameCanvas.mode == 15);
		press(FIRE);
	}

	/**
	 * From free roam: the talk at place 1 with its scene 20 and the song let go by, the map to
	 * place 0 (leaving a place moves the quest on to step 5), a walk to character 13 (level 14)
	 * and its menu.
	 */
	static void toCharacter13() {
		talkAtPlace1();
		until(20, () -> GameCanvas.mode == 16);
		press(FIRE);
		press(FIRE);
		until(40, () -> GameCanvas.mode == 17);
		until(600, () -> GameCanvas.mode == 0);
		openMap();
		press(FIRE); // region 0
		press(FIRE); // place 0
		until(100, () -> GameCanvas.mode == 0);
		check(GameCanvas.questStep == 5, "not at step 5");
		walkTo(200, 84);
		hold(UP, 1);
		check(Archive.currentCharacter == 14, "not at character 13");
		press(FIRE);
		until(20, () -> GameCanvas.mode == 4);
	}

	/** Walks the player by the arrow keys to a map pixel. */
	static void walkTo(int x, int y) {
		int[] p = new int[2];
		int[] at = GameCanvas.actors[0].position;
		for (int i = 0; i < 80; i++) {
			Archive.worldToScreen(at[0], at[1], p);
			if (Math.abs(p[0] - x) > 4) {
				hold(p[0] < x ? RIGHT : LEFT, 1);
			} else if (Math.abs(p[1] - y) > 3) {
				hold(p[1] < y ? DOWN : UP, 1);
			} else {
				return;
			}
		}
	}

	/**
	 * An off-screen 320x240 Graphics for one canvas.paint: a test overrides its drawing calls to
	 * read what a frame draws.
	 */
	static class Frame extends J2SEDisplayGraphics {
		private static final J2SEMutableImage SCREEN = new J2SEMutableImage(320, 240);

		Frame() {
			super(clipped(), SCREEN);
		}

		private static Graphics2D clipped() {
			Graphics2D g = (Graphics2D) SCREEN.getImage().getGraphics();
			g.setClip(0, 0, 320, 240);
			return g;
		}
	}

	/** Waits until the canvas has painted n more frames. */
	static void frames(int n) {
		long last = GameCanvas.frameCount;
		long deadline = System.currentTimeMillis() + 30000;
		while (n > 0) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the canvas stopped painting");
			}
			sleep();
			long now = GameCanvas.frameCount;
			// a reset of the counter counts as one frame
			n -= now < last ? 1 : (int) (now - last);
			last = now;
		}
	}

	/** Waits up to maxFrames frames until the check holds; returns whether it holds. */
	static boolean until(int maxFrames, BooleanSupplier check) {
		for (int i = 0; i < maxFrames && !check.getAsBoolean(); i++) {
			frames(1);
		}
		return check.getAsBoolean();
	}

	/** The first record of the record store whose name ends with suffix, or null. */
	static byte[] record(String suffix) {
		try {
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].endsWith(suffix)) {
					RecordStore store = RecordStore.openRecordStore(names[i], false);
					try {
						RecordEnumeration records = store.enumerateRecords(null, null, false);
						return records.hasNextElement() ? store.getRecord(records.nextRecordId()) : null;
					} finally {
						store.closeRecordStore();
					}
				}
			}
			return null;
		} catch (RecordStoreException e) {
			throw new AssertionError(e);
		}
	}

	private static void check(boolean ok, String failure) {
		if (!ok) {
			throw new AssertionError(failure);
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
