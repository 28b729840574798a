/*
 * Holds one Android bitmap and a display size that can differ from its pixel size, and draws it
 * through a GameCanvas. Images come from a new blank bitmap, an asset stream or a byte array.
 * resize and setWidth change only the display size, which drawRotated and drawAligned use as the
 * destination rectangle. Both draw methods reset the canvas matrix and divide by the canvas's
 * reciprocal scale, so logical positions and sizes still land on the right device pixels.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

public final class GameImage {

	public Bitmap bitmap ;
	/**
	 * Display size; loadFromAsset leaves both at 0 until resize is called.
	 */
	float width;
	float height;
	public boolean isLoaded;
	
	public GameImage() {
		bitmap = null;
		width = 0f;
		height = 0f;
		isLoaded = false;
	}
	
	public static GameImage createBlank(int width, int height) {
		GameImage image = new GameImage();
		image.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.width = width;
		image.height = height;
		return image;
	}

	public static GameImage loadFromAsset(String path) {
		GameImage image = new GameImage();
		// ResourceReader.openAsset picks the language folder; on an IOException, null is returned.
		try (InputStream stream = ResourceReader.openAsset(path)) {
			image.bitmap = BitmapFactory
					.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * Decodes an image into a Image object
	 */
	public static GameImage decode(byte imageData[], int length) {
		GameImage image = new GameImage();
		image.bitmap = BitmapFactory.decodeByteArray(imageData, 0, length);
		image.width = image.bitmap.getWidth();
		image.height = image.bitmap.getHeight();
		return image;
	}

	public final void release() {
		if (bitmap != null)
			bitmap.recycle();
	}

	public final float getWidth() {
		return width;
	}

	public final float getHeight() {
		return height;
	}

	public final void setWidth(int dstWidth) {
		// Keeps the aspect ratio: 200 by 100 set to width 50 becomes 50 by 25.
		height = (dstWidth/width)*height;
		width = dstWidth;
	}

	public final void drawRotated(GameCanvas canvas, float destX, float destY, float angle) {
		// getMatrix yields a copy, which is reset to identity and so drops any setScale factor.
		// Dividing by scaleX (1/sx) puts that factor back: after setScale(2, 2), a destX of 100
		// becomes 200 device pixels. The bitmap is centred on that point and rotated about it, and
		// restore brings back the previous matrix.
		canvas.save();
		Matrix matrix = canvas.getMatrix();
		matrix.reset();
		destX /= canvas.scaleX; destY/=canvas.scaleY;
		float bitmapWidth = width/canvas.scaleX, bitmapHeight = height/canvas.scaleY;
		float drawLeft = destX - (bitmapWidth / 2), drawTop = destY
				- (bitmapHeight / 2);
		matrix.postRotate(angle, drawLeft + (bitmapWidth / 2), drawTop
				+ (bitmapHeight / 2));
		canvas.setMatrix(matrix);
		canvas.drawBitmap(bitmap, null, new RectF(drawLeft, drawTop,
				drawLeft + bitmapWidth, drawTop + bitmapHeight), canvas.imagePaint);
		canvas.restore();
	}

	public final void drawAligned(GameCanvas canvas, float destX, float destY, int alignment) {
		canvas.save();
		Matrix matrix = canvas.getMatrix();
		matrix.reset();
		canvas.setMatrix(matrix);
		destX /= canvas.scaleX; destY/=canvas.scaleY;
		float bitmapWidth = width/canvas.scaleX, bitmapHeight = height/canvas.scaleY;
		// Same anchor bits as drawAlignedText, applied to the scaled display size.
		if ((alignment & 8) == 8)
			destX -= bitmapWidth;
		else if ((alignment & 1) == 1)
			destX -= bitmapWidth / 2;
		if ((alignment & 0x20) == 32)
			destY -= bitmapHeight;
		else if ((alignment & 2) == 2)
			destY -= bitmapHeight / 2;
		canvas.drawBitmap(bitmap, null, new RectF(destX, destY, destX+bitmapWidth, destY+bitmapHeight), canvas.imagePaint);
		canvas.restore();
	}
	
	public final void resize(int width, int height) {
		// Starts from the pixel size, which is kept when both arguments are zero or negative. A 64
		// by 32 bitmap resized to (0, 16) gets width 16 / 32 * 64 = 32.
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		if (width <= 0 && height <= 0)
			return;
		if (width <= 0) {
			this.width = (height / this.height) * this.width;
			this.height = height;
		} else if (height <= 0) {
			setWidth(width);
		} else {
			this.width = width;
			this.height = height;
		}
	}
	
	public final GameCanvas toCanvas() {
		// Drawing on the returned canvas changes this image's bitmap.
		return new GameCanvas(bitmap);
	}

}
