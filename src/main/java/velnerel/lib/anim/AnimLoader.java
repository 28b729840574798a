/*
 * Reads an AnimData from little-endian 32-bit ints in this order: layer count, then a point count
 * and x/y pairs per layer, then an anchor count with x, y and a value per anchor, then width and
 * height. The stream is closed on both success and failure.
 */
package velnerel.lib.anim;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class AnimLoader {
	public static AnimData readAnimData(InputStream input)
			throws IOException {
		if (input == null) {
			return null;
		}
		try {
			AnimData anim = new AnimData();
			int layerCount, nameCount;

			anim.layerCount = layerCount = readInt(input);
			anim.anchors = new ArrayList<>();
			anim.groups = new ArrayList[anim.layerCount];
			for (int i = 0; i < anim.layerCount; i++) {
				anim.groups[i] = new ArrayList<>();
			}

			for (int group = 0; group < layerCount; group++) {
				nameCount = readInt(input);
				for (int i = 0; i < nameCount; i++) {
					// Coordinates are stored with a bias of 50, so a stored 60 becomes 10.
					int fx = readInt(input) - 50;
					int fy = readInt(input) - 50;
					anim.groups[group].add(new Point(fx, fy));
				}
			}
			nameCount = readInt(input);
			anim.anchorValues = new int[nameCount];
			for (int k = 0; k < nameCount; k++) {
				int fx = readInt(input) - 50;
				int fy = readInt(input) - 50;

				anim.anchorValues[k] = readInt(input);
				anim.anchors.add(new Point(fx, fy));
			}
			anim.width = readInt(input);
			anim.height = readInt(input);
			input.close();
			return anim;
		} catch (Exception e) {
			input.close();
		}
		return null;
	}

	private static int readInt(InputStream input) throws IOException {
		int b1 = input.read();
		int b2 = input.read();
		int b3 = input.read();
		int b4 = input.read();
		// Little-endian order, so bytes 01 02 00 00 give 513.
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}
}
