import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	static void p(String s) { System.out.println("XX " + s + " state=" + GameCanvas.state + " mode=" + GameCanvas.mode + " next=" + GameCanvas.nextMode + " sub=" + GameCanvas.subState + " m0=" + GameCanvas.menuState[0] + " sel=" + GameCanvas.selectedOption + " text=" + Unit.dialogText + " frames=" + GameCanvas.frameCount); }
	@Test
	public void explore() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 5; i++) { Phone.press(Phone.DOWN); }
		p("at exit");
		Phone.press(Phone.FIRE);
		p("fire");
		Phone.press(Phone.DOWN);
		p("down");
		Phone.press(Phone.FIRE);
		p("fire2");
		Phone.press(Phone.FIRE);
		p("fire3");
		Thread.sleep(1000);
		p("later");
		System.out.println("XX store " + Phone.record("0"));
	}
}
