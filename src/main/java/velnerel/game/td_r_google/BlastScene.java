/*
 * Plays a one-shot area effect around (x, y). enter loads animation set 18, starts clip 0 and
 * plays sound 10, but leaves state alone, so draw stays idle while state is 0. In state 1 draw
 * renders the animation until it wraps, then freezes each z-3 Creep inside the rangeW by rangeH
 * ellipse and unloads the animation.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

final class BlastScene extends SceneBase {

	int rangeW = 150;
	int rangeH = 100;
	int duration = 500;

	public BlastScene(BattleScreen scene) {
		super(scene);
	}

	@Override
	final void enter() {

		try {

			if (animation != null)
				animation = null;
			animation = new velnerel.lib.anim.AnimationPlayer();
			animation.setAnimSet(BaseScene.animationCache.getAnimation(18));
			animation.playIfChanged(0, 50);

		} catch (Exception e) {
			System.out.println("Exception e:" + e);
		}
		BaseScene.sound.playSound(10, false);
	}

	@Override
	final void draw(GameCanvas g) {

		if (state == 0)
			return;

		if (state == 1) {

			animation.draw(g, x, y);

			if (animation.wrapped) {

				for (int i = 0; i < scene.actors.size(); i++) {

					TimedSprite actor = (TimedSprite) scene.actors.get(i);

					// Only actors with z 3 reach the Creep cast below.
					if (actor.z != 3)
						continue;

					Creep creep = (Creep) actor;

					if (velnerel.lib.Geometry.isInsideEllipse(x, y, rangeW, rangeH, creep.posX, creep.posY)) {

						creep.freeze(this.subState);
						
						IntroAnimation nova = new IntroAnimation(creep);
						nova.place(creep.posX, creep.posY + 1, 9, 0, 100000);
						scene.addEntry(nova);
					}

				}

				// State goes back to 0 before the cleanup, so later draws return early and never
				// touch the nulled animation.
				state = 0;
				for (int i = 0; i < 11; i++)
					BaseScene.painter.removeByName("mmr/" + velnerel.lib.anim.AnimationCache.animNames[18], i);
				BaseScene.animationCache.release(18);
				animation = null;
			}

		}

	}

}
