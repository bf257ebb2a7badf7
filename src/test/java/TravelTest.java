import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Travel (state 15): the region map from the pause menu, its places, the clock and the wipe. */
public class TravelTest {
	@Test
	public void travelToAPlaceOfAnotherRegion() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		assertEquals(4, GameCanvas.currentPlace); // place 4 lies in region 2

		// locked while progress 31 is set: the pause menu's Map shows 597 and play goes on
		Archive.progress[31] = 1;
		Phone.openMap();
		assertEquals(8, GameCanvas.state);
		assertTrue(Unit.messageQueue.contains(GloftPSID.getText(597)));
		Phone.press(Phone.FIRE);
		Phone.until(20, () -> GameCanvas.mode == 0);
		Archive.progress[31] = 0;

		Phone.openMap();
		assertEquals(15, GameCanvas.state);
		Phone.press(Phone.LEFT); // region 2 -> 5
		Phone.press(Phone.UP); // region 5 -> 3: places 6 and 12
		assertEquals(3, GameCanvas.subState);
		assertTrue(GameCanvas.backImage != null); // the map frame's markers draw the map image
		Phone.until(5, () -> GameCanvas.hudSprites[2].x >> 8 == 160 + 45); // a frame painting as the key ends may draw the last region's
		assertEquals(160 + 45, GameCanvas.hudSprites[2].x >> 8); // and the cursor on region 3's marker
		Phone.press(Phone.FIRE);
		assertEquals(31, GameCanvas.mode);

		// a closed place (12) shows 561 and stays on the map
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Unit.messageQueue.contains(GloftPSID.getText(561)));
		Phone.press(Phone.FIRE);
		assertEquals(15, GameCanvas.state);

		// place 6: travel time region 2 -> 3 (10 minutes) is added to the clock, then the wipe
		Phone.press(Phone.FIRE);
		long before = Archive.gameTime;
		int distance = GameCanvas.playerStats[5];
		Phone.press(Phone.FIRE);
		assertEquals(8, GameCanvas.state);
		assertEquals(before + 10 * 1000L, Archive.gameTime);
		assertEquals(distance + 2, GameCanvas.playerStats[5]);
		assertEquals(6, GameCanvas.currentPlace);
		StringBuilder modes = new StringBuilder();
		StringBuilder covered = new StringBuilder(); // black fills from the left edge while the wipe opens
		GameCanvas canvas = Phone.start();
		Phone.until(200, () -> {
			if (modes.length() == 0 || !modes.toString().endsWith(" " + GameCanvas.mode)) {
				modes.append(' ').append(GameCanvas.mode);
			}
			if (GameCanvas.mode == 21 && GameCanvas.transitionTime > 0) {
				canvas.paint(new Phone.Frame() {
					public void fillRect(int x, int y, int w, int h) {
						if (getColor() == 0 && x == 0 && y == 0 && h == 240 && w > 0 && w < 320) {
							covered.append(w).append(' ');
						}
						super.fillRect(x, y, w, h);
					}
				});
			}
			return GameCanvas.mode == 0;
		});
		assertTrue(modes.toString(), modes.toString().endsWith(" 20 22 21 0") || modes.toString().endsWith(" 22 21 0"));
		assertEquals("", covered.toString()); // the wipe uncovers the place from the left
		assertEquals(6, Archive.playerLocation);
	}
}
