/*
 * A shrine that keeps one summoned ArcherTower unit near its rally point. After the build
 * animation it enters state 5. When that animation ends, draw creates the unit with stat set
 * (level - 1) + 950, counts it in summonCount and returns to idle. It summons again only when
 * summonCount is back to zero and tryReady passes. nextLevel reloads stats on its live units, and
 * onDrag moves the rally point and walks those units there. It never targets or fires itself.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class KnightShrine extends Tower {
	final int	maxSummons	= 1;
	int			spawnedCount;


	public KnightShrine(BattleScreen parent) {
		super(parent);
		spawnedCount = 0;
		spriteBase = 17;
		autoFire = true;
		cooldown = 5000;
		range = 100;
		towerState = 2;
	}


	void setup() {
		loadStats();

		try {
			if (sprite != null) sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimSet(animationCache.getAnimation(0));
			sprite.start(spriteBase, 2000);
		}
		catch (Exception e) {}
	}


	@Override
	public void draw(GameCanvas c) {
		super.draw(c);

		switch (towerState) {
			case 2:
				if (sprite.wrapped) {
					if (sprite.animId == spriteBase) {
						sprite.start(spriteBase + 1, 100);
						sound.playSound(16, false);
					}
					else {
						// Build finished: go straight to the summon animation for the current
						// level; each level has three sprite sets.
						sprite.start(spriteBase + 3 + (level - 1) * 3, 100);
						setState(5);
					}
				}
				else drawProgress(c);
				break;
			case 3:
				sprite.start(spriteBase + 1 + (level - 1) * 3, 100);
				towerState = 4;
			case 4:
			case 5:
				if (sprite.wrapped) {
					// Only state 5 spawns; state 4 is a plain upgrade and just returns to idle.
					if (towerState == 5 && summonCount == 0) {
						ArcherTower summon = new ArcherTower(this, battle);
						summon.loadStats((level - 1) + 950);
						summon.loadAnimation();
						summon.state = 8;
						summon.typeId = 1000;
						battle.addUnit(summon);
						summonCount++;
						// killCount is static, so this reset applies to every ArcherTower.
						ArcherTower.killCount = 0;
					}
					sprite.start(spriteBase + 2 + (level - 1) * 3, 100);
					setState(6);
					BattleScreen.skipFlag = false;
				}
				break;
		}
		drawSelection(c);

		if (towerState >= 6 && summonCount <= 0 && tryReady()) {
			sprite.start(spriteBase + (level - 1) * 3 + 3, 100);
			setState(5);
			BattleScreen.skipFlag = false;
		}
		else if (towerState == 8) drawRange(c);
	}


	@Override
	void nextLevel() {
		super.nextLevel();

		// Units on layer z 2 that this shrine owns and that are in state 6 or lower get the new
		// level's stats.
		for (int i = 0; i < battle.actors.size(); i++) {
			TimedSprite actor = (TimedSprite) battle.actors.get(i);
			if (actor.z == 2) {
				Creep creep = (Creep) actor;
				if (creep.ownerView == this && creep.state <= 6) {
					creep.loadStats((level - 1) + 950);
					creep.onInit();
				}
			}
		}
	}


	public final boolean onDrag(int mx, int my) {

		if (super.onDrag(mx, my)) return true;

		switch (towerState) {
			case 1:
			case 7:
			case 8:
				if (hitTest(mx, my)) {
					rallyX = mx;
					rallyY = my;
					battle.addMarker(mx, my, 7);

					for (int i = 0; i < battle.actors.size(); i++) {
						TimedSprite actor = (TimedSprite) battle.actors.get(i);
						if (actor.z == 2) {
							Creep creep = (Creep) actor;
							if (creep.ownerView == this && creep.state <= 6) {
								// Clears the target field of the unit's current opponent before
								// the unit walks off.
								if (creep.target != null) creep.target.target = null;
								creep.moveTo(
										creep.posX,
										creep.posY,
										(int) Geometry.angleBetween(creep.posX, creep.posY, mx, my),
										(int) Geometry.distance(creep.posX, creep.posY, mx, my), 0);
							}
						}
					}
				}
				else if (towerState == 8) battle.addMarker(mx, my, 8);
				// Rally mode ends whether or not the tap landed on a valid spot.
				if (towerState == 8) {
					setState(6);
					BattleScreen.skipFlag = false;
				}
				break;
		}
		return false;
	}


	@Override
	final boolean findTarget() {
		return false;
	}


	@Override
	final void fire() {
	}
}
