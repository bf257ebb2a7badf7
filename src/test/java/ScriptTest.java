import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
	static void dump(String what) {
		int[] p = new int[2], q = new int[2];
		Archive.worldToScreen(GameCanvas.levels[0].position[0], GameCanvas.levels[0].position[1], p);
		if (GameCanvas.levels[1] != null) Archive.worldToScreen(GameCanvas.levels[1].position[0], GameCanvas.levels[1].position[1], q);
		System.out.println(what + ": state=" + GameCanvas.state + " mode=" + GameCanvas.mode + " next=" + GameCanvas.nextMode
				+ " item=" + GameCanvas.currentItem + " inCh=" + GameCanvas.inChallenge + " sid=" + GameCanvas.currentScriptId
				+ " exit=" + GameCanvas.exitCode + " flags=" + GameCanvas.conditionFlags + " me=" + p[0] + "," + p[1] + " u1=" + q[0] + "," + q[1]
				+ " vis=" + (GameCanvas.levels[1] != null && GameCanvas.levels[1].visible) + " cc=" + Archive.currentCharacter + " depth=" + GameCanvas.menuDepth + " path=" + GameCanvas.menuPath[0] + "," + GameCanvas.menuPath[1] + " ms=" + GameCanvas.menuState[0] + "/" + GameCanvas.menuState[1] + " q=" + Unit.messageQueue);
	}

	@Test
	public void explore() throws Exception {
		Phone.toSoundQuestion();
		Phone.toFreeRoam();
		dump("roam");
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE);
		Phone.until(40, () -> GameCanvas.state == 15 && GameCanvas.itemCosts[1] == 1);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until(100, () -> GameCanvas.mode == 0);
		dump("at1");
		Phone.hold(Phone.RIGHT, 28); dump("R");
		Phone.hold(Phone.DOWN, 24); dump("D");
		Phone.press(Phone.FIRE); dump("talk");
		for (int i = 0; i < 10; i++) { Phone.frames(2); dump("t" + i); }
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); dump("sub");
		for (int i = 0; i < 5; i++) { Phone.frames(2); dump("s" + i); }
		Phone.press(Phone.FIRE); dump("act");
		for (int i = 0; i < 100; i++) { Phone.frames(2); dump("a" + i); }
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 60; i++) { Phone.frames(2); dump("b" + i); }
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 60; i++) { Phone.frames(2); dump("c" + i); }
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 60; i++) { Phone.frames(2); dump("d" + i); }
	}
}
