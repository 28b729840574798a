/*
 * Draws the charge sprite, index 11 of the animation set, larger as distance shrinks: scale =
 * (maxDistance - distance) * 100 / (|startOffset| + maxDistance). For example maxDistance 100,
 * distance 40 and startOffset 20 give 50, so the sprite is drawn at 150 percent.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;

public final class HealthBarTower extends Charger {
   public HealthBarTower() {
      this.width = 32;
      this.height = 30;
      this.attackRange = 47;
   }

   @Override
   final void drawCharge(GameCanvas canvas, int distance) {
      int scale = (this.maxDistance - distance) * 100 / (Math.abs(this.startOffset) + this.maxDistance);
      GameImage sprite = BaseScene.painter.getNamedImage(this.image.animSet.path, 11);
      TextureCache.drawResized(canvas, sprite, this.barY, this.maxDistance - 2, sprite.bitmap.getWidth() * (scale + 100) / 100, (scale + 100) * sprite.bitmap.getHeight() / 100);
   }
}
