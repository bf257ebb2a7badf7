import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BookTest {
	@Test
	public void tabsTurnAndAFriendIsRemovedOnlyOnYes() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Unit.goalText = GloftPSID.getText(1100); // the goal that scene 20 gives
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(16, GameCanvas.state);
		assertEquals(26, GameCanvas.mode); // goal
		int shown = Sprite.textWidth; // the page's last text: its markers draw the goal text last
		GameCanvas.textFont.measure(Unit.wrapText(Unit.goalText, 150));
		assertEquals(Sprite.textWidth, shown);
		Phone.press(Phone.RIGHT);
		assertEquals(27, GameCanvas.mode); // profile and items
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(26, GameCanvas.mode); // wraps
		Unit.friendList[0] = 5; // two friends met in play
		Unit.friendList[1] = 6;
		Phone.press(Phone.LEFT);
		assertEquals(28, GameCanvas.mode); // friends
		for (int answer = 0; answer < 2; answer++) {
			Phone.press(Phone.DOWN); // the second friend
			Phone.press(Phone.FIRE); // the friend's menu: meet, remove, back
			assertEquals(604, GameCanvas.menuItems[GameCanvas.menuState[1] - 2]);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(78, GameCanvas.mode);
			if (answer == 1) {
				Phone.press(Phone.UP); // yes; no is the default
			}
			Phone.press(Phone.FIRE);
			assertEquals(28, GameCanvas.mode);
			assertEquals(answer == 0 ? 6 : 0, Unit.friendList[1]);
		}
		assertEquals(5, Unit.friendList[0]);
		Phone.press('0');
		assertEquals(8, GameCanvas.state);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, GameCanvas.state);
	}
}
