/*
 * Boots with the device locale set to French and checks that it reaches the sound question (state
 * 3), loads text pack "/6", stores byte 4 under "_Lang" and shows text 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootTakesTheDeviceLanguageAndAsksForSound() throws Exception {
		System.setProperty("microedition.locale", "fr-FR");
		Phone.start();
		assertTrue(Phone.until(600, () -> GameCanvas.state == 3));
		assertEquals("/6", GameCanvas.textPackPath);
		assertArrayEquals(new byte[] {4}, Phone.record("_Lang"));
		assertEquals(GloftPSID.getText(0), Unit.dialogText);
	}
}
