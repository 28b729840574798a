/*
 * Plays a full-screen flash and then damages every z-3 Creep once. enter starts animation set 44
 * and sound 8. In state 1 draw tints the screen during frames 12 to 18 and, on wrap, unloads 13
 * images and moves to state 2. The next draw then deals the damage and returns to state 0.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameView;

final class FlashScene extends SceneBase {

	int[] colors = new int[] { 16711680, 16776960 };
	boolean finished = false;
	long nextTime = 0L;

	public FlashScene(BattleScreen scene) {
		super(scene);
	}

	@Override
	final void enter() {

		try {

			if (animation != null)
				animation = null;
			animation = new velnerel.lib.anim.AnimationPlayer();
			animation.setAnimSet(BaseScene.animationCache.getAnimation(44));
			animation.playIfChanged(0, 10);

		} catch (Exception e) {
			System.out.println("Exception e:" + e);
		}
		BaseScene.sound.playSound(8, false);
	}

	// Flash Draw
	@Override
	final void draw(GameCanvas g) {

		if (state == 0)
			return;

		if (state == 1) {

			if (animation.frameIndex >= 12 && animation.frameIndex <= 18) {

				// The tint is drawn before the animation, so the animation stays on top.
				// frameIndex % 2 picks colors[0] on frames 12, 14, 16 and 18, and colors[1] on
				// frames 13, 15 and 17.
				g.setAlpha(64);
				g.setFillColor(colors[animation.frameIndex % 2]);
				g.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
				g.setAlpha(255);
			}

			animation.draw(g, x, y);

			if (animation.wrapped) {

				state = 2;
				for (int i = 0; i < 13; i++)
					BaseScene.painter.removeByName("mmr/" + velnerel.lib.anim.AnimationCache.animNames[44], i);
				BaseScene.animationCache.release(44);

				animation = null;
				nextTime = GameClock.elapsedTime() + 100;
			}

		} else if (state == 2) {

			for (int i = 0; i < scene.actors.size(); i++) {

				TimedSprite actor = (TimedSprite) scene.actors.get(i);

				if (actor.z != 3)
					continue;

				((Creep) actor).takeDamage(1, this.subState, false, true);
			}

			state = 0;
		}

	}

}
