/*
 * Two fires reach the main menu and its fourth entry opens help in state 23. Each fire turns a
 * page (subState 1 to 4), and the fifth returns to menu state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpShowsFivePagesThenTheMenu() throws Exception {
		Phone.toSoundQuestion();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // Help
		for (int page = 1; page < 5; page++) {
			Phone.press(Phone.FIRE);
			assertEquals(23, GameCanvas.state);
			assertEquals(page, GameCanvas.subState);
		}
		Phone.press(Phone.FIRE);
		assertEquals(6, GameCanvas.state);
	}
}
