/*
 * Drawing helpers for the UI. They wrap text at 300 width, draw numbers from a digit-strip image,
 * build upgrade text from templates with an '@' code, draw a value badge with an optional button,
 * and run grow-in effects that tell the caller when they are done. Positions use anchor bits: 8
 * and 1 for right and horizontal centre, 32 and 2 for bottom and vertical centre.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.ResourceReader;

public final class TextRenderer {
	MainScreen owner;
	 TextureCache iconSet;
	ResourceReader uiReader;
	String text;
	 GameImage image;
	boolean dirty;

	public TextRenderer() {
		image = null;
		dirty = false;
	}

	/**
	 * Grows the line one character at a time and ends it at a newline, which is skipped and not
	 * drawn, at width 300, where the overflowing character starts the next line, or at the end of
	 * the text. Lines are 32 apart and the total height is returned; "ab\ncd" draws two lines and
	 * returns 64, and empty text returns 0.
	 */
	static int drawWrappedText(GameCanvas canvas, String text, int x, int y) {
		int totalLength = text.length();
		int start = 0;
		int end = 0;
		int dy = 0;
		while (totalLength != start) {
			++end;
			String substr = text.substring(start, end);
			float width = canvas.measureText(substr);
			char lastChar = text.charAt(end - 1);
			int breakType = 0;
			if (lastChar == '\n') {
				breakType = 2;
			} else if (width >= 300) {
				breakType = 1;
			} else if (end == totalLength) {
				breakType = 3;
			}

			if (breakType > 0) {
				end -= 1;
				if (breakType == 3) {
					end += 1;
				}
				canvas.drawStyledText(text.substring(start, end), x, y + dy);
				if (breakType == 2) end += 1;

				dy += 32;
				start = end;
			}
		}
		return dy;
	}

	static int drawDigits(GameCanvas canvas, GameImage glyphs, int x, int y,
			int charWidth, int charHeight, int value, int align) {
		// Glyphs are spaced one pixel wider than they are.
		return drawDigits(canvas, glyphs, x, y, charWidth, charHeight, value,
				charWidth + 1, align);
	}

	/**
	 * The glyph strip holds the digits side by side, each charWidth wide, with digit d at
	 * d*charWidth. Alignment uses charWidth while the spacing uses interval. Returns the left x
	 * after alignment.
	 */
	static int drawDigits(GameCanvas canvas, GameImage glyphs, int x, int y,
			int charWidth, int charHeight, int value, int interval, int align) {
		String str = String.valueOf(value);
		int adjustedX = x;
		if ((align & 8) == 8) {
			adjustedX = x - (str.length() * charWidth);
		} else {
			if ((align & 1) == 1) {
				adjustedX = x - ((str.length() * charWidth) / 2);
			}
		}
		int adjustedY = y;
		if ((align & 32) == 32) {
			adjustedY = y - charHeight;
		} else {
			if ((align & 2) == 2) {
				adjustedY = y - (charHeight / 2);
			}
		}
		for (int i = 0; i < str.length(); ++i) {
			int digit = str.charAt(i) - '0';
			canvas.drawImageClipped(glyphs, adjustedX + (i * interval),
					adjustedY, digit * charWidth, charWidth, charHeight);
		}
		return adjustedX;
	}

	final void setFormattedText(String template, int value1, int value2) {
		int markerIndex = template.indexOf('@', 0);
		if (markerIndex >= 0) {
			String prefix = template.substring(0, markerIndex);
			int formatType = Integer.valueOf(template.substring(markerIndex + 1, markerIndex + 2));
			String formattedText;
			if (value1 == value2) {
				formattedText = new StringBuilder(String.valueOf(prefix)).append("Max: ").append(formatValue(value1, formatType)).toString();
			} else {
				String currentPart = new StringBuilder(String.valueOf(prefix)).append("Current: ").append(formatValue(value1, formatType)).toString();
				formattedText = new StringBuilder(String.valueOf(currentPart)).append("\nNext: ").append(formatValue(value2, formatType)).toString();
			}
			this.text = new StringBuilder(String.valueOf(formattedText)).append(template.substring(markerIndex + 2, template.length())).toString();
		} else {
			this.text = template;
		}
	}

	final void drawScaled(GameCanvas canvas, int scale) {
		// Sizes come from the bitmap each call, so scale is a percentage of the original size and
		// is drawn centred in the view.
		int origWidth = image.bitmap.getWidth();
		int origHeight = image.bitmap.getHeight();
		this.image.resize(origWidth * scale / 100, (origHeight * scale) / 100);
		image.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);
	}

	final void drawValueBadge(GameCanvas canvas, ChildContainer container, int value, int x, int y, int anchor) {
		int badgeX = 0;
		int badgeWidth = 0;
		AnimatedButton button = null;
		GameImage icon = iconSet.loadImage(18, 2);
		badgeX = x;
		// Width is 32 per digit plus the icon's width, and is used only for anchoring.
		badgeWidth = String.valueOf(value).length() * 32 + (int) icon.getWidth();
		if ((anchor & 8) == 8) {
			badgeX -= badgeWidth;
		} else {
			if ((anchor & 1) == 1) {
				badgeX -= badgeWidth / 2;
			}
		}
		if ((anchor & 32) == 32) {
			y -= 70;
		} else {
			if ((anchor & 2) == 2) {
				y -= 35;
			}
		}
		// The icon is drawn only without a container; the digits are drawn either way.
		if (container == null)
			canvas.drawImage(icon, badgeX, y);
		// Anchor 20 sets none of the bits drawDigits checks, so the digits start exactly at the
		// given offset.
		drawDigits(canvas, this.iconSet.loadImage(8, 9), badgeX + 187, y + 28, 32, 41, value, 28, 20);
		// A found child 1000 stops later calls from adding a second button.
		if (container != null && container.findChildById(1000) == null) {
			button = new AnimatedButton(badgeX, y, iconSet.loadImage(18, 26));
			button.modal = true;
			button.frameCounter = 1000;
			button.handler = new ClickAction(container, 5000);
			container.addChild(button);
		}
	}

	private static String formatValue(int value, int formatType) {
		String result = "";
		switch (formatType) {
		// Code 4 adds "%", 3 adds "Gold", 0 and 1 add localized unit strings, and 1 also divides
		// by 1000.0, so 1500 becomes "1.5". Code 2 prefixes "+" for positive values.
		case 4:
			result = new StringBuilder(String.valueOf(result)).append(value).toString();
			result = new StringBuilder(String.valueOf(result)).append("%").toString();
			break;
		case 5:
			// Falls through into default, so 5 becomes "-5" and 0 stays "0".
			String sign1 = "";
			if (value > 0) sign1 = "-";
			result = new StringBuilder(String.valueOf(result)).append(sign1).toString();
		default:
			result = new StringBuilder(String.valueOf(result)).append(value).toString();
			break;
		case 3:
			result = new StringBuilder(String.valueOf(result)).append(value).toString();
			result = new StringBuilder(String.valueOf(result)).append("Gold").toString();
			break;
		case 0:
			result = new StringBuilder(String.valueOf(result)).append(value).toString();
			String label = GameView.context.getString(R.string.unit_percent);
			result = new StringBuilder(String.valueOf(result)).append(label).toString();
			break;
		case 1:
			result = new StringBuilder(String.valueOf(result)).append(value / 1000.0).toString();
			label = GameView.context.getString(R.string.unit_seconds);
			result = new StringBuilder(String.valueOf(result)).append(label).toString();
			break;
		case 2:
			String sign = "";
			if (value > 0) sign = "+";
			result = new StringBuilder(String.valueOf(result)).append(sign).toString();
			result = new StringBuilder(String.valueOf(result)).append(value).toString();
			break;
		}
		return result;
	}

	// Returns true once the effect has reached full size
	final boolean drawEffect(GameCanvas canvas, int x, int y, int w, int h, int frame, int type) {
		// frame is clamped to 4, so scalePercent runs 60, 70, 80, 90, 100 and the method returns true
		// from frame 4 on. Type 2 leaves frame unchanged, so it returns true only when frame is
		// exactly 100.
		int maxFrames = 4;
		int clampedFrame = frame > maxFrames ? maxFrames : frame;

		int centerX = w / 2 + x;
		int centerY = h / 2 + y;

		int currWidth = w;
		int currHeight = h;

		int scalePercent = 100;

		scalePercent -= (maxFrames - clampedFrame) * 10;

		switch (type) {
		case 0:
			this.drawScaled(canvas, scalePercent);
			frame = scalePercent;
			break;
		case 1:
			// The panel is centred on the full rect, then four rounded layers 6, 16 and 22 in from
			// a 22-wide border draw the frame. At frame 0 with width 400, scale 60 gives 240.
			x = centerX - (w * scalePercent / 200);
			y = centerY - (h * scalePercent / 200);
			currWidth = w * scalePercent / 100;
			currHeight = h * scalePercent / 100;
			canvas.fillRoundRect(x - 22, y - 22, currWidth + 44, currHeight + 44, 8, 1591055);
			canvas.fillRoundRect(x - 22 + 6, y - 22 + 6, currWidth + 44 - 12, currHeight + 44 - 12, 8, 6737214);
			canvas.fillRoundRect(x - 22 + 16, y - 22 + 16, currWidth + 44 - 32, currHeight + 44 - 32, 8, 12185706);
			canvas.fillRoundRect(x - 22 + 22, y - 22 + 22, currWidth + 44 - 44, currHeight + 44 - 44, 8, 16777215);
			frame = scalePercent;
			break;
		case 2:
			GameImage effectImage = null;
			int baseOpacity = 140;
			// Opacity rises from 0 to 255 over frames 0 to 140, while the image grows to 120% and
			// shrinks back to 100% at frame 140. It is drawn at x, y, not at the centre.
			int scale = frame > baseOpacity ? baseOpacity : frame;
			canvas.setAlpha(scale * 0xFF / baseOpacity);
			// shrink back after overshooting 120%
			if (scale >= 120) {
				scale = 120 - (scale - 120);
			}
			effectImage = iconSet.loadImage(8, 6);
			currWidth = effectImage.bitmap.getWidth();
			currHeight = effectImage.bitmap.getHeight();
			effectImage.resize(currWidth * scale / 100, scale * currHeight / 100);
			effectImage.drawAligned(canvas, x, y, 3);
			canvas.setAlpha(0xFF);
			break;
		case 3:
			// Falls through to default, so this style also finishes at scale 100.
			effectImage = iconSet.loadImage(18, 22);
			currWidth = effectImage.bitmap.getWidth();
			currHeight = effectImage.bitmap.getHeight();
			effectImage.resize(currWidth * scalePercent / 100, currHeight * scalePercent / 100);
			effectImage.drawAligned(canvas, GameView.centerX, GameView.centerY, 3);
		default:
			frame = scalePercent;
			break;
		}
		return frame == 100;
	}
}
