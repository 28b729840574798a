/*
 * Integer-coordinate geometry helpers for a heading system where 0 degrees points toward smaller y
 * and 90 toward larger x. angleBetween produces such headings, and headingCos/headingSin turn them
 * back into a unit step (dx, dy).
 */
package velnerel.lib;

public final class Geometry {

	public static double distance(int x1, int y1, int x2, int y2) {
		int w = Math.abs(x1 - x2);
		int h = Math.abs(y1 - y2);
		return Math.sqrt((w * w) + (h * h));
	}

	/**
	 * This is the standard ellipse test with semi-axes width and height, and points on the
	 * boundary count as inside. A zero width or height yields infinity or NaN, so the test returns
	 * false.
	 */
	public static boolean isInsideEllipse(int px, int py, int width,
										  int height, int centerX, int centerY) {
		return (Math.pow((px - centerX), 2) / (width * width))
			   + (Math.pow((py - centerY), 2) / (height * height)) <= 1.0;
	}

	/**
	 * Adding 270 maps the heading into the unit circle, and negative angles first get 360 added.
	 * For example, 90 gives 0 degrees and a cos of 1, while 0 gives 270 degrees and a cos of 0.
	 */
	public static double headingCos(double angle) {
		return Math.cos((270 + ((angle >= 0) ? angle : 360 + angle))
						% 360 * 0.01745328888888889);
	}

	public static double headingSin(double angle) {
		double temp = (270 + ((angle >= 0) ? angle : 360 + angle)) % 360;
		return Math.sin(((temp < 0) ? Math.abs(temp) : temp) * 0.01745328888888889);
	}

	/**
	 * For a move from (0,0) to (10,10), w and h are -10, so atan gives 45. Neither x branch
	 * applies, and fromY <= toY yields (90-45)+90 = 135.
	 */
	public static double angleBetween(int fromX, int fromY, int toX,
									  int toY) {
		int w = fromX - toX;
		int h = fromY - toY;
		if (w == 0) {
			return ((fromY > toY) ? 0 : 180);
		} else if (h == 0) {
			return ((fromX > toX) ? 270 : 90);
		}

		double angle = Math.abs(Math.atan(w / (double) h)
										* 57.29579143313326);

		if (fromX > toX) {
			if (fromY > toY) {
				angle = (90 - angle) + 270;
			} else {
				angle += 180;
			}
		} else if (fromY <= toY) {
			angle = (90 - angle) + 90;
		}
		return angle;
	}
}
