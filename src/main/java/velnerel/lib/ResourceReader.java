/*
 * Reads numbered entries from a pack file, taken either from a localized asset or from the app's
 * private storage. The header is a little-endian entry count N followed by N + 1 little-endian
 * offsets; entry i is the bytes from offsets[i] up to offsets[i + 1]. One stream stays open
 * between calls. position records where the stream stands: forward reads skip ahead, and backward
 * reads reopen the file. loadImage can also rewrite the PLTE chunk of a PNG entry to recolour it
 * before decoding.
 */
package velnerel.lib;

import android.content.ContextWrapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import velnerel.game.td_r_google.BaseScene;

public final class ResourceReader {
	/**
	 * CRC-32 lookup table, built on first use.
	 */
	private int[] crcTable;
	static boolean initialized = false;
	InputStream stream = null;
	int[] offsets = null;
	/**
	 * Byte offset of the open stream. Opening sets it to offsets[0], so the first offset must
	 * equal the header length, 4 + 4 * count bytes.
	 */
	int position = 0;
	/**
	 * N + 1 after opening, so valid codes run from 0 to count - 2.
	 */
	int count = 0;
	String currentName = "";
	int currentIndex = -1;
	int[] paletteKeys;
	int[] paletteValues;
	int paletteSize;
	int tintColor;
	/**
	 * When nonzero, colours listed in paletteKeys are swapped for paletteValues. Unmatched colours
	 * become grey in mode 2, become tintColor in other positive modes, and stay unchanged when the
	 * mode is negative.
	 */
	int paletteMode = 0;
	boolean fromStorage;

	/**
	 * Big-endian, the byte order PNG uses for chunk lengths and CRCs.
	 */
	private static int readInt(byte[] buffer, int offset) {
		int value0 = buffer[(offset + 0)] & 0xff;
		int value1 = buffer[(offset + 1)] & 0xff;
		int value2 = buffer[(offset + 2)] & 0xff;
		int value3 = buffer[(offset + 3)] & 0xff;
		return (value0 << 24) + (value1 << 16) + (value2 << 8) + value3;
	}

	private boolean readEntry(int imageCode, byte[] target) {
		try {
			// If the target lies ahead, the stream skips forward. If the stream is already past
			// it, the file is reopened from the same source and skipped from the start.
			if (position <= offsets[imageCode]) {
				if (position < offsets[imageCode]) {
					stream.skip(offsets[imageCode] - position); // skip
				}
			} else {
				stream.close();
				stream = null;
				stream = fromStorage ? new ContextWrapper(GameView.context).openFileInput(currentName) : openAsset(currentName);
				stream.skip(offsets[imageCode]);
			}
			// read the whole entry from the stream
			new DataInputStream(stream).readFully(target);
			// readFully reads exactly target.length bytes or throws, and any exception makes this
			// method return false. On success the stream sits at the next entry's start.
			position = offsets[imageCode + 1];
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private final int readLittleInt() throws IOException {
		int result = 0;
		int bits = 0;
		// Little-endian: bytes 01 00 00 00 give 1.
		for (int j = 0; j < 4; j++) {
			result |= (stream.read() << bits);
			bits += 8;
		}
		return result;
	}

	public static InputStream openAsset(String asset) throws IOException {
		InputStream imageStream = null;
		// Looks first in a folder named after the default language code, such as fr/, then falls
		// back to en/; only a failure there reaches the caller.
		String code = Locale.getDefault().getLanguage();
		String resource = code + "/" + asset;
		try {
			imageStream = GameView.context.getAssets().open(resource);
		} catch (Exception exception) {
		}
		if (imageStream == null) {
			resource = "en/" + asset;
			imageStream = GameView.context.getAssets().open(resource);
		}

		return imageStream;
	}

	public final GameImage loadImage(int code) {
		GameImage image;
		try {
			// Codes at count - 1 or above have no end offset and give null.
			if (code >= count-1) {
				return null;
			}
			int size = offsets[(code + 1)] - offsets[code];
			byte[] buffer = new byte[size];
			if (!readEntry(code, buffer)) {
				return null;
			}
			if (paletteMode != 0) {
				// locate the PLTE chunk
				byte[] tag = ("PLTE").getBytes();
				// A PNG chunk is a 4-byte length, the 4-byte type, the data and a 4-byte CRC. The
				// length therefore sits just before the tag, and the data starts 4 bytes after it.
				int index = -1;

				for (int i = 0; i < buffer.length; i++) {
					int j = 0;
					for (;;) {
						if (buffer[i + j] != tag[j]) { // no match
							break;
						}
						if (++j == tag.length) { // match
							index = i;
							i = buffer.length;
							break;
						}
					}
				}
				int length = readInt(buffer, index - 4);
				// Palette entries take 3 bytes each, so a length of 768 gives 256 entries.
				int count = length / 3;
				for (int i = index + 4, m = 0; i < index + 4 + (count * 3); i += 3, m++) {
					// readInt takes 4 bytes, and shifting out the lowest leaves this entry's
					// 24-bit RGB.
					int color = readInt(buffer, i) >>> 8;
					boolean found = false;
					// match colors
					for (int n = 0; n < paletteSize; n++) {
						if (color == paletteKeys[n]) {
							buffer[i] = (byte) ((paletteValues[n] >>> 16) & 0xff); // R
							buffer[i + 1] = (byte) ((paletteValues[n] >>> 8) & 0xff); // G
							buffer[i + 2] = (byte) (paletteValues[n] & 0xff); // B
							found = true;
							break;
						}
					}

					if (!found && paletteMode > 0) {
						// grayscale
						if (paletteMode == 2) {
							// Mean of the three channels: (200 + 100 + 0) / 3 = 100.
							int gray = (((color >>> 16) & 0xff)
									+ ((color >>> 8) & 0xff) + (color & 0xff)) / 3;
							buffer[i] = (byte) gray; // R
							buffer[i + 1] = (byte) gray; // G
							buffer[i + 2] = (byte) gray; // B
							continue;
						}

						// apply tint color
						buffer[i] = (byte) ((tintColor >>> 16) & 0xff); // R
						buffer[i + 1] = (byte) ((tintColor >>> 8) & 0xff); // G
						buffer[i + 2] = (byte) (tintColor & 0xff); // B
					}
				}
				
				// recompute the chunk CRC over chunk type and palette data
				if (crcTable == null) {
					// Uses the standard reflected CRC-32 polynomial 0xedb88320.
					crcTable = new int[256];
					for (int n = 0; n < 256; n++) {
						int c = n;
						for (int k = 0; k < 8; k++) {
							c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
						}
						crcTable[n] = c;
					}
				}
				int crc = 0xffffffff;
				// The CRC covers the 4 type bytes plus the palette data, starting at the tag. It
				// is stored big-endian in the 4 bytes after the data, so the chunk's checksum
				// matches its edited contents.
				for (int k = 0, limit = (count * 3) + 4; k < limit; k++) {
					int arrayValue = buffer[k + index] & 0xff;
					int varIndex = ((crc ^ arrayValue) & 0xff);
					crc = (crc >>> 8) ^ crcTable[varIndex];
				}
				
				crc ^= 0xffffffff;
				buffer[index + 4 + (count * 3) + 3] = (byte) (crc & 0xff);
				buffer[index + 4 + (count * 3) + 2] = (byte) ((crc >> 8) & 0xff);
				buffer[index + 4 + (count * 3) + 1] = (byte) ((crc >> 16) & 0xff);
				buffer[index + 4 + (count * 3) + 0] = (byte) ((crc >> 24) & 0xff);			
			}
			image = GameImage.decode(buffer, buffer.length);
		} catch (OutOfMemoryError e) {
			BaseScene.painter.clear();
			image = loadImage(code);
			System.gc();
		}
		return image;
	}
	
	public final void close() {
		if (stream != null) {
			// Clearing currentName makes the next open reread the header, even for the same name.
			offsets = null;
			try {
				stream.close();
			} catch (Exception exception) {
			}
			stream = null; // let GC reclaim it
			currentName = null;
		}
	}

	public final boolean open(String localeResource) {
		// Reopening the pack that is already open does nothing and returns true; currentName
		// includes the .msr suffix.
		if (!(localeResource + ".msr").equals(currentName)) {
			if (stream != null)
				close();
			currentName = localeResource + ".msr";
			fromStorage = false;
			try {
				stream = openAsset(currentName);
				// Read the entry count and offset table.
				int nEntryCount = readLittleInt();
				count = nEntryCount + 1;

				offsets = new int[count];

				for (int i = 0; i < count; ++i) {
					offsets[i] = readLittleInt();
				}
			} catch (Exception e) {
				// A failed open leaves no current name, so the next call tries again.
				currentName = null;
				return false;
			}
			position = offsets[0];
		}
		return true;
	}

	public final byte[] readBytes(int imageCode) {
		// Returns the raw entry, with no palette change.
		if (imageCode >= count-1) {
			return null;
		}
		int size = offsets[(imageCode + 1)] - offsets[imageCode];
		byte[] entry = new byte[size];
		return readEntry(imageCode, entry) ? entry : null;
	}

	public final boolean openFromStorage(String resource) {
		if (!(resource + ".msr").equals(currentName)) {
			if (stream != null)
				close();
			currentName = resource + ".msr";
			fromStorage = true;
			try {
				// Same layout as open, but read from the app's private files with no language
				// folder.
				stream = new ContextWrapper(GameView.context).openFileInput(currentName);
				// Read the entry count and offset table.
				int entryCount = readLittleInt();
				this.count = entryCount + 1;

				offsets = new int[count];

				for (int i = 0; i < count; ++i) {
					offsets[i] = readLittleInt();
				}
			} catch (Exception e) {
				currentName = null;
				return false;
			}
			position = offsets[0];
		}
		return true;
	}
}
