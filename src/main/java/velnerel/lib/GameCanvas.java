/*
 * Wraps an Android Canvas over one bitmap and adds a small drawing API: text placed by anchor
 * flags with optional outline effects, filled shapes, gradient strips, aligned or flipped images,
 * and a stack of saved clip rectangles. Four shared Paint objects hold the state that later calls
 * reuse. setAlpha, setFillColor and the text colour setters change that state, and it stays in
 * effect until changed again. setScale scales the canvas and also records reciprocal factors,
 * which createSubImage and GameImage read to undo that scale. The font metric fields are
 * recomputed whenever the text size changes.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;

import java.util.ArrayList;

import velnerel.game.td_r_google.BaseScene;

public final class GameCanvas extends Canvas {

	/**
	 * Font ascent, a negative value; drawAlignedText subtracts it so the y it receives marks the
	 * top of the text rather than the baseline.
	 */
	public int ascent;
	/**
	 * Like latinCharWidth, an average width in whole pixels over ten sample characters, replaced
	 * by updateMetrics as soon as the constructor finishes.
	 */
	public int cjkCharWidth;
	private int textColor;
	/**
	 * RGB used only by text effect -2, as the outline colour.
	 */
	private int effectColor;
	/**
	 * Descent minus ascent, the height that drawAlignedText uses for its bottom and centre
	 * anchors.
	 */
	public int lineHeight;
	public int latinCharWidth;
	/**
	 * In drawAlignedText, -2 strokes an outline under the text, -3 draws two offset outlines and
	 * no fill, and any other value draws plain text.
	 */
	private int textEffect;
	char[] charBuffer;
	Rect clipBounds;
	public Bitmap bitmap;
	RectF rectBuffer;
	int tempCount;
	public Paint strokePaint;
	public float strokeWidth;
	/**
	 * Reciprocals of the factors last passed to setScale, 1 by default. GameImage divides by them
	 * to reach device pixels after it resets the matrix.
	 */
	public float scaleX, scaleY;
	public Paint fillPaint, textPaint, imagePaint, linePaint;
	int[] palette;
	/**
	 * Rectangles pushed by saveClip and popped last-in first-out by restoreClip.
	 */
	ArrayList<Rect> clipStack;

	public GameCanvas(Bitmap bitmap) {
		super(bitmap);
		strokePaint = null;
		strokeWidth = 2.0f;
		scaleX = 1.0f;
		scaleY = 1.0f;
		textColor = 0xffffff;
		textEffect = -1;
		effectColor = 0;
		cjkCharWidth = 11;
		latinCharWidth = 6;
		charBuffer = new char[1];
		rectBuffer = new RectF();
		tempCount = 0;
		palette = (new int[] { 0xbf0000, 0xbf00, 0xbf, 0xbfbf00, 0xff961b,
				0xbf00bf, 0xbfbfbf, 0x4f4f4f });
		clipStack = new ArrayList<>();
		this.bitmap = bitmap;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setSubpixelText(true);
		textPaint.setLinearText(true);
		// Both text paints start at Layout.lineSpacing, and the updateMetrics call at the end
		// derives the metric fields from that size.
		textPaint.setTextSize(Layout.lineSpacing);
		strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setSubpixelText(true);
		strokePaint.setLinearText(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTextSize(Layout.lineSpacing);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		updateMetrics();
	}

	/**
	 * Fills a pie wedge of radius 37 centred on the point. Android measures angles clockwise from
	 * three o'clock, so -90 starts at twelve o'clock, and a sweep of 90 fills the top-right
	 * quarter.
	 */
	public static void drawProgressRing(GameCanvas canvas, int centerX,
			int centerY, int sweepAngle) {
		int radius = 37;
		canvas.fillArc(centerX - radius, centerY - radius, 2 * radius,
				2 * radius, -90, sweepAngle);
	}

	/**
	 * Updates font metrics based on current paint settings
	 */
	private void updateMetrics() {
		// The cast truncates the total before the division by ten, so a run measuring 115.6 pixels
		// gives 115 / 10 = 11.
		cjkCharWidth = (int) textPaint
				.measureText("\uac00\ub098\ub2e4\ub77c\ub9c8\ubc14\uc0ac\uc544\uc790\ucc28") / 10;
		// ascent() is negative, so its negation plus descent() is the full height, for example 15
		// + 5 = 20.
		lineHeight = (int) ((textPaint.ascent() * -1) + textPaint.descent());
		ascent = (int) textPaint.ascent();
		latinCharWidth = (int) textPaint.measureText("ABCDEFGHIJ") / 10;
	}

	/**
	 * Measures the width of a single character
	 */
	public final float measureChar(char ch) {
		charBuffer[0] = ch;
		return textPaint.measureText(charBuffer, 0, 1);
	}

	/**
	 * Measures the width of a text string
	 */
	public final float measureText(String text) {
		return textPaint.measureText(text);
	}

	/**
	 * Draws styled text with anchor at top-left
	 */
	public final float drawStyledText(String text, float x, float y) {
		// Anchor 20 skips measuring, so this returns 0 rather than the text width.
		return drawAlignedText(text, x, y, 20);
	}

	/**
	 * Draws styled text with specified anchor alignment. Supports shadow/outline effects.
	 * Anchor flags: 8=right, 1=horizontal center, 32=bottom, 2=vertical center; 20=top-left
	 */
	public final float drawAlignedText(String text, float x, float y, int alignment) {
		float width = 0.0f;
		// Null or empty text draws nothing and returns 0.
		if (text == null || text.length() == 0)
			return width;
		// Converts the top y to a baseline: with ascent -15, a y of 100 gives a baseline at 115.
		y -= ascent;
		// The bits of 20 are never tested. Any anchor without bit 8, 1, 32 or 2 also places the
		// top-left at (x, y), but the text is measured.
		if (alignment != 20) {
			width = textPaint.measureText(text);
			if ((alignment & 8) == 8)
				x -= width;
			else if ((alignment & 1) == 1)
				x -= width / 2.0f;
			// Bit 8 wins over bit 1, and bit 32 wins over bit 2. Bottom anchor example: ascent
			// -15, lineHeight 20 and y 100 give a baseline of 95, so the descent ends at 100.
			if ((alignment & 0x20) == 32)
				y -= lineHeight;
			else if ((alignment & 2) == 2)
				y -= lineHeight / 2;
		}
		// Effect -2 draws a half-transparent outline 4 wide, then breaks to the normal fill, which
		// is painted over it. Effect -3 returns before the fill.
		switch (textEffect) {
		case -2: //made for disabled buttons' letters
			strokePaint.setARGB(128, (effectColor >> 16) & 0xff, 
					(effectColor >> 8) & 0xff, effectColor & 0xff);
			strokePaint.setStrokeWidth(4.0f);
			drawText(text, x, y, strokePaint);
			break;
		case -3:
			strokePaint.setStrokeWidth(2.0f);
			strokePaint.setColor(0x50ffffff);
			// The light outline is shifted one device pixel right and down, because the canvas is
			// scaled by the inverse of scaleX and scaleY. The dark outline then goes on top at the
			// true position.
			drawText(text, scaleX + x, scaleY + y, strokePaint);
			strokePaint.setColor(0x80404040);
			drawText(text, x, y, strokePaint);
			return width;
		}
		drawText(text, x, y, textPaint);
		return width;
	}
	
	/**
	 * Creates a subimage from an area in current canvas. 
	 * This also scales the image.
	 */
	public final GameImage createSubImage(int width, int height) {
		// Copies from the bitmap's top-left corner a region of width times GameView.scaleX by
		// height times GameView.scaleY, then resizes it by this canvas's reciprocal scale. If
		// GameView.scaleX is 2 and setScale(2, 2) was called, a width of 100 reads 200 pixels and
		// yields a 100-pixel image.
		GameImage img = new GameImage();
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
				
		img.bitmap = Bitmap.createBitmap( bitmap, 0, 0,
				(int)(width * GameView.scaleX), (int)(height * GameView.scaleY), matrix, true);
		img.width = img.bitmap.getWidth();
		img.height = img.bitmap.getHeight();
		return img;
	}
	
	/**
	 * Resets the clip and alpha
	 */
	public final void reset() {
		// REPLACE ignores the saved clips, and the clip stack itself is left unchanged.
		setClipRect(0, 0, GameView.designWidth, GameView.designHeight);
		setAlpha(0xff);
	}

	/**
	 * Sets the font size for text rendering
	 */
	public final void setFontSize(float size) {
		textPaint.setTextSize(size);
		strokePaint.setTextSize(size);
		// A new size changes ascent, lineHeight and both width fields, so all of them are
		// recomputed.
		updateMetrics();
	}
	
	/**
	 * scale() multiplies the existing matrix, but scaleX and scaleY keep only the reciprocals of
	 * this call's factors. The line stroke width becomes sy in logical units.
	 */
	public final void setScale(float sx, float sy) {
		scale(sx, sy);
		strokeWidth = sy;
		scaleX = 1/sx;
		scaleY = 1/sy;
		linePaint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Draws a full 360-degree arc with linePaint, which has STROKE style, so the colour and width
	 * come from linePaint rather than fillPaint.
	 */
	public final void fillEllipse(float x, float y, float width, float height) {
		rectBuffer.set(x, y, (x+width), (y+height));
		drawArc(rectBuffer, 0f, 360f, true, linePaint);
	}

	public final void setFillColor(int rgb) {
		// Keeps fillPaint's current alpha: an alpha of 0x80 with rgb 0x00ff00 makes both paints
		// 0x8000ff00.
		int alpha = fillPaint.getAlpha() << 24;
		fillPaint.setColor(alpha | rgb);
		linePaint.setColor(alpha | rgb);
	}

	public final void clearRect(int width, int height, int alpha) {
		// Fills black at the given alpha from the origin, then restores full alpha; the fill
		// colour stays black afterwards.
		setAlpha(alpha);
		setFillColor(0);
		fillRect(0, 0, width, height);
		setAlpha(0xff);
	}

	public final void setClipRect(int x, int y, int width, int height) {
		// REPLACE discards the current clip instead of intersecting with it.
		clipRect(x, y, x+width, y+height, Region.Op.REPLACE);
	}
	
	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int sweepAngle) {
		// fillRoundRect can leave fillPaint in FILL_AND_STROKE, so the style is reset here.
		rectBuffer.set(x, y, x+width, y+height);
		fillPaint.setStyle(Paint.Style.FILL);
		drawArc(rectBuffer, startAngle, sweepAngle, true,
				fillPaint);
	}

	/**
	 * Replaces the clip with the scene's rectangle, built from its rectX, rectY, rectW and rectH.
	 */
	public final void clipToEntity(BaseScene entity) {
		clipRect(entity.rectX, entity.rectY,entity.rectX+entity.rectW, entity.rectY + entity.rectH, 
				Region.Op.REPLACE);
	}

	/**
	 * Draws a image at specified position. 
	 * It internally calls drawImageAligned(img,x,y,20)
	 */
	public final void drawImage(GameImage img, int x, int y) {
		drawImageAligned(img, x, y, 20);
	}

	/**
	 * Draws image with anchor alignment.
	 * Anchor flags: 20=top-left
	 */
	public final void drawImageAligned(GameImage img, int x, int y, int alignment) {
		// Any exception, such as a null image or bitmap, is caught and only its message is
		// printed, so nothing is drawn.
		try {
			int width = img.bitmap.getWidth();
			int height = img.bitmap.getHeight();

			// Same anchor bits as drawAlignedText, applied to the bitmap's pixel size: with width
			// 64 and flag 1, the left edge is x - 32.
			if ((alignment & 8) == 8)
				x -= width;
			else if ((alignment & 1) == 1)
				x -= width / 2;

			if ((alignment & 0x20) == 32)
				y -= height;
			else if ((alignment & 2) == 2)
				y -= height / 2;

			drawBitmap(img.bitmap, x, y, imagePaint);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Draws a portion of image.
	 */
	public final void drawImageClipped(GameImage image, int clipX, int clipY,
			int offsetX, int clipWidth, int clipHeight) {
		// Draws the image shifted left by offsetX, so the strip that starts offsetX pixels into it
		// appears at clipX. The clip saved here is then put back.
		saveClip();
		// Goes through this class's clipRect override, so the last two values are a width and a
		// height.
		clipRect(clipX, clipY, clipWidth, clipHeight);
		drawImageAligned(image, clipX - offsetX, clipY, 20);
		restoreClip();
	}

	public final void resetClipStack() {
		clipStack.clear();
		// Drops every saved clip and replaces the clip with the full design area.
		clipRect(0f, 0f, GameView.designWidth, GameView.designHeight, Region.Op.REPLACE);
	}

	public final void setAlpha(int alpha) {
		// Only textPaint's alpha is checked, so the four paints are expected to share one alpha;
		// linePaint's alpha is not changed here.
		if (textPaint.getAlpha() != alpha) {
			textPaint.setAlpha(alpha);
			imagePaint.setAlpha(alpha);
			strokePaint.setAlpha(alpha);
			fillPaint.setAlpha(alpha);
		}
	}

	public final void setTextColorAndEffect(int color, int effect) {
		setTextColor(color);
		textEffect = effect;
	}

	public final void setTextColor(int rgb) {
		// The alpha comes from fillPaint, not from textPaint; textColor keeps only the RGB passed
		// in.
		textPaint.setColor(((fillPaint.getAlpha() << 24) | rgb));
		textColor = rgb;
	}
	
	public final int getTextColor() {
		return textColor;
	}
	
	public final void setTextEffect(int effect){
		textEffect = effect;
	}
	
	public final int getTextEffect(){
		return textEffect;
	}

	public final void fillScreen(int rgb) {
		// Forces full opacity, so every pixel inside the clip is covered.
		drawColor(0xff000000 | rgb);
	}

	public final void fillRect(int x, int y, int width, int height) {
		fillPaint.setStyle(Paint.Style.FILL);
		drawRect(x, y, x+width, y+height, fillPaint);
	}

	public final void fillRoundRect(int x, int y, int width, int height,
			int corner, int color) {
		// Negative sizes draw nothing. Otherwise fillPaint keeps the new colour and
		// FILL_AND_STROKE style after the call.
		if ((width < 0) || (height < 0))
			return;
		setFillColor(color);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rectBuffer.set(x, y, x+width, y+height);
		drawRoundRect(rectBuffer, corner, corner, fillPaint);
	}

	public final void drawBox(int x, int y, int width, int height) {
		// Uses fillPaint's current colour, alpha bits included, with a corner radius of 3.
		fillRoundRect(x, y, width, height, 3, fillPaint.getColor());
	}

	public final void drawGradientBar(int x, int y, int width) {
		// Draws a strip 4 pixels tall and width + 1 wide, black at the top to white at the bottom;
		// a new drawable is built on each call.
		int[] colors = { 0xff000000, 0xffffffff };
		GradientDrawable bar = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		bar.setBounds(x, y, x + width + 1, y + 3 + 1);
		bar.draw(this);
	}

	public final void drawBevel(int x, int y, int width, int height) {
		int[] colors = { 0xff000000, 0xff808080, 0xffffffff };
		GradientDrawable bevel = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		// The bounds reach width and height on each side of (x, y), so the band is centred on that
		// point.
		bevel.setBounds(x - width, y - height, x + width + 1, y + height + 1);
		bevel.draw(this);
	}

	public final void drawHorizontalGradient(int x, int y, int width) {
		int[] colors = { 0xffffffff, 0xff000000, 0xffffffff };
		GradientDrawable bevel = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		bevel.setBounds(x, y, x + width + 1, y + 1);
		bevel.draw(this);
	}

	public final void drawDropShadowBox(int x, int y, int width, int height) {
		int[] colors = { 0xff000000, 0 };
		// Setting the colour to black makes the drawRect below stroke a black outline. Three
		// gradients then fade from black to transparent: 3-pixel strips along the right and bottom
		// edges, and a 2-pixel piece at the corner.
		setFillColor(0);
		drawRect(x, y, x+width, y+height, linePaint);
		GradientDrawable shadow = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		shadow.setBounds(x + width, y + 3, x + width + 3, y + height);
		shadow.draw(this);
		shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				colors);
		shadow.setBounds(x + 3, y + height, x + width, y + height + 3);
		shadow.draw(this);
		shadow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				colors);
		shadow.setBounds(x + width, y + height, x + width + 2, y + height + 2);
		shadow.draw(this);
	}

	public final void drawImageFlippedV(GameImage img, int x, int y) {
		int width = img.bitmap.getWidth();
		int height = img.bitmap.getHeight();

		// The image is centred horizontally on x, and y is its top edge.
		x -= width / 2;

		Matrix matrix = new Matrix();
		// Flipping y about 0 and then translating by height + y makes the upside-down image cover
		// rows y to y + height.
		matrix.setTranslate(x, height + y);
		matrix.preScale(1.0f, -1.0f);

		drawBitmap(img.bitmap, matrix, imagePaint);
	}

	public final void drawImageMirrored(GameImage img, int x, int y,
			int alignment) {
		int width = img.bitmap.getWidth();
		int height = img.bitmap.getHeight();

		if ((alignment & 8) == 8)
			x -= width;
		else if ((alignment & 1) == 1)
			x -= width / 2;
		if ((alignment & 0x20) == 32)
			y -= height;
		else if ((alignment & 2) == 2)
			y -= height / 2;

		Matrix matrix = new Matrix();
		// After the anchor shift, the mirrored image covers columns x to x + width.
		matrix.setTranslate(width + x, y);
		matrix.preScale(-1.0f, 1.0f);

		drawBitmap(img.bitmap, matrix, imagePaint);
	}

	public final void saveClip() {
		// The bounds are in the canvas coordinates at save time and are reapplied with REPLACE, so
		// the matrix should be the same when restoreClip runs.
		clipBounds = getClipBounds();
		clipStack.add(clipBounds);
	}

	public final void restoreClip() {
		int last = clipStack.size();
		// With an empty stack the clip stays as it is.
		if (last > 0) {
			clipBounds = clipStack.get(last - 1);
			clipStack.remove(--last);
			setClipRect(clipBounds.left, clipBounds.top, clipBounds.width(),
					clipBounds.height());
		}
	}

	public final void strokeLine(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2, linePaint);
	}

	/**
	 * Overrides the four-int Canvas.clipRect, whose last two values are right and bottom. Every
	 * four-int call on this class therefore passes a width and a height, and the clip is
	 * intersected, not replaced.
	 */
	@Override
	public final boolean clipRect(int x, int y, int width, int height) {
		return super.clipRect(x, y, x + width, y + height);
	}
	
	@Override
	public final void setBitmap(Bitmap b) {
		// Keeps the field in step so createSubImage reads from the new target.
		bitmap = b;
		super.setBitmap(b);
	}
	
	public final void clearColorFilter(){
		imagePaint.setColorFilter(null);
	}
	
	public final void setGrayscale(){
		ColorMatrix cm = new ColorMatrix();
	    // Saturation 0 makes later bitmaps drawn with imagePaint grey until clearColorFilter is
	    // called.
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    imagePaint.setColorFilter(f);
	}
	
	public final void setDisabledText(int color){
		// With effect -2 and a grey effectColor, drawAlignedText strokes a half-transparent grey
		// outline under text drawn in the given colour.
		setTextColorAndEffect(color, -2);
		effectColor = 0x808080;
	}
}
