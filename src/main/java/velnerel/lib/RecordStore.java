/*
 * Saves and loads a small file in app-private storage as a big-endian byte buffer. Opening for
 * write allocates capacity bytes and reserves four at the front. The writeX calls append data, and
 * close stores a CRC-32 of that data at offset 0, scrambles the buffer with a key-derived byte
 * stream and writes position bytes. Opening for read loads the file, unscrambles it and fails when
 * the stored CRC differs. Callers must then read values in the same order and sizes they were
 * written. The key comes from a device UUID, so a file from a device with a different UUID decodes
 * to other bytes and normally fails the check.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.UUID;

public final class RecordStore {
	/**
	 * Starting CRC register: formatVersion above 0 picks the fixed seed, otherwise -1.
	 */
	private int checksumSeed = -1;
	private int keySeed = 20110420;
	/**
	 * Size of the write buffer; writing past it throws ArrayIndexOutOfBoundsException.
	 */
	public int capacity = 4096;
	private int position = 0;
	private boolean writeMode = false;
	byte[] buffer = null;
	String fileName;
	private FileOutputStream outStream;
	private FileInputStream inStream;
	/**
	 * Below 2, encrypt and decrypt leave the buffer unchanged.
	 */
	public static int formatVersion = 2;
	/**
	 * Filled again from keySeed before every encrypt and decrypt, so java.util.Random yields the
	 * same 256 bytes both times.
	 */
	byte[] keyStream = new byte[256];
	static Random random = new Random();
	private int[] crcTable = null;
	private byte[] cipherKey;
	/**
	 * Bytes available after the 4-byte header: capacity-4 when writing, file length-4 when
	 * reading.
	 */
	public int payloadSize;

	public RecordStore() {
		if (formatVersion > 0) {
			checksumSeed = 1801680230;
		} else {
			checksumSeed = -1;
		}
		keySeed = 20110420;
		try {
			// If the identifier lookup throws, for example when a permission is missing, a fixed
			// key is used instead.
			cipherKey = getDeviceUuid().getBytes();
		} catch (Exception e) {
			cipherKey = "88Light".getBytes();
		}
	}

	/**
	 * Builds a UUID from hash codes: the ANDROID_ID hash forms the high 64 bits, and the low half
	 * is the device id hash shifted left 32, ORed with the SIM serial hash widened to long. The ""
	 * + prefix turns a null result into the text "null".
	 */
	public static String getDeviceUuid() {
        final TelephonyManager tm = (TelephonyManager) GameView.context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(GameView.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        
		return deviceUuid.toString();
	}

	// Stores the value big-endian at the given offset.
	private static void putInt(byte[] source, int offset, int value) {
		source[offset + 3] = (byte)(value & 255);
		source[offset + 2] = (byte)(value >> 8 & 255);
		source[offset + 1] = (byte)(value >> 16 & 255);
		source[offset + 0] = (byte)(value >> 24 & 255);
	}

	/**
	 * Checks by opening the file; any exception counts as absent.
	 */
	public static boolean fileExists(String filename) {
		ContextWrapper context = new ContextWrapper(GameView.context);

		try {
			FileInputStream inputStream = context.openFileInput(filename);
			inputStream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void deleteFile(String filename) {
		// Errors are ignored, so deleting a missing file is a no-op.
		ContextWrapper context = new ContextWrapper(GameView.context);

		try {
			context.deleteFile(filename);
		} catch (Exception e) {
		}
	}

	/**
	 * A boolean takes a full 4-byte int, 1 or 0; readBoolean treats any value other than 1 as
	 * false.
	 */
	public final void writeBoolean(boolean value) {
		int value_int = 0;
		if (value) {
			value_int = 1;
		}
		this.writeInt(value_int);
	}

	public final boolean readBoolean() {
		return this.readInt() == 1;
	}

	public final void writeInt(int value) {
		RecordStore.putInt(buffer, position, value);
		position += 4;
	}

	public final int readInt() {
		// Each byte is masked with 255 so sign extension doesn't leak into higher bits; bytes 00
		// 00 01 FF read back as 511.
		int value = ((buffer[position] & 255) << 24) + ((buffer[position + 1] & 255) << 16)
				+ ((buffer[position + 2] & 255) << 8) + ((buffer[position + 3] & 255));
		position += 4;
		return value;
	}

	public final void writeBytes(byte[] source) {
		System.arraycopy(source, 0, buffer, position, source.length);
		position += source.length;
	}

	public final void readBytes(byte[] destination) {
		System.arraycopy(buffer, position, destination, 0, destination.length);
		position += destination.length;
	}

	/**
	 * Always writes 32 bytes: the string's default-charset bytes, then zero padding. A string
	 * longer than 32 bytes throws.
	 */
	public final void writeString(String value) {
		byte[] temp = new byte[32];
		System.arraycopy(value.getBytes(), 0, temp, 0, value.getBytes().length);
		this.writeBytes(temp);
	}

	public final String readString() {
		byte[] tmpBuffer = new byte[32];
		this.readBytes(tmpBuffer);
		// trim strips the zero padding, along with any leading or trailing spaces.
		return new String(tmpBuffer).trim();
	}

	// CRC-32 over the bytes after the 4-byte header.
	private int computeCrc(byte[] buf, int bufSize, int seed) {
		// The table is built on first use with the reflected CRC-32 polynomial and reused by later
		// calls.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int remainder = i;
				for (int j = 0; j < 8; j++) {
					if ((remainder & 1) == 1) {
						remainder = 0xEDB88320 ^ remainder >>> 1;
					} else {
						remainder >>>= 1;
					}
				}
				crcTable[i] = remainder;
			}
		}
		int i;
		for (i = 0; i < bufSize; i++) {
			// Offset 4 skips the header where the CRC itself is stored, so bufSize counts only
			// data bytes.
			seed = crcTable[(buf[i + 4] ^ seed) & 255] ^ seed >>> 8;
		}

		return ~seed;
	}

	/**
	 * Adds a keystream byte to each buffer byte. The keystream index is a running sum of cipherKey
	 * bytes, masked to 0-255 so negative sums still index the table. Byte addition wraps modulo
	 * 256, and decrypt subtracts the same sequence, so both need the same key, seed and start at
	 * index 0.
	 */
	private void encrypt() {
		if (formatVersion >= 2) {
			random.setSeed(keySeed);
			random.nextBytes(keyStream);

			int j = 0;
			int k = cipherKey.length;

			// Covers the whole buffer, including unused space past position; close writes only the
			// first position bytes.
			for (int i = 0; i < buffer.length; i++) {
				byte b1 = buffer[i];
				byte b2 = cipherKey[i % k];
				j += b2;
				byte b3 = keyStream[j & 0xff];
				byte b4 = (byte)(b1 + b3);
				buffer[i] = b4;
			}
		}
	}

	private void decrypt() {
		if (formatVersion >= 2) {
			random.setSeed(keySeed);
			random.nextBytes(keyStream);

			int j = 0;
			int k = cipherKey.length;

			for (int i = 0; i < buffer.length; i++) {
				byte b1 = buffer[i];
				byte b2 = cipherKey[i % k];
				j += b2;
				byte b3 = keyStream[j & 0xff];
				byte b4 = (byte)(b1 - b3);
				buffer[i] = b4;
			}
		}
	}

	public final boolean open(String filename, boolean toWrite) {
		position = 0;
		// Recorded for close, which saves only in write mode.
		writeMode = toWrite;
		inStream = null;
		outStream = null;
		fileName = filename;
		ContextWrapper context = new ContextWrapper(GameView.context);
		try {
			if (writeMode) { // Write mode이면
				// Write mode only allocates: the file isn't touched until close.
				buffer = new byte[capacity]; // 저장할 크기 만들기
				position = 4;
				payloadSize = capacity - position; // 저장된수
				return true;
			}
			else
			{
				try {
					inStream = context.openFileInput(filename);
					// available() sizes the buffer, and the whole file is read in one call.
					buffer = new byte[inStream.available()];
					inStream.read(buffer);

				} catch (Exception e) {
					close();
					return false;
				}
				payloadSize = buffer.length - 4;
				decrypt();
				// readInt consumes the stored CRC, leaving position at 4 for the caller's first
				// read.
				if (readInt() != computeCrc(buffer, buffer.length - 4, checksumSeed)) {
					close();
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			Log.d("RMS", "RMS.open():" + e.toString());
			close();
			return false;
		}
	}

	public final boolean isAtEnd() {
		// Compares against buffer.length, which covers the whole file in read mode but the whole
		// capacity in write mode.
		return position >= buffer.length;
	}

	/**
	 * In write mode the CRC is computed before scrambling, mirroring open, which unscrambles
	 * before checking. Errors are logged and not thrown, so callers don't learn of a failed save.
	 */
	public final void close() {
		try {
			if (writeMode) {
				outStream = new ContextWrapper(GameView.context).openFileOutput(fileName, 0); // open
				RecordStore.putInt(buffer, 0, computeCrc(buffer, position - 4,
						checksumSeed)); // CRC goes into the header at offset 0
				encrypt();
				outStream.write(buffer, 0, position);
				outStream.close();
				outStream = null;
				buffer = null;
			}
			// In read mode close just closes the stream and drops the buffer.
			if (inStream != null) {
				inStream.close();
				inStream = null;
				buffer = null;
			}
		} catch (Exception ex) {
			Log.d("RMS", "RMS.close():" + ex.toString());
		}
	}
}
