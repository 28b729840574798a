/*
 * Plays one group of an AnimSet. setAnimSet binds the set and painter, and start or playIfChanged
 * picks a group and sets uniform frame durations. Each draw or drawTinted paints the current
 * frame's parts at their offsets, then calls advance, which steps frames by time elapsed on the
 * game clock or system clock. When unit is set, draw also tints by the unit's status and overlays
 * shield and root icons.
 */
package velnerel.lib.anim;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import velnerel.game.td_r_google.BaseScene;
import velnerel.game.td_r_google.Creep;
import velnerel.game.td_r_google.GameClock;
import velnerel.game.td_r_google.TextureCache;
import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;

public final class AnimationPlayer {

	public Creep unit;

	/**
	 * Copy of frameIndex, updated only when advance moves to a new frame.
	 */
	public int currentFrame;

	public int loopLength;

	public int animId;

	public int frameCount;

	public boolean finished;

	/**
	 * Set once playback passes the last frame, looping or not. start clears it.
	 */
	public boolean wrapped;

	/**
	 * When false, each frame's duration is zeroed after one showing, so later passes step through
	 * that frame on the next advance. start sets it true.
	 */
	public boolean keepTiming;

	public boolean visible;

	public boolean looping;

	public AnimSet animSet;

	public AnimFrames frames;

	public int frameIndex;

	long lastFrameTime;

	public int[] frameDurations;

	public boolean useSystemClock;

	public TextureCache sprites;

	public AnimationPlayer() {
		unit = null;
		currentFrame = 0;
		loopLength = 0;
		animId = 0;
		frameCount = 0;
		finished = false;
		wrapped = false;
		keepTiming = false;
		visible = true;
		looping = true;
		animSet = null;
		frames = null;
		frameIndex = 0;
		useSystemClock = false;
	}

	private long now() {
		return useSystemClock ? System.currentTimeMillis()
							  : GameClock.elapsedTime();
	}

	/**
	 * Moves at most one frame per call, carrying over leftover time capped below one frame. For
	 * example, with duration 100, lastFrameTime 0 and now 250, elapsed is 150 and gets clamped to
	 * 99, lastFrameTime becomes 151 and the index moves on. A non-looping run stops on its last
	 * frame.
	 */
	private void advance() {
		if (!finished) {
			long now = now();
			long elapsed = now - lastFrameTime;

			if (elapsed > frameDurations[frameIndex]) {
				elapsed -= frameDurations[frameIndex];
				if (elapsed > frameDurations[frameIndex]) {
					elapsed = frameDurations[frameIndex] - 1;
				}
				if (!keepTiming) {
					frameDurations[frameIndex] = 0;
				}

				lastFrameTime = now - elapsed;
				if (++frameIndex >= loopLength) {
					wrapped = true;
					if (looping) {
						frameIndex = 0;
					} else {
						finished = true;
						frameIndex--;
					}
				}
				currentFrame = frameIndex;
			}
		}
	}

	/**
	 * Setting animId to -1 forces the next playIfChanged to start.
	 */
	public final void setAnimSet(AnimSet anim) {
		sprites = BaseScene.painter;
		animSet = anim;
		animId = -1;
	}

	public final void playIfChanged(int id, int delay) {
		if (animId != id) {
			start(id, delay);
		}
	}

	/**
	 * Every frame gets the same duration cast through short, so values over 32767 wrap negative.
	 */
	public final void start(int id, int duration) {
		frames = animSet.animations[id];
		frameDurations = new int[frames.frameCount];
		wrapped = false;
		frameIndex = 0;
		frameCount = frames.frameCount;
		animId = id;
		loopLength = frameCount;
		lastFrameTime = now();
		finished = false;
		looping = true;

		for (int i = 0; i < frames.frameCount; i++) {
			frameDurations[i] = ((short) duration);
		}
		keepTiming = true;
	}

	public final void draw(GameCanvas g, int x, int y) {
		if ((frames == null) || (!visible)) {
			return;
		}

		if (unit != null) {
			// Draws a red ellipse under the unit, centred on x horizontally but placed vertically
			// from unit.posY.
			if (unit.marked) {
				g.setFillColor(0xff0000);
				g.fillEllipse(
						(x - 5 - (unit.width / 2)),
						(unit.posY - 5 - (unit.width / 4)),
						(unit.width + 10),
						(unit.width / 2));
			}
			// Only one tint applies, in priority order: stunned, then slowed and burning on even
			// frames only, with boosted checked before burning.
			if (unit.stunned) {
				g.imagePaint.setColorFilter(
						new PorterDuffColorFilter(0x800000ff,
												  PorterDuff.Mode.SRC_ATOP));
			} else if (unit.slowed && this.frameIndex % 2 == 0) {
				g.imagePaint.setColorFilter(
						new PorterDuffColorFilter((unit.slowType != 0)
												  ? 0x80000000
												  : 0x800000ff,
												  PorterDuff.Mode.SRC_ATOP));
			} else if (unit.boosted) {
				g.imagePaint.setColorFilter(
						new PorterDuffColorFilter(0x80ffff00,
												  PorterDuff.Mode.SRC_ATOP));
			} else if (unit.burning) {
				if (this.frameIndex % 2 == 0) {
					g.imagePaint.setColorFilter(
							new PorterDuffColorFilter(0x8000ff00,
													  PorterDuff.Mode.SRC_ATOP));
				}
			}
		}
		for (int part = 0; part < frames.partIds[frameIndex].length;
			 part++) {
			// Stored part ids are 1-based. Subtracting 1 and masking to a byte maps 1 to 0 and 0
			// to 255.
			int partId = (frames.partIds[frameIndex][part] - 1) & 0xFF;

			sprites.drawNamedImage(g, animSet.path, partId,
								   x + frames.offsetX[frameIndex][part],
								   y + frames.offsetY[frameIndex][part]);
		}
		// The frame steps after painting, so this call shows the frame chosen earlier.
		advance();

		// Clearing the tint keeps the overlays below untinted.
		g.imagePaint.setColorFilter(null);

		if (unit != null) {
			if (unit.shield > 0) {
				// Shield icon alternating between frames 9 and 10 every 300 clock units.
				sprites.drawImageFrame(g, 1,
									   ((int) (now() / 300 % 2)) + 9,
									   (unit.posX - (unit.width / 2)) - 10,
									   ((unit.posY - unit.height) - 15),
									   unit.width + 20, unit.height + 15, 20);
			}
			if (unit.rooted) {
				// Root icon alternating between frames 11 and 12 every 200 units, shown only while
				// unit.state is below 9.
				if (unit.state < 9) {
					sprites.drawImageAnchored(g, 1,
									  ((int) (now() / 200 % 2)) + 11,
									  unit.posX,
									  ((unit.posY - unit.height) - 10), 33);
				}
			}
		}
	}

	/**
	 * Paints parts mirrored about x, with only the stunned tint and no overlays.
	 */
	public final void drawTinted(GameCanvas g, int x,
								 int y) {
		if ((frames == null) || (!visible)) {
			return;
		}

		if (unit != null) {
			if (unit.stunned) {
				g.imagePaint.setColorFilter(
						new PorterDuffColorFilter(0x800000ff,
												  PorterDuff.Mode.SRC_ATOP));
			}
		}

		for (int part = 0; part < frames.partIds[frameIndex].length;
			 part++) {
			int partId = (frames.partIds[frameIndex][part] - 1) & 0xFF;
			GameImage image =
					sprites.getNamedImage(animSet.path, partId);
			// For example, x 100, image width 20 and offsetX 5 give tx 75.
			int tx = x - ((int) image.getWidth() + frames.offsetX[frameIndex][part]);

			int ty = y + frames.offsetY[frameIndex][part];

			g.drawImageMirrored(image, tx, ty, 20);
		}
		advance();
		g.imagePaint.setColorFilter(null);
	}
}
