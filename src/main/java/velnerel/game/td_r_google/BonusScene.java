/*
 * Runs a two-phase effect over every z-3 Creep. In state 1 draw plays animation set 19 started by
 * enter, fires sound 11 at frame 7 and, on wrap, unloads 18 images and moves to state 2. The next
 * draw applies damage and a chance to root to each Creep once, then returns to state 0.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

final class BonusScene extends SceneBase {

	boolean soundPlayed = false;
	long nextTime = 0L;

	public BonusScene(BattleScreen scene) {
		super(scene);
	}

	@Override
	final void enter() {

		try {

			if (animation != null)
				animation = null;
			animation = new velnerel.lib.anim.AnimationPlayer();
			animation.setAnimSet(BaseScene.animationCache.getAnimation(19));
			animation.playIfChanged(0, 50);

		} catch (Exception e) {
			System.out.println("Exception e:" + e);
		}

	}

	@Override
	final void draw(GameCanvas g) {

		if (state == 0)
			return;

		if (state == 1) {

			animation.draw(g, x, y);

			// soundPlayed makes the sound play once, even if frame 7 draws on several frames.
			if (animation.frameIndex == 7 && !soundPlayed) {

				BaseScene.sound.playSound(11, false);
				soundPlayed = true;
			} else if (animation.wrapped) {

				// Cleared so the sound can play again on a later run.
				soundPlayed = false;
				state = 2;

				for (int i = 0; i < 18; i++)
					BaseScene.painter.removeByName("mmr/" + velnerel.lib.anim.AnimationCache.animNames[19], i);
				BaseScene.animationCache.release(19);

				animation = null;
				nextTime = GameClock.elapsedTime() + 100;
			}

		} else if (state == 2) {

			StatusRecord freezeChance = BaseScene.gameData.getStatus(1042);
			StatusRecord freezeTime = BaseScene.gameData.getStatus(1052);
			boolean canFreeze = freezeChance.getCount() > 0;

			for (int i = 0; i < scene.actors.size(); i++) {

				TimedSprite actor = (TimedSprite) scene.actors.get(i);

				if (actor.z != 3)
					continue;

				Creep creep = (Creep) actor;
				creep.takeDamage(1, this.subState, false, true);

				if (canFreeze) {

					// Each Creep gets its own roll. For example, a 1042 total of 30 roots a Creep
					// on rolls 0 to 29, and the root lasts the 1052 total plus 5000.
					if (BaseScene.mainScreen.randomBelow(100) < freezeChance.getTotal()) 
						creep.root(freezeTime.getTotal() + 5000);
				}
			}

			state = 0;
		}

	}

}
