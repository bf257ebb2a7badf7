import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void theMenuListsItsEntriesAndOpensOptions() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(10, () -> GameCanvas.state == 6));
		Phone.frames(2);
		// no save and no extras: New game, More games (the jad has the link), Options, Help, About, Exit
		int[] shown = new int[6];
		System.arraycopy(GameCanvas.menuItems, 0, shown, 0, 6);
		assertArrayEquals(new int[] {3, 6, 8, 10, 11, 12}, shown);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(20, GameCanvas.state);
	}
}
