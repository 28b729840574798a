/*
 * A single-target tower that fires a bolt in two animation phases. fire locks the tower, sets a
 * 2000 ms cooldown and starts the wind-up. draw moves phase 1 to phase 2, and when phase 2 ends it
 * builds an ImageSprite aimed near currentTarget, queues it and unlocks. While locked, update
 * takes no new target, so no new attack starts until the bolt is released.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public final class BoltTower extends Tower {
	int	phase	= 0;


	public BoltTower(BattleScreen battle) {
		super(battle);
		spriteBase = 27;
		range = 200;
		towerState = 2;

		try {
			if (sprite != null) sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimSet(animationCache.getAnimation(0));
			sprite.start(spriteBase, 2000);
		}
		catch (Exception ex) {}
	}


	@Override
	public final void draw(GameCanvas c) {
		super.draw(c);

		switch (towerState) {
			case 2:
				if (sprite.wrapped) {
					if (sprite.animId == spriteBase) {
						sprite.start(spriteBase + 1, 100);
						sound.playSound(16, false);
					}
					else {
						sprite.start(spriteBase + 2, 1000);
						setState(6);
					}
				}
				else drawProgress(c);
				break;
			case 3:
				sprite.start(spriteBase + 1 + (level - 1) * 4, 100);
				towerState = 4;
			// No break: state 3 starts the upgrade animation and falls into the state 4 check on
			// the same frame.
			case 4:
				if (sprite.wrapped) {
					sprite.start(spriteBase + 2 + (level - 1) * 4, 100);
					setState(6);
				}
				break;
		}
		drawSelection(c);
		if (towerState >= 6) {
			if (phase == 1 && sprite.wrapped) {
				sprite.start(sprite.animId + 1, 50);
				phase++;
			}
			else if (phase == 2 && sprite.wrapped) {
				// Stepping back two returns to idle. For example, at level 1 fire starts set 30,
				// phase 2 starts 31, and 31 - 2 = 29 = spriteBase + 2.
				sprite.start(sprite.animId - 2, 50);
				// currentTarget is the creep findTarget chose when the attack started.
				currentTarget.resetClock();

				ImageSprite bolt = new ImageSprite(battle, pivotX, pivotY + 30 - 65, currentTarget);
				bolt.targetX += mainScreen.randomRange(0, 10) - 5;
				bolt.targetY += mainScreen.randomRange(0, 10) - 5;
				bolt.enterAt(this, level, mainScreen.randomRange(power, speed));
				bolt.pierce = rollHit();
				bolt.z = 6;
				bolt.y = 10000;

				battle.addEntry(bolt);
				locked = false;
				phase = 0;
			}
			update();
		}
	}


	@Override
	final void fire() {
		cooldown = 2000;
		locked = true;
		sprite.start(spriteBase + 3 + (level - 1) * 4, 50);
		phase = 1;
	}
}
