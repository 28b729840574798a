/*
 * Base for all towers: holds placement, stats, timing and target state for one tower on the battle
 * screen. place sets a 100 by 100 hit box and the rally point, then calls setup, which loads stats
 * from the resource branch for the tier and level. Towers that shoot call update from draw. Unless
 * locked, update picks a target with findTarget and calls fire when tryReady says the cooldown is
 * over. Touch input runs through onPress and then onDrag, which opens the tower menu through
 * static BattleScreen fields.
 */
package velnerel.game.td_r_google;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Base tower: towerState drives drawing and input, with 2 as the build animation, 3 to 5 as upgrade or
 * summon animation, 6 as idle and ready, and 7 or 8 as rally placement.
 */
public class Tower extends BaseScene {
	int				spriteBase = 0;
	int				level = 0;
	int				hasUpgrade = 0;
	int				summonCount;
	int				cooldownBonus = 0;
	int 			radius = 80;
	int				angleIndex;
	int				investedGold;
	int				tier;
	int				cost;
	int				power;
	int				speed;
	int 			range;
	int				extraDamage;
	int 			hitChance;
    int 			cooldown;
	int 			animSpeed = 100;
	int 			eliteDamageBonus = 0;
	int 			damageBonus = 0;
	int				stage;
	int				prevState;
	int 			towerState;
	int 			targetMode = 0;
	long 			nextFireTime;
	long			startTime;
	boolean 		autoFire = false;
	boolean			locked = false;
	boolean			targetsAir = false;
	Creep 			currentTarget = null;
	int 			rallyX = 0;
	int 			rallyY = 0;
	AnimationPlayer sprite = null;
	BattleScreen	battle = null;


	public Tower(BattleScreen battle) {
		level = 0;
		this.battle = battle;
		prevState = 0;
		towerState = 0;
		range = 100;
		cooldown = 1000;
		startTime = GameClock.elapsedTime();
	}


	void setup() {
		loadStats();
	}


	final void setState(int newState) {
		prevState = towerState;
		towerState = newState;
	}


	final void place(int x, int y, int angle, int rallyX, int rallyY, int tier) {
		this.tier = tier;
		rectX = x - 50;
		rectY = y - 50;
		rectW = 100;
		rectH = 100;
		pivotX = x;
		pivotY = y;

		if (angle != -1) {
			angleIndex = angle;
			// The rally point sits 80 px out from the pivot along the heading for angleIndex.
			this.rallyX = pivotX + (int) (Geometry.headingCos(angleIndex) * 80.0);
			this.rallyY = pivotY + (int) (Geometry.headingSin(angleIndex) * 80.0);
		}
		else {
			this.rallyX = rallyX;
			this.rallyY = rallyY;
		}
		setup();
	}


	public void draw(GameCanvas c) {

		switch (towerState) {
			case 0:
			case 1:
				if (paused) c.setAlpha(128);
				painter.drawImageAnchored(c, 3, 0, pivotX, pivotY, 3);
				c.setAlpha(255);
				break;
		}
	}


	/**
	 * Only an unbuilt tower (state 0) or an idle one (state 6) can be pressed; it dims and becomes
	 * the drag target so that onDrag can open its menu.
	 */
	public final boolean onPress(int mx, int my) {

		if (!BattleScreen.skipFlag) {
			switch (towerState) {
				case 0:
				case 6:
					if (!dirty && contains(mx, my)) {
						paused = true;
						ChildContainer.dragTarget = this;
						return true;
					}
					break;
			}
		}

		return false;
	}


	final void loadStats() {
		if (tier != -1) {
			// Levels 1 to 3 read branch (tier + 1) * 1000 + level - 1; for example, tier 0 at
			// level 2 gives 1001. Level 4 and above read 5000 + stage.
			int index = level - 1;
			BattleScreen.loadGame(1000);
			if (index < 3) resources.selectBranch(index + (tier + 1) * 1000);
			else resources.selectBranch(stage + 5000);

			power = resources.getValue(1);
			speed = resources.getValue(2);
			cooldown = resources.getValue(3);
			range = resources.getValue(4);
			hitChance = resources.getValue(5);
			extraDamage = 0;

			// Below level 3, cost comes from branch (tier + 1) * 1000 + level, the branch the next
			// level's stats are read from.
			if (level < 3) {
				int[] bonusStats = { 2022, 3022 };
				resources.selectBranch((tier + 1) * 1000 + level);
				int discount = gameData.getStatus(30).getTotal();
				cost = CipherUtil.scaled(resources.getValue(0));
				// discount is a percentage taken off the cost
				if (discount > 0) cost -= CipherUtil.scaled(discount * CipherUtil.divideIfExact(cost) / 100);
				int baseExtra = resources.getValue(4);
				// Only tiers 0 and 1 get a status bonus, from status 2022 or 3022.
				extraDamage = (tier < 2 ? gameData.getStatus(bonusStats[tier]).getTotal() : 0) + baseExtra;
			}
		}
	}


	final void drawSelection(GameCanvas c) {

		if (towerState == 6 && paused) c.setAlpha(128);
		if (towerState != 2) painter.drawImageAnchored(c, 1, 8, pivotX, pivotY + 15, 3);
		sprite.draw(c, pivotX, pivotY + 30);
		c.setAlpha(255);
	}


	final void drawCircle(GameCanvas c, int range, int color) {
		c.setAlpha(64);
		c.setFillColor(color);
		// The vertical radius is 0.8 of range, the same ellipse findTarget and hitTest use.
		int top = (int) (pivotY - range * 0.8);
		int height = (int) (range * 1.6);
		c.fillArc(pivotX - range, top, range * 2, height, 0, 360);
		c.setAlpha(255);
		c.fillEllipse(pivotX - range, top, range * 2, height);
	}


	public final boolean onRelease(int mx, int my) {

		return false;
	}


	void nextLevel() {
		level += 1;
	}


	final void drawProgress(GameCanvas g) {

		if (sprite.animId == spriteBase) {
			int elapsed = (int) (GameClock.elapsedTime() - startTime);
			int startY = pivotY + 32;
			painter.drawImage(g, 1, 5, pivotX - 45, startY);
			g.saveClip();
			// The bar fills 89 px as elapsed time reaches the build frame's duration; for example,
			// 1000 ms into a 2000 ms frame shows 44 px.
			g.setClipRect(pivotX - 45, startY, elapsed * 89 / sprite.frameDurations[0], 15);
			painter.drawImage(g, 1, 6, pivotX - 45, startY);
			g.restoreClip();
		}
	}


	public boolean onDrag(int mx, int my) {
		boolean result = false;
		// Any drag clears the press dimming, even when skipFlag then ends the call.
		paused = false;

		if (BattleScreen.skipFlag) return result;

		switch (towerState) {
			case 0:
				if (!dirty && ChildContainer.dragTarget == this && contains(mx, my)) {
					BattleScreen.phaseStep = 1;
					BattleScreen.selectedUnit = this;
					BattleScreen.phaseMode = 1;
					BattleScreen.menuOpenTime = GameClock.elapsedTime();
					if (handler != null) handler.fire();
					ChildContainer.dragTarget = null;
					result = true;
				}
				break;
			case 6:
				if (!dirty && ChildContainer.dragTarget == this && contains(mx, my)) {
					BattleScreen.phaseStep = 1;
					BattleScreen.selectedUnit = this;
					// An unbuilt tower opens menu mode 1; an idle tower opens mode 2 below level 4
					// and mode 3 at level 4 or above.
					BattleScreen.phaseMode = level < 4 ? 2 : 3;
					BattleScreen.menuOpenTime = GameClock.elapsedTime();
					if (handler != null) handler.fire();
					ChildContainer.dragTarget = null;
					result = true;
				}
				break;
		}
		return result;
	}


	final void drawRange(GameCanvas g) {

		if (towerState > 1) drawCircle(g, range, 0x8000);
	};


	final boolean rollHit() {
		return mainScreen.randomRange(0, 100) <= hitChance;
	}


	final boolean hitTest(int mX, int mY) {
		Bitmap levelBmp = battle.stageData.getThumbnail().bitmap;
		// the point must be on a magenta path pixel and inside the tower's range
		return mX < levelBmp.getWidth() && mY < levelBmp.getHeight() && Color.MAGENTA == levelBmp.getPixel(mX, mY)
				&& Geometry.isInsideEllipse(pivotX, pivotY, range, (int) (range * 0.8), mX, mY);
	}


	boolean tryReady() {
		boolean result = false;

		if (nextFireTime <= GameClock.elapsedTime()) {
			resetCooldown();
			result = true;
		}
		return result;
	}


	final void resetCooldown() {
		// cooldownBonus shortens every wait; for example, cooldown 1000 with bonus 200 fires at
		// most every 800 ms.
		nextFireTime = GameClock.elapsedTime() + (cooldown - cooldownBonus);
	}


	final void update() {

		// While locked, no new target is taken and nothing fires, so multi-phase attacks such as
		// the bolt can finish.
		if (locked) return;

		if (findTarget() && tryReady()) fire();
	}


	boolean findTarget() {
		boolean result = false;
		ArrayList<TimedSprite> actors = battle.actors;
		currentTarget = null;
		int rangeY = (int) (range * 0.8);
		double best = 0, traveled;
		
		for (int i = 0; i < actors.size(); i++) {
			TimedSprite c = actors.get(i);
			if (c.z == 3) {
				Creep creep = (Creep) c;

				// A creep qualifies in state 4 or lower and inside the range ellipse. Kinds below
				// 200 are always eligible, kinds 200 and up need targetsAir, and kind 777 counts
				// only when marked.
				if (creep.state <= 4 && (creep.kind != 777 && (creep.kind < 200 || targetsAir) || creep.kind == 777
						&& creep.marked)
						&& Geometry.isInsideEllipse(pivotX, pivotY, range, rangeY, creep.posX, creep.posY)) {
					traveled = creep.traveled;

					if (currentTarget == null) {
						currentTarget = creep;
						// A creep the player has selected wins outright and stops the scan.
						if (battle.selectedActor == creep) break;
						best = traveled;
					}
					else {
						if (battle.selectedActor == creep) {
							currentTarget = creep;
							break;
						}
						// Mode 0 prefers the creep that has traveled furthest; any other mode
						// prefers the one that has traveled least.
						if (targetMode == 0) {
							if (traveled > best) {
								best = traveled;
								currentTarget = creep;
							}
						}
						else if (traveled < best) {
							best = traveled;
							currentTarget = creep;
						}
					}
				}
			}
		}

		if (currentTarget != null) currentTarget.resetClock();

		result = currentTarget != null;

		return result;
	}


	void fire() {
	}
}
