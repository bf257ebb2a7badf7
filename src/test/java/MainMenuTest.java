import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void theMenuListsItsEntriesAndOpensOptions() throws Exception {
		Phone.toSoundQuestion();
		GameCanvas canvas = Phone.start();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(10, () -> GameCanvas.state == 6));
		Phone.frames(2);
		// no save and no extras: New game, More games (the jad has the link), Options, Help, About, Exit
		int[] shown = new int[6];
		System.arraycopy(GameCanvas.menuItems, 0, shown, 0, 6);
		assertArrayEquals(new int[] {3, 6, 8, 10, 11, 12}, shown);

		// the header (wider than the entries) ends inside its bar
		String header = GloftPSID.getText(GameCanvas.menuState[3]);
		int[] barRight = {0}, headerRight = {0};
		canvas.paint(new Phone.Frame() {
			public void fillRect(int x, int y, int w, int h) {
				if (getColor() == 0x2043a5) {
					barRight[0] = x + w;
				}
				super.fillRect(x, y, w, h);
			}

			public void drawString(String s, int x, int y, int anchor) {
				if (s.equals(header)) {
					headerRight[0] = x + getFont().stringWidth(s);
				}
				super.drawString(s, x, y, anchor);
			}
		});
		assertTrue(headerRight[0] + " > " + barRight[0], headerRight[0] > 0 && headerRight[0] <= barRight[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(20, GameCanvas.state);
	}
}
