/*
 * Base for towers that keep summoned units alive instead of firing. slotUsed and lastSpawn track
 * slots 0 to 9; maxSlots caps how many are used, and tryReady checks a cooldown for each slot.
 * When a free slot is ready, draw plays the summon animation in state 5. As it ends, draw builds a
 * ChainTower with stat set (level - 1) + 900 and passes it to addSummon, which claims the slot and
 * walks the unit from the tower to its spot around the rally point.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class SummonTower extends Tower {
	/**
	 * Pairs of x,y offsets from the rally point, indexed by slot times two; four pairs cover slots
	 * 0 to 3.
	 */
	public static int[]	slotOffsets	= { -15, 15, -15, -15, 15, -15, 15, 15 };
	int[]				slotUsed;
	long[]				lastSpawn;
	int					maxSlots	= 2;

	{
		lastSpawn = new long[10];
		slotUsed = new int[10];
	}


	public SummonTower(BattleScreen parent) {
		super(parent);
		spriteBase = 7;
		autoFire = true;
		towerState = 2;
		summonCount = 0;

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
		maxSlots = gameData.getStatus(4099).getTotal() + 2;
		cooldownBonus = gameData.getStatus(4030).getTotal();

		for (int i = 0; i < maxSlots; i++) lastSpawn[i] = -999999;
	}


	final void addSummon(Creep creep) {
		int slot = 0;

		// Takes the lowest free slot, or slot 0 if all ten are taken.
		for (int i = 0; i < slotUsed.length; i++)
			if (slotUsed[i] == 0) {
				slot = i;
				break;
			}

		// typeId doubles as the slot index, which onDrag later uses to look up this unit's offset.
		creep.typeId = slot;
		slotUsed[creep.typeId] = 1;

		int tx = rallyX + slotOffsets[creep.typeId * 2];
		int ty = rallyY + slotOffsets[creep.typeId * 2 + 1];
	
		int angle = (int) Geometry.angleBetween(pivotX, pivotY, tx, ty);
		// A unit heading to an angle from 0 to 90, or above 270, starts at pivotY + 10; any other
		// angle starts at pivotY + 31.
		int startY = pivotY + (angle <= 90 ? 10 : angle > 270 ? 10 : 31);
		creep.posX = pivotX;
		creep.posY = startY;
		creep.moveTo(
				pivotX,
				startY,
				(int) Geometry.angleBetween(pivotX, startY, tx, ty),
				(int) Geometry.distance(pivotX, startY, tx, ty), 0);

		battle.addUnit(creep);

		summonCount += 1;

	}


	@Override
	public void draw(GameCanvas c) {
		super.draw(c);

		switch (towerState) {
			case 2:
				if (sprite.wrapped) {
					sprite.start(spriteBase + 2 + (level - 1) * 3, 100);
					setState(6);
				}
				else drawProgress(c);
				break;
			case 3:
				sprite.start(spriteBase + (level - 1) * 3 + 1, 100);
				towerState = 4;
			case 4:
			case 5:
				if (sprite.wrapped) {
					if (towerState == 5) {
						for (int i = 0; i < maxSlots; i++) {
							if (slotUsed[i] == 0) {
								ChainTower soldier = new ChainTower(this, battle);
								soldier.loadStats((level - 1) + 900);
								soldier.loadAnimation();
								addSummon(soldier);
								break;
							}
						}
					}
					sprite.start(spriteBase + 2 + (level - 1) * 3, 100);
					setState(6);
					BattleScreen.skipFlag = false;
				}
				break;
		}
		drawSelection(c);

		// Summon again only while there are fewer units than slots and a free slot's cooldown has
		// run out; tryReady stamps that slot's time.
		if (towerState >= 6 && (summonCount < maxSlots) && tryReady()) {
			sprite.start(spriteBase + (level - 1) * 3 + 3, 200);
			sprite.looping = false;
			setState(5);
			BattleScreen.skipFlag = false;
		}
		else if (towerState == 8) drawRange(c);
	}


	@Override
	void nextLevel() {
		super.nextLevel();

		for (int i = 0; i < battle.actors.size(); i++) {
			TimedSprite actor = (TimedSprite) battle.actors.get(i);
			if (actor.z == 2) {
				Creep creep = (Creep) actor;
				if (creep.ownerView == this && creep.state <= 6) {
					creep.loadStats((level - 1) + 900);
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
								// Each unit walks to its own slot offset around the new rally
								// point, so the units don't stack.
								creep.moveTo(
										creep.posX,
										creep.posY,
										(int) Geometry.angleBetween(creep.posX, creep.posY, slotOffsets[creep.typeId * 2]
												+ mx, slotOffsets[creep.typeId * 2 + 1] + my),
										(int) Geometry.distance(creep.posX, creep.posY, slotOffsets[creep.typeId * 2]
												+ mx, slotOffsets[creep.typeId * 2 + 1] + my), 0);
							}
						}
					}
				}
				else if (towerState == 8) battle.addMarker(mx, my, 8);
				if (towerState == 8) {
					setState(6);
					BattleScreen.skipFlag = false;
				}
				break;
		}
		return false;
	}


	@Override
	final boolean tryReady() {
		boolean ready = false;

		for (int i = 0; i < maxSlots; i++) {
			if (slotUsed[i] != 0) continue;
			// Example: with cooldown 5000, a slot stamped at 3000 passes only once elapsed time is
			// above 8000; the -999999 seed passes at once.
			if (lastSpawn[i] + cooldown < GameClock.elapsedTime()) {
				lastSpawn[i] = GameClock.elapsedTime();
				ready = true;
				break;
			}
		}
		return ready;
	}


	@Override
	boolean findTarget() {
		return false;
	}


	@Override
	void fire() {
	}
}
