/*
 * Loads script text from the txtDlg/ and txtStage/ assets, trying an encrypted .mtx file before a
 * plain .txt one, turning CRLF into LF and forcing a final newline. The text is then read through
 * a cursor: position indexes into text, and length is the bound every scan uses, so each edit
 * resyncs it. A section starts at '<' followed by a number; selectBranch moves to a section and
 * parses its '+'-separated header numbers into values, and readLine, readText and countNewlines
 * then read the body up to the next '<'. wrapText measures that body with GameView.canvas to count
 * or insert line breaks.
 */
package velnerel.lib;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

import velnerel.game.td_r_google.CipherUtil;

public final class ResourceManager {
	public static String[] folders = { "txtDlg/", "txtStage/" };
	public int length;
	public StringBuffer text;
	/**
	 * When true, selectBranch takes the first matching section; when false it collects every match
	 * and picks one at random.
	 */
	boolean firstOnly;
	public int position;
	/**
	 * Thirty slots used by selectBranch first for match offsets and then for the parsed header
	 * numbers.
	 */
	private long[] values;

	public ResourceManager() {
		firstOnly = true;
		text = null;
		values = new long[30];
	}

	private boolean loadText(String fileName) {
		try {
			InputStream stream = ResourceReader.openAsset(fileName);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			// CR removal runs before ensureTrailingNewline because only the latter resyncs length
			// after the deletions.
			text = new StringBuffer(new String(buffer, 0, size, "UTF-8"));
			stripCarriageReturns();
			ensureTrailingNewline();
		} catch (Exception e) {
			Log.d("TextFile", "Ooops .. Error openning file " + fileName);
			return false;
		}
		position = 0;
		return true;
	}

	private boolean loadEncryptedText(String fileName) {
		try {
			InputStream stream = ResourceReader.openAsset(fileName);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			// The whole buffer is decrypted in place before UTF-8 decoding.
			CipherUtil.decrypt(buffer, buffer.length);
			text = new StringBuffer(new String(buffer, 0, size, "UTF-8"));
			stripCarriageReturns();
			ensureTrailingNewline();
		} catch (Exception e) {
			Log.d("TextFile", "Ooops .. Error openning file " + fileName);
			return false;
		}
		position = 0;
		return true;
	}

	/**
	 * Parses a signed number from pos and leaves position on the terminator: '+', newline, '>' or
	 * '&'. Every digit before it accumulates, other characters are skipped, and a '-' anywhere
	 * makes the result negative; from "<12>" at pos 1 it returns 12 with position on '>'. If no
	 * terminator is found, position is not changed.
	 */
	private long readLong(int pos) {
		long result = 0L;
		boolean negative = false;
		for (int i = pos; i < length; i++) {
			int c = text.charAt(i);
			if ((c == '+') || (c == '\n') || (c == '>') || (c == '&')) {
				position = i;
				break;
			}
			if (c == '-') {
				negative = true;
			}
			if ((c >= '0') && (c <= '9')) {
				result = result * 10L + (c - '0');
			}
		}
		if (negative) {
			return -result;
		}
		return result;
	}

	/**
	 * Reads unsigned digits from pos up to the first non-digit without moving position; "40&"
	 * gives 40 and no digits gives 0.
	 */
	private int readInt(int pos) {
		int result = 0;
		for (int i = pos; i < length; i++) {
			int c = text.charAt(i);
			if ((c < '0') || (c > '9')) {
				break;
			}
			result = result * 10 + (c - '0');
		}
		return result;
	}

	/**
	 * Resyncs length with the buffer and appends a newline unless the text is empty or already
	 * ends in one.
	 */
	private void ensureTrailingNewline() {
		length = text.length();
		if ((length > 0) && (text.lastIndexOf("\n") != length - 1)) {
			text.append('\n');
			length += 1;
		}
	}

	/**
	 * Steps to the next header field: past a '+' it returns true; at a newline it stops one
	 * character before it, so skipToNextLine still finds that newline; at the end it returns false
	 * with position at length.
	 */
	private boolean advanceToSeparator() {
		int i;
		for (i = position; i < length; i++) {
			int c = text.charAt(i);
			if (c == '\n') {
				position = (i - 1);
				return false;
			}
			if (c == '+') {
				position = (i + 1);
				return true;
			}
		}
		position = i;
		return false;
	}

	private boolean insertNewline(int pos) {
		text.insert(pos, '\n');
		length += 1;
		return true;
	}

	/**
	 * With no newline left, position stays where it is.
	 */
	private void skipToNextLine() {
		int start = position;
		int next = text.indexOf("\n", start);
		if (next >= 0) {
			position = (next + 1);
		}
	}

	/**
	 * The stored long is narrowed to int.
	 */
	public final int getValue(int valueIndex) {
		return (int) values[valueIndex];
	}
	public final void setValue(int valueIndex, long value) { values[valueIndex] = value; }

	/**
	 * Walks the body from position up to the next '<' without moving position, adding character
	 * widths and counting a line at each newline or whenever indent plus the running width passes
	 * maxWidth. Each counted line subtracts maxLines from lineWidth, and indent falls back to 0
	 * once that reaches zero or below. With flags nonzero the walk stops once more than flags
	 * lines are counted. With insertBreaks a newline is written into text instead of counting
	 * directly.
	 */
	public final int wrapText(int maxWidth, int maxLines, int flags, boolean insertBreaks) {
		GameCanvas canvas = GameView.canvas;
		int i = position;
		int lineWidth = 0;
		int indent = 0;
		int escaped = 0;
		int lineCount = 0;
		float currentWidth = 0.0F;
		while (i < length && (flags == 0 || lineCount <= flags)) {
			char ch = text.charAt(i);
			if (ch == '<') {
				break;
			}
			if (ch == '\n') {
				lineCount++;
				lineWidth -= maxLines;
				if (lineWidth <= 0) {
					indent = 0;
					currentWidth = 0.0f;
				} else {
					currentWidth = 0.0f;
				}
			} else if (ch == '&') {
				// Each '&' toggles escaped mode: the opening one applies the code letter after it,
				// and characters up to the closing '&' take no width. For example "&h40&" sets
				// indent 40, so with maxWidth 250 a line wraps once its width passes 210.
				if (escaped != 0) {
					escaped = 0;
				} else {
					escaped = 1;
				}
				if (escaped != 0) {
					switch (text.charAt(i + 1)) {
					case 'V':
						indent += 4;
						lineWidth = readInt(i + 2);
						break;
					case 'h':
						indent = readInt(i + 2);
						currentWidth = 0.0f;
						break;
					case 'v':
						lineWidth = readInt(i + 2);
						break;
					case 't':
						currentWidth = readInt(i + 2) * canvas.cjkCharWidth;
						break;
					case 's':
						currentWidth += readInt(i + 2);
						break;
					case ',':
					case '.':
					case '&':
						currentWidth += canvas.measureChar(text.charAt(i + 1));
						break;
					case 'n':
						if (lineWidth > 0) {
							while (lineWidth > 0) {
								int offset = i;
								if (insertBreaks) {
									offset += 1;
									insertNewline(i);
								}
								lineCount++;
								lineWidth -= maxLines;
								i = offset;
							}
							i += 2;
							lineWidth = 0;
							indent = 0;
							escaped = 0;
							currentWidth = 0.0f;
						}
						break;
					}
				}
			} else if (ch != '%' && escaped == 0) {
				currentWidth += canvas.measureChar(ch);
				if (indent + currentWidth > maxWidth) {
					if (insertBreaks) {
						insertNewline(i);
						// The inserted newline now sits at i; after i-- and the loop's i++ it is
						// read next and counted as a line.
						i--;
					} else {
						lineCount++;
						lineWidth -= maxLines;
						if (lineWidth <= 0) {
							indent = 0;
						}
						// Step back so this character is measured again at the start of the new
						// line.
						i--;
						currentWidth = 0.0f;
					}
				}
			}
			i++;
		}
		return lineCount;
	}

	public final void reset() {
		text = new StringBuffer();
		position = (length = 0);
	}

	/**
	 * Unlike the file loaders, CRLF pairs are kept; the text still gets a final newline.
	 */
	public final void setText(String newText) {
		reset();
		text.insert(position, newText);
		length = text.length();
		ensureTrailingNewline();
	}

	/**
	 * position is not adjusted, so an edit before the cursor shifts what it points at.
	 */
	public final void replaceRange(String replacement, int start, int end) {
		text.replace(start, end, replacement);
		ensureTrailingNewline();
	}

	/**
	 * An empty array changes nothing. Otherwise the UTF-8 text is trimmed of surrounding
	 * whitespace and, unlike setText, gets no final newline; position and length restart from
	 * zero.
	 */
	public final void setBytes(byte[] buffer) {
		if (buffer.length > 0) {
			if (text == null) {
				reset();
			} else {
				position = (length = 0);
			}
			text.setLength(0);
			try {
				String line = new String(buffer, 0, buffer.length, "UTF-8")
						.trim();

				text.insert(position, line);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			length = text.length();
		}
	}

	/**
	 * folders[1] with stageId 12 tries txtStage/12.mtx first, then txtStage/12.txt; false only if
	 * both fail.
	 */
	public final boolean loadIndexed(int folderIndex, int stageId) {
		String basePath = folders[folderIndex] + Integer.toString(stageId);
		return loadEncryptedText(basePath + ".mtx")
				|| loadText(basePath + ".txt");
	}

	/**
	 * Counts newlines from pos up to the first '<' or the end, without moving position.
	 */
	public final int countNewlines(int pos) {
		int count = 0;
		for (int i = pos; i < length; i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				count++;
			}
			if (ch == '<') {
				break;
			}
		}
		return count;
	}

	/**
	 * Deletes the CR of each CRLF pair, leaving a lone CR in place; length is not updated here, so
	 * callers resync it afterwards.
	 */
	public final void stripCarriageReturns() {
		int index = 0;
		while (true) {
			int crlf = text.indexOf("\r\n", index);
			if (crlf < 0) {
				return;
			}
			text.deleteCharAt(crlf);
			index = crlf + 1;
		}
	}

	/**
	 * Returns everything from position up to the next '<' or the end, leaving position there; null
	 * when nothing lies between.
	 */
	public final String readText() {
		String result = null;
		int start = position;
		int tagStart = text.indexOf("<", start);
		if (tagStart < 0) {
			tagStart = text.length();
		}
		if (position < tagStart) {
			result = text.substring(position, tagStart);
		}
		position = tagStart;
		return result;
	}

	/**
	 * A negative target only rewinds to the start and returns true. Otherwise each '<' is tested
	 * by reading the number after it; on a match, values is cleared and refilled with the header
	 * numbers, and position moves to the next line. For "<5+10+-2" then a newline, target 5 gives
	 * values 10 and -2, so getValue(0) is 10. No match, or empty text, rewinds position to 0 and
	 * returns false.
	 */
	public final boolean selectBranch(int targetBranch) {
		int count = 0;
		if (targetBranch < 0) {
			position = 0;
			count = 1;
		} else {
			int pos = 0;
			if (targetBranch >= 0 && text.length() != 0) {
				pos = 0;
				int index = 0;
				while (true) {
					pos = text.indexOf("<", pos);
					if (pos < 0) {
						if (index > 0) {
							Random rand = new Random();
							rand.setSeed(Calendar.getInstance().getTime()
									.getTime());
							// Without firstOnly, one of the collected offsets is picked at random,
							// seeded from the current time.
							pos = (int) values[Math
									.abs(rand.nextInt() % index)];
						} else {
							pos = -1;
						}
						break;
					}
					// readLong moves position as a side effect; that is overwritten once the
					// search ends.
					if (readLong(pos + 1) == targetBranch) {
						if (firstOnly) {
							break;
						}
						values[index] = pos;
						index++;
					}
					pos++;
				}
			} else {
				pos = -1;
			}
			position = pos;
			if (position != -1) {
				for (int i = 0; i < values.length; i++) {
					this.values[i] = 0L;
				}
				while (advanceToSeparator()) {
					this.values[count] = readLong(position);
					count++;
				}
				skipToNextLine();
				return true;
			} else {
				position = 0;
			}
		}
		return count != 0;
	}

	/**
	 * Returns the text from position to the next newline and steps past it, or the rest of the
	 * text when no newline remains. It returns null without moving at the end, on a '<', or when a
	 * '<' comes before the line's end, as in "ab<c" followed by a newline.
	 */
	public final String readLine() {
		String line = null;
		int start = position;
		if (position < length && text.charAt(start) != '<') {
			int tagPos = text.indexOf("<", position);
			int lineEnd = text.indexOf("\n", position);
			if (lineEnd >= 0) {
				if (tagPos < 0 || tagPos >= lineEnd) {
					position = (lineEnd + 1);
					line = text.substring(start, lineEnd);
				}
			} else {
				position = length;
				line = text.substring(start);
			}
		}
		return line;
	}

	public final String toString() {
		return text.toString();
	}
}
