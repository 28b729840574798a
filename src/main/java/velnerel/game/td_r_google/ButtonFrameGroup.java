/*
 * Draws a row or column of equal-sized frames and tracks which one the user picks. onPress finds
 * the frame under the touch and stores its bounds and index in activeIndex. onDrag, which this
 * class treats as the release, confirms the pick only if the point is still inside those bounds,
 * then records pressedIndex and pressTime. draw walks the frames in the same order as onPress,
 * stepping by frameHeight or frameWidth, and gives the confirmed frame a short zoom driven by
 * pressTime.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.Geometry;

public final class ButtonFrameGroup extends BaseScene {

    public int frameCount, frameWidth, frameHeight;
    GameImage[] normalFrames = null; // images drawn for frames that are not chosen
    GameImage[] pressedFrames = null; // images drawn for the chosen frame
    String[] labels = null;
    boolean vertical = true; // true=vertical list, false=horizontal strip
    int pressedIndex = 0; // last confirmed frame index
    int pressX, pressY, pressWidth, pressHeight; // frame hit on press, checked on release
    long pressTime = 0L; // confirm timestamp for the zoom animation

    /**
     * Callers pass scale 0.0 to draw the image unscaled at its top-left corner. Any other value
     * resizes the stored image from its bitmap size, then draws it aligned around its vertical
     * middle at y. Alpha is reset to 255 at the end so the dimming never carries over to the next
     * frame.
     */
    private void drawFrame(GameCanvas canvas, int x, int y, int index, double scale, boolean pressed) {
        if (index == activeIndex) {
            canvas.setAlpha(128); // dim the frame being pressed
        }

        if (pressed) {
            if (pressedFrames != null) {
                if (scale == 0.0) {
                    canvas.drawImage(pressedFrames[index], x, y);
                } else {
                    pressedFrames[index].resize((int)(pressedFrames[index].bitmap.getWidth() * scale),
                            (int)(pressedFrames[index].bitmap.getHeight() * scale));
                    pressedFrames[index].drawAligned(canvas, x,
                            pressedFrames[index].bitmap.getHeight() / 2 + y, 6);
                }
			} else canvas.fillRoundRect(x, y, frameWidth,frameHeight, 8, 0); // no images: black box
        } else if (normalFrames != null) {
            if (scale == 0.0) {
                canvas.drawImage(normalFrames[index], x, y);
            } else {
                normalFrames[index].resize((int)(normalFrames[index].bitmap.getWidth() * scale),
                        (int)(normalFrames[index].bitmap.getHeight() * scale));
                normalFrames[index].drawAligned(canvas, x,
                        normalFrames[index].bitmap.getHeight() / 2 + y, 6);
            }
		} else canvas.fillRoundRect(x, y, frameWidth,frameHeight, 8, 16777215); // no images: white box

        canvas.setAlpha(255);
    }

    @Override
    public final void draw(GameCanvas canvas) {
        int x = rectX, y = rectY;
        long delta = System.currentTimeMillis() - pressTime;
        if (delta > 500L) delta = 500L;
        // delta is clamped to 500 ms, so the angle runs from 0 at confirm to 180 at 500 ms and
        // then stays at 180; the scale is 1 plus a tenth of headingCos of that angle.
        double scale = (Geometry.headingCos(delta * 180L / 500L) * 10.0 + 100.0) / 100.0;

        for (int i = 0; i < frameCount; ++i) {
            // The confirmed frame gets the zoom only while touchState still equals its index;
            // onDrag sets touchState to pressedIndex on confirm.
            if (pressedIndex == i) {
                if (touchState == i) {
                    drawFrame(canvas, x, y, i, scale, true);}
				else drawFrame(canvas, x, y, i, 0.0, false);
            } else if (touchState == i) {
                drawFrame(canvas, x, y, i, 0.0, true);}
			else drawFrame(canvas, x, y, i, 0.0, false);

            if (vertical) y += frameHeight; else x += frameWidth;
        }
    }

    @Override
    public final boolean onPress(int x, int y) {
        if (!contains(x, y)) return false;
        int frameX = rectX, frameY = rectY;
        for (int i = 0; i < frameCount; ++i) {
            // Bounds are strict here, so a touch exactly on a frame edge hits nothing, while
            // onDrag accepts the left and top edges.
            if (x > frameX && y > frameY && frameX + frameWidth > x && frameY + frameHeight > y) {
                pressX = frameX; pressY = frameY;
                pressWidth = frameWidth; pressHeight = frameHeight;
                activeIndex = i; return true;
            }
            if (vertical) frameY += frameHeight; else frameX += frameWidth;
        }
        return false;
    }

    @Override
    public final boolean onDrag(int x, int y) {
        // activeIndex is -1 when no press landed on a frame, so a release without a prior hit
        // always cancels.
        if (activeIndex >= 0 && x >= pressX && x < pressX + pressWidth &&
                y >= pressY && y < pressY + pressHeight) { // released on the pressed frame
            pressX = -10000; // invalidate the pressed region
            pressedIndex = activeIndex;
            pressTime = System.currentTimeMillis();
            activeIndex = -1;
            touchState = pressedIndex;
            return true;
        } else { // released elsewhere: cancel without firing
            activeIndex = -1;
        }
        return false;
    }
}
