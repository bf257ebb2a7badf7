import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// The pack and text readers of GloftPSID on the packs the build writes from src/main/packs.
public class PackReaderTest {
	@Test
	public void arraysAndTextComeBackAsWritten() throws Exception {
		Phone.start();
		Phone.toSoundQuestion();
		GloftPSID.instance.pauseApp(); // the screen reads no text meanwhile
		GloftPSID.openPack("/30");
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, GloftPSID.readByteArray(0));
		assertEquals(30, GloftPSID.readByteArray(4)[3 * 8 + 0]); // row 3 of the travel table
		GloftPSID.closePack();

		// the markup: '|' is a new line; a chapter block follows the base block
		GloftPSID.loadTextBlocks("/3", 24, 3);
		assertEquals("Game\nVersion %", GloftPSID.getText(0));
		assertEquals("3.0", GloftPSID.getExtraText(0));
		assertNull(GloftPSID.getText(100000));
	}

	@Test
	public void theCustomNameAndSectionsOfTheOtherVariantAreFilled() throws Exception {
		Phone.start();
		Phone.toSoundQuestion();
		GloftPSID.instance.pauseApp(); // the screen reads no text meanwhile
		GloftPSID.loadTextBlock("/3", 24);
		int at = GloftPSID.textOffsets[1];
		// page 1 rewritten in memory: "}" inserts the name, C2 BD ... C2 BD is for variant 0 only, and
		// with no character loaded the section is left out
		byte[] page = {'}', ' ', (byte) 0xC2, (byte) 0xBD, 'a', (byte) 0xC2, (byte) 0xBD, 'b'};
		System.arraycopy(page, 0, GloftPSID.textData, at, page.length);
		GloftPSID.textOffsets[2] = at + page.length;
		GameCanvas.playerName = "KEVIN";
		assertEquals("KEVIN b", GloftPSID.getText(1));
	}
}
