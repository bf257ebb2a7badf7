/*
 * Plays a new game to a save and writes 2 into that save's byte 5353 through the record store. It
 * then leaves for the main menu without saving, opens Extras, and checks that the first entry
 * stays greyed while the second starts a demo at place 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExtrasTest {
	@Test
	public void unlockedEntriesStartTheDemo() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Save
		Phone.press(Phone.FIRE); // yes
		// unlock rewrites the saved record, so the save has to exist before it runs.
		assertTrue(Phone.until(100, () -> Phone.record("0") != null));
		unlock(2); // save byte 5353: bit 1 the first entry, bit 2 the second (the duet)
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // To title
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // yes
		Phone.press(Phone.DOWN);
		// Declining leaves the record as unlock wrote it.
		Phone.press(Phone.FIRE); // no saving
		assertTrue(Phone.until(300, () -> GameCanvas.state == 6));

		openExtras();
		Phone.press(Phone.FIRE); // the first entry is greyed and does nothing
		assertEquals(117, GameCanvas.menuIcons[0]);
		assertEquals(21, GameCanvas.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(100, () -> GameCanvas.state == 8 && GameCanvas.mode == 0));
		assertTrue(Archive.demoMode);
		assertEquals(3, GameCanvas.currentPlace); // the second demo's location
	}

	private static void openExtras() {
		Phone.frames(2);
		// At most eight presses, stopping once the item under the cursor is 9; the asserts after
		// fire then show whether Extras opened.
		for (int i = 0; i < 8 && GameCanvas.menuItems[GameCanvas.menuState[0]] != 9; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(21, GameCanvas.state);
		assertEquals(32, GameCanvas.menuItems[0]);
		assertEquals(33, GameCanvas.menuItems[1]);
	}

	/** Sets byte 5353 of the saved game. */
	private static void unlock(int bits) throws Exception {
		for (String name : RecordStore.listRecordStores()) {
			// Each store whose name ends in "0" gets the byte in its first enumerated record, so
			// that record must be longer than 5353 bytes.
			if (name.endsWith("0")) {
				RecordStore store = RecordStore.openRecordStore(name, false);
				int id = store.enumerateRecords(null, null, false).nextRecordId();
				byte[] save = store.getRecord(id);
				save[5353] = (byte) bits;
				store.setRecord(id, save, 0, save.length);
				store.closeRecordStore();
			}
		}
	}
}
