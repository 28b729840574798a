/*
 * Draws a tier-1 guard unit with a charge move. In state 7 it slides from startOffset toward
 * maxDistance with a growing bar. In state 8 it plays a landing animation and rejoins its path
 * further ahead. Other states, except dying, fall through to GuardUnit drawing.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;

public class Charger extends GuardUnit {
	public Charger() {
		this.width = 30;
		this.height = 36;
		this.animSetId = 45;
		this.tier = 1;
		this.startOffset = 0;
		this.barY = 0;
	}

	int maxDistance;
	int chargeCost;
	long chargeStart;
	boolean charging = false;
	int startOffset;
	int barY;

	/**
	 * Scales bar image 34 by (progress + 100) / 100, where progress falls from 100 to 0 as
	 * position nears maxDistance. For example, startOffset -100 and maxDistance 200 give total
	 * 300, so position -100 draws at 200% and position 200 at 100%.
	 */
	void drawCharge(GameCanvas canvas, int position) {
		int range = this.maxDistance;
		int total = Math.abs(this.startOffset) + this.maxDistance;
		int progress = ((range - position) * 100) / total;
		GameImage barImg = BaseScene.painter.getNamedImage(this.image.animSet.path, 34);
		TextureCache.drawResized(canvas, barImg, this.barY + 3, this.maxDistance - 1,
				(barImg.bitmap.getWidth() * (progress + 100)) / 100,
				(barImg.bitmap.getHeight() * (progress + 100)) / 100);
	}

	/**
	 * Widens the hit box by 10 on every side. For example, width 30 accepts points strictly within
	 * 25 of posX.
	 */
	final boolean containsPointWithMargin(int px, int py) {
		int hitWidth = (this.width / 2) + 10;
		int hitHeight = (this.height / 2) + 10;
		int left = this.posX - hitWidth;
		int top = this.posY - hitHeight;
		return px > left && px < left + this.width + 20 && py > top && py < top + this.height + 20;
	}

	@Override
	void draw(GameCanvas canvas) {
		int offset;
		if (this.state == 7) {
			this.image.playIfChanged(5, 200);
			// Offset grows 100 units per second since chargeStart; past maxDistance it clamps and
			// switches to state 8.
			offset = ((int) (long) (((GameClock.elapsedTime() - this.chargeStart) * 100L) / 1000L))
					+ this.startOffset;
			if (offset > this.maxDistance) {
				offset = this.maxDistance;
				this.state = 8;
			}
			drawCharge(canvas, offset);
			this.image.draw(canvas, this.barY, offset);
			this.y = this.id + 10000;
		} else if (this.state == 8) {
			this.image.playIfChanged(6, 200);
			this.image.looping = false;
			if (this.image.wrapped) {
				// Lowering moveBase makes update count chargeCost extra milliseconds of walking;
				// at speed 50, a chargeCost of 1000 puts traveled 50 units further along.
				this.moveBase = this.moveBase - this.chargeCost;
				this.state = STATUS_WALKING;
				resumeTimer();
			}
			this.image.draw(canvas, this.barY, this.maxDistance);
			this.y = this.id + 10000;
		} else if (this.state == 9) {
			this.flipped = this.facing > 180;
			this.image.looping = false;
			// charging is set by Creep.takeDamage on kind-777 kills and selects dying animation 7.
			this.image.playIfChanged(this.charging ? 7 : 4, this.animSpeed);
			if (this.image.wrapped) {
				this.state = 10;
			} else {
				if (this.flipped) {
					this.image.drawTinted(canvas, this.posX, this.posY);
				} else {
					this.image.draw(canvas, this.posX, this.posY);
				}
				this.y = this.posY;
			}
		} else {
			super.draw(canvas);
		}
	}

}
