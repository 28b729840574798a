/*
 * Plays a two-part one-shot animation at a creep's position, raised by a third of its height for
 * elite creeps, and links itself to that creep. Clip 0 plays while the owner is stunned. Once it
 * is not, or the owner is null, clip 1 plays until it wraps, and then state 0 stops all drawing.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

final class IntroAnimation extends TimedSprite {
    Creep owner;
    int startX, startY;

    public IntroAnimation(Creep owner) {
        this.owner = owner;
        startX = owner.posX;
        startY = owner.posY - (owner.isElite() ? owner.height / 3 : 0);
        owner.linked = this;
            try {
                image = new AnimationPlayer();
                image.setAnimSet(BaseScene.animationCache.getAnimation(20));
                image.start(0, 100);
                image.looping = false;
            } catch (Exception ignored) {}
        state = 1;
    }

    @Override
    final void draw(GameCanvas canvas) {
		if (state == 0) return;
		if (state == 1 && (owner == null || !owner.stunned)) {
			state = 2;
			image.start(1, 100);
		}
		if (state == 2 && image.wrapped) {
			state = 0; image = null; return;
		}
		if (image != null) { image.draw(canvas, startX, startY); }
	}
}
