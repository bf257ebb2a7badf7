import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
	static void p(String s) { System.out.println("XX " + s + " state=" + GameCanvas.state + " mode=" + GameCanvas.mode + " next=" + GameCanvas.nextMode + " sub=" + GameCanvas.subState + " m0=" + GameCanvas.menuState[0] + " m1=" + GameCanvas.menuState[1]); }
	@Test
	public void explore() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		p("roam");
		Phone.press(Phone.SOFT_LEFT);
		p("pause");
		for (int i = 0; i < 4; i++) { Phone.press(Phone.DOWN); p("down"); }
		Phone.press(Phone.FIRE);
		p("fire");
		Phone.frames(5);
		p("after");
	}
}
