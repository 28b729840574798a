/*
 * A tower with two barrels that can hit air units. Each barrel is an extra AnimationPlayer drawn
 * over the body. fire alternates barrels, spawns a MovingShot from that barrel's offset, and
 * starts a firing animation chosen by the shot's heading. draw later steps a busy barrel back one
 * frame set so it rests facing that heading. Barrel sets run 16 per level, and the second barrel's
 * half starts 8 in.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public final class MultiShotTower extends Tower {
	AnimationPlayer[]	slots = new AnimationPlayer[2];
	final int			slotSpacing = 16;
	int					counter = 0;
	boolean[]			slotBusy = new boolean[2];


	public MultiShotTower(BattleScreen battle) {
		super(battle);
		spriteBase = 0;
		targetsAir = true;
		range = 150;
		towerState = 2;

		try {
			if (sprite != null) sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimSet(animationCache.getAnimation(0));
			sprite.start(spriteBase, 2000);

			for (int i = 0; i < 2; i++) {
				if (slots[i] != null) slots[i] = null;
				slots[i] = new AnimationPlayer();
				slots[i].setAnimSet(animationCache.getAnimation(1));
				slots[i].start(0, animSpeed);
			}

		}
		catch (Exception e) {
		}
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
						slots[0].start((level - 1) * slotSpacing, animSpeed);
						// At level 1, barrel 0 rests on set 0 and barrel 1 on set 8.
						slots[1].start((level - 1) * slotSpacing + slotSpacing / 2, animSpeed);
						setState(6);
					}
				}
				else drawProgress(c);
				break;
			case 3:
				sprite.start(spriteBase + 1 + (level - 1) * 2, 100);
				towerState = 4;
			case 4:
				if (sprite.wrapped) {
					sprite.start(spriteBase + 2 + (level - 1) * 2, 100);
					setState(6);
				}
				break;
		}
		drawSelection(c);
		if (towerState >= 6) {
			for (int i = 1; i >= 0; i--) {
				if (slotBusy[i] && slots[i].wrapped) {
					// Firing started at rest set plus one, so minus one leaves the barrel resting
					// toward its last heading.
					slots[i].start(slots[i].animId - 1, animSpeed);
					slotBusy[i] = false;
				}
				slots[i].draw(c, pivotX, pivotY + 30);
			}
		}
		if (towerState >= 6) update();
	}


	@Override
	final void nextLevel() {
		super.nextLevel();
		int base = (level - 1) * slotSpacing;

		for (int i = 0; i < 2; i++) {
			// After a level up, each barrel still below the new level's base moves 16 sets ahead
			// and keeps its heading offset.
			if (base + i * (slotSpacing / 2) > slots[i].animId) {
				slots[i].start(slots[i].animId + slotSpacing, animSpeed);
			}
		}
	}


	@Override
	final void fire() {
		// Even counts use barrel 0 and odd counts barrel 1; counter advances only when a shot is
		// queued.
		int barrel = counter % 2;
		int x = pivotX;
		int y = pivotY - 35;
	
		if (barrel == 0) {
			x -= 5;
		}
		else {
			x += 10;
			y -= 5;
		}

		MovingShot shot = new MovingShot(battle, x, y, currentTarget);
		shot.targetX += mainScreen.randomRange(0, 10) - 5;
		shot.targetY += mainScreen.randomRange(0, 10) - 5;
		shot.enter(this, mainScreen.randomRange(power, speed));
		shot.pierce = rollHit();
		shot.z = 4;
		shot.y = 10000;

		// A shot not in state 1 after enter is dropped, and no barrel animation plays.
		if (shot.state == 1) battle.addEntry(shot);
		else shot = null;

		if (shot != null) {
			int heading = (int) shot.heading;
			// Maps the heading in degrees to a frame offset: 45 to 134 gives 2,
			// 135 to 224 gives 6, 225 to 314 gives 0, and anything else gives 4.
			int headingIndex = heading >= 45 && heading <= 315 ? heading < 135 ? 2 : heading < 225 ? 6 : heading < 315 ? 0 : 0 : 4;

			// Example: level 2, barrel 1, heading 180 gives 6 + 16 + 1 + 8 = 31, played at half
			// animSpeed.
			slots[barrel].start(headingIndex + (level - 1) * slotSpacing + 1 + barrel * (slotSpacing / 2), animSpeed / 2);
			slotBusy[barrel] = true;
			counter++;
		}
	}
}
