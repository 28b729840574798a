/*
 * Plays a drop-and-strike effect in three drawn phases. enter starts clip 1 of animation set 17
 * and reads a range bonus from status 1020. State 1 drops the animation in over one second. State
 * 2 plays one of two landing clips and shifts x. State 3 spawns explosions, damages nearby Creeps
 * once and then unloads the animation.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

final class QuakeScene extends SceneBase {

	int rangeBonus = 0;
	boolean[] triggers = new boolean[2];

	public QuakeScene(BattleScreen scene) {
		super(scene);
	}

	@Override
	final void enter() {

		try {

			if (animation != null)
				animation = null;
			animation = new velnerel.lib.anim.AnimationPlayer();
			animation.setAnimSet(BaseScene.animationCache.getAnimation(17));
			animation.playIfChanged(1, 50);

		} catch (Exception e) {
			System.out.println("Exception e:" + e);
		}

		rangeBonus = BaseScene.mainScreen.stageScreen.getStatus(1020).getTotal();
	}

	@Override
	final void draw(GameCanvas g) {

		if (state == 0)
			return;

		if (state == 1) {

			long time = GameClock.elapsedTime() - lastTime;

			animation.playIfChanged(1, 50);

			if (time > 1000) {

				time = 1000;
				BaseScene.sound.playSound(9, false);
				animation.playIfChanged(2 + (int) (GameClock.elapsedTime() % 2),
						50);

				state = 2;
			}
			// The drawn y moves from step to y + step as time goes from 0 to 1000. For example, y
			// 300 and step 0 at 500 ms draw at 150.
			animation.draw(g, x, (int) (time * y / 1000) + step);

		} else if (state == 2) {

			animation.draw(g, x, y);

			if (animation.wrapped) {

				// Clip 2 shifts x left by 60 and the other clip shifts it right by 65, and the
				// explosions and damage in state 3 use this shifted x.
				x += animation.animId == 2 ? -60 : 65;
				animation.playIfChanged(0, 50);
				triggers[0] = true;
				triggers[1] = true;
				state = 3;
			}

		} else if (state == 3) {

			animation.draw(g, x, y);

			if (triggers[0]) {

				for (int i = 0; i < scene.extraTime; i++) {
					scene.addExplosion(
							x + BaseScene.mainScreen.randomRange(-200, 200),
							y + BaseScene.mainScreen.randomRange(-200, 200), 20);
				}

				triggers[0] = false;

			}

			int range = rangeBonus + 125;
			if (animation.frameIndex == 4) {

				if (triggers[1]) {

					int hitCount = 0;

					for (int i = 0; i < scene.actors.size(); i++) {

						TimedSprite actor = (TimedSprite) scene.actors.get(i);

						if (actor.z != 3)
							continue;

						Creep creep = (Creep) actor;

						if (velnerel.lib.Geometry.isInsideEllipse(x, y, range, 60,
								creep.posX, creep.posY)) {

							// Damage falls off linearly with distance. For example, subState 100,
							// range 125 and distance 25 give 100 * 100 / 125 = 80.
							creep.takeDamage(
									1,
									(int) (this.subState * (range - velnerel.lib.Geometry
											.distance(x, y, creep.posX, creep.posY))
											/ range), false, true);
							hitCount++;
						}

					}

					// The sound plays after the scan even when no Creep was hit.
					BaseScene.sound.playSound(31, false);

					if (hitCount >= 15)
							BaseScene.gameData.grantAchievement(17, true);
					
					triggers[1] = false;
				}
				// 종료 검사.
			} else if (animation.wrapped) {

				// Because this is an else-if, the end check never runs on frame 4.
				state = 0;
				for (int i = 0; i < 19; i++)
					BaseScene.painter.removeByName("mmr/" + velnerel.lib.anim.AnimationCache.animNames[17], i);
				BaseScene.animationCache.release(17);

				animation = null;
			}

		}

	}

}
