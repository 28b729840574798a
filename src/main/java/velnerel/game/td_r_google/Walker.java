/*
 * Draws a basic path walker. Each draw runs update, then plays dying, ability or walking
 * animations according to state.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

public class Walker extends Creep {
	public Walker() {
		this.width = 32;
		this.height = 36;
		this.animSetId = 8;
	}

	/**
	 * Called when the ability animation finishes.
	 * Base implementation does nothing; subclasses override for skills/effects.
	 */
	@Override
	void onComplete() {
	}

	@Override
	final void draw(GameCanvas canvas) {
		update();
		switch (this.state) {
			// Dying plays animation 3 once; when it wraps, state becomes 10 and this frame draws
			// nothing.
			case 9: // dying
				flipped = this.facing > 180;
				this.image.looping = false;
				this.image.playIfChanged(3, this.animSpeed);
				if (!this.image.wrapped) {
					break;
				}
				this.state = 10;
				return;
			// The ability animation holds the path clock until it wraps, then hands off to
			// onComplete. This base onComplete leaves state unchanged.
			case 3: // ability animation
				
				flipped = this.facing > 180;
				pauseTimer();
				this.image.playIfChanged(4, this.animSpeed);
				this.image.looping = false;
				if (this.image.wrapped) {
					onComplete();
				}
				break;
			default:
				flipped = false;
				// If tryFlee switches to state 3, this frame still shows the walk animation, and
				// the resume below is skipped.
				tryFlee();
				int heading = this.facing;
				// Same heading mapping as Shooter: 45–134 gives 2, 135–224 gives 0, 225–315 gives
				// mirrored 2, and anything else gives 1.
				if (heading >= 45 && heading <= 315) {
					if (heading < 135) {
						this.image.playIfChanged(2, this.animSpeed);
					} else if (heading < 225) {
						this.image.playIfChanged(0, this.animSpeed);
					} else if (heading <= 315) {
						flipped = true;
						this.image.playIfChanged(2, this.animSpeed);
					}
				} else {
					this.image.playIfChanged(1, this.animSpeed);
				}
				if (this.state == 0 && this.target == null) {
					resumeTimer();
				}
				break;
		}
		if (flipped) {
			this.image.drawTinted(canvas, this.posX, this.posY);
		} else {
			this.image.draw(canvas, this.posX, this.posY);
		}
		drawHealthBar(canvas);
		this.y = this.posY;
	}

}
