/*
 * Draws a tier-5 guard unit whose animations change partway through its life. Once health drops
 * below 30% of maxHealth (e.g. under 300 of 1000), later frames use animation indices offset by 4
 * and kind rises by 100.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

public final class Brute extends GuardUnit {
	public Brute() {
		this.width = 70;
		this.height = 70;
		this.animSetId = 43;
		this.tier = 5;
	}

	@Override
	final void draw(GameCanvas canvas) {
		if (this.state == 9) {
			this.flipped = this.facing > 180;
			this.image.looping = false;
			this.image.playIfChanged(this.frameBase + 4, this.animSpeed);
			if (this.image.wrapped) {
				this.state = 10;
				return;
			}
			if (this.flipped) {
				this.image.drawTinted(canvas, this.posX, this.posY);
			} else {
				this.image.draw(canvas, this.posX, this.posY);
			}
			this.y = this.posY;
		} else {
			// In the second set, any state below 6 ends the current fight on both sides and
			// returns to walking before the inherited drawing runs.
			if (this.frameBase == 4 && this.state < 6) {
				if (this.target != null) {
					this.target.target = null;
				}
				this.target = null;
				this.state = STATUS_WALKING;
			}
			super.draw(canvas);
		}
		// Below 30% health switches to the second animation set
		if (this.frameBase == 0
				&& this.health < (this.maxHealth * 30) / 100) {
			this.frameBase = 4;
			this.kind = this.kind + 100;
		}
	}

}
