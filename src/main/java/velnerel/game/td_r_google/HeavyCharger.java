/*
 * Draws a taller charging unit whose dying animation is never mirrored, and whose charge bar grows
 * at half the rate.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;

public final class HeavyCharger extends Charger {
	public HeavyCharger() {
		this.width = 45;
		this.height = 80;
		this.animSetId = 46;
	}

	@Override
	final void draw(GameCanvas canvas) {
		// The flipped flag is set but ignored here; dying always uses the untinted draw.
		if (this.state == 9) {
			this.flipped = this.facing > 180;
			this.image.looping = false;
			this.image.playIfChanged(4, this.animSpeed);
			if (this.image.wrapped) {
				this.state = 10;
				return;
			}
			this.image.draw(canvas, this.posX, this.posY);
			this.y = this.posY;
		} else {
			super.draw(canvas);
		}
	}

	@Override
	final void drawCharge(GameCanvas canvas, int position) {
		int range = this.maxDistance;
		int total = Math.abs(this.startOffset) + this.maxDistance;
		int progress = ((range - position) * 50) / total;
		GameImage barImg = BaseScene.painter.getNamedImage(this.image.animSet.path, 12);
		TextureCache.drawResized(canvas, barImg, this.barY, this.maxDistance - 1,
				(barImg.bitmap.getWidth() * (progress + 100)) / 100,
				(barImg.bitmap.getHeight() * (progress + 100)) / 100);
	}

}
