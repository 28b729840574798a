/*
 * Checks the low-level formats directly rather than through play: an image pack with an offset
 * table, a bevel drawn on a GameCanvas, numbered text sections in ResourceManager, and RecordStore
 * save files that must read back and refuse a changed byte. The ToyDefender activity is created
 * before each test, since the file writes here go through GameView.context.
 */
package velnerel.game.td_r_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.RecordStore;
import velnerel.lib.ResourceManager;
import velnerel.lib.ResourceReader;

/** The file formats the launch rests on: image packs, text sections and the checked save files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceFormatsTest {

	@Before
	public void createActivity() {
		Robolectric.buildActivity(ToyDefender.class).create();
	}

	/**
	 * Encodes a blank w by h ARGB bitmap as PNG, so each entry can be recognised by its decoded
	 * width and height.
	 */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void packEntriesAreReadAtTheirOffsetsInAnyOrder() throws Exception {
		byte[][] entries = { png(10, 20), png(30, 40), png(50, 60) };
		// The header holds a count, one start offset per entry and a closing end offset, all
		// little-endian ints. For three entries that is 4 × (3 + 2) = 20 bytes, so entry 0 starts
		// at 20 and each later entry starts at the previous start plus its length.
		int header = 4 * (entries.length + 2);
		ByteBuffer pack = ByteBuffer.allocate(header + entries[0].length + entries[1].length + entries[2].length)
				.order(ByteOrder.LITTLE_ENDIAN);
		pack.putInt(entries.length);
		int offset = header;
		for (byte[] e : entries) {
			pack.putInt(offset);
			offset += e.length;
		}
		// The last offset marks where the final entry ends, so every entry's length is the
		// difference of two neighbouring offsets.
		pack.putInt(offset);
		for (byte[] e : entries) {
			pack.put(e);
		}
		try (FileOutputStream out = GameView.context.openFileOutput("pack.msr", 0)) {
			out.write(pack.array());
		}
		ResourceReader reader = new ResourceReader();
		assertTrue(reader.openFromStorage("pack"));
		// Entries are loaded out of order, last first, to show that each one is found through its
		// own offset. Index 3 lies past the table and gives null.
		GameImage last = reader.loadImage(2);
		GameImage first = reader.loadImage(0);
		assertEquals(60, last.bitmap.getHeight());
		assertEquals(20, first.bitmap.getHeight());
		assertEquals(30, reader.loadImage(1).bitmap.getWidth());
		assertNull("past the last entry", reader.loadImage(3));
		// A missing pack is refused each time it is asked for, not only the first.
		assertFalse(reader.open("noSuchPack"));
		assertFalse("nor when tried again", reader.open("noSuchPack"));
	}

	@Test
	public void aBevelFadesThroughOpaqueGray() {
		// Draws a bevel centred at (10, 1) on a 21×3 canvas. The middle pixel must be fully opaque
		// and mid gray, with red at 0x80 within 2.
		GameCanvas canvas = new GameCanvas(Bitmap.createBitmap(21, 3, Bitmap.Config.ARGB_8888));
		canvas.drawBevel(10, 1, 10, 1);
		int middle = canvas.bitmap.getPixel(10, 1);
		assertEquals(0xff, Color.alpha(middle));
		assertEquals(0x80, Color.red(middle), 2);
	}

	@Test
	public void sectionsGiveTheirNumbersAndLines() {
		ResourceManager text = new ResourceManager();
		// Each section starts with < followed by its number and its +-separated values. Carriage
		// returns are stripped first, so "first line" reads without a trailing CR.
		text.setText("<7+12+-3+40\r\nfirst line\nsecond\n<8+1\nother\n");
		text.stripCarriageReturns();
		assertTrue(text.selectBranch(7));
		assertEquals(12, text.getValue(0));
		assertEquals(-3, text.getValue(1));
		assertEquals(40, text.getValue(2));
		assertEquals("first line", text.readLine());
		assertEquals("second", text.readLine());
		// readLine gives null at the next section header instead of running on into section 8.
		assertNull("a line stops at the next section", text.readLine());
		assertFalse(text.selectBranch(9));
	}

	@Test
	public void savesReadBackAndATamperedSaveIsRefused() throws Exception {
		RecordStore store = new RecordStore();
		assertTrue(store.open("T.sav", true));
		store.writeInt(1234);
		store.writeBoolean(true);
		store.writeString("name");
		store.close();
		assertTrue(store.open("T.sav", false));
		assertEquals(1234, store.readInt());
		assertTrue(store.readBoolean());
		assertEquals("name", store.readString());
		store.close();

		java.io.RandomAccessFile file = new java.io.RandomAccessFile(GameView.context.getFileStreamPath("T.sav"), "rw");
		// Flipping bit 0x40 of the byte at offset 6 changes the content but not the length, and
		// the open then returns false.
		file.seek(6);
		int b = file.read();
		file.seek(6);
		file.write(b ^ 0x40);
		file.close();
		assertFalse(store.open("T.sav", false));
	}
}
