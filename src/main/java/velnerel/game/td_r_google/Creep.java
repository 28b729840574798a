/*
 * Moves a unit along a polyline by elapsed time rather than per-frame steps. setPath builds an
 * offset copy of a map path with cumulative segment lengths, and update turns active time since
 * moveBase into traveled distance and interpolates posX/posY within the current segment.
 * pauseTimer and resumeTimer accumulate pausedTotal so active time stands still while the unit is
 * stunned, rooted or fighting. Slow and boost re-base baseTraveled and moveBase before changing
 * speed, which keeps position continuous. takeDamage applies element, armor, crit and shield
 * rules, and a lethal hit enters state 9; a unit that passes the path end enters state 11.
 */
package velnerel.game.td_r_google;

import java.util.ArrayList;
import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.ResourceManager;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.Point;

/**
 * Base class for units that walk along a path.
 * Subclasses add unique behaviors based on unit type.
 */
public class Creep extends TimedSprite {

	public Creep() {
		this.width = 20;
		this.height = 20;
		this.baseSpeed = 100;
	}

	static final int STATUS_WALKING = 0;
	static final int STATUS_ATTACKING = 2;

	/**
	 * Each new instance pre-increments this to take its id, so the first id is 1.
	 */
	public static int instances = 0;

	/**
	 * Returns clock time minus all paused time. While paused, the open pause is folded into
	 * pausedTotal and pausedAt moves to now, so the result stays frozen. For example, paused at
	 * 5000 with pausedTotal 0, a call at 7000 sets pausedTotal to 2000 and returns 5000.
	 */
	private long getActiveTime() {
		if (this.paused) {
			this.pausedTotal = this.pausedTotal + (GameClock.elapsedTime() - this.pausedAt);
			this.pausedAt = GameClock.elapsedTime();
		}
		return GameClock.elapsedTime() - this.pausedTotal;
	}

	/**
	 * Starts the new player on animation 0 at the current animSpeed, so loadStats must run first
	 * for the loaded speed to apply.
	 */
	void loadAnimation() {
		try {
			if (this.image != null) {
				this.image = null;
			}
			this.image = new AnimationPlayer();
			this.image.setAnimSet(BaseScene.animationCache.getAnimation(this.animSetId));
			this.image.playIfChanged(0, this.animSpeed);
			this.image.unit = this;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads stat values 0 to 12 in fixed order from branch statId; health and speed also fill
	 * maxHealth and baseSpeed.
	 */
	void loadStats(int statId) {
		ResourceManager stats = BaseScene.resources;
		BattleScreen.loadGame(1000);
		stats.selectBranch(statId);
		this.animSpeed = stats.getValue(0);
		this.maxHealth = this.health = stats.getValue(1);
		this.baseSpeed = this.speed = stats.getValue(2);
		this.minDamage = stats.getValue(3);
		this.maxDamage = stats.getValue(4);
		this.attackRange = stats.getValue(5);
		this.armorPhys = stats.getValue(6);
		this.armorMagic = stats.getValue(7);
		this.goldReward = stats.getValue(8);
		this.dodgeChance = stats.getValue(9);
		this.spawnChance = stats.getValue(10);
		this.abilityCooldown = stats.getValue(11);
		this.bonusStat = stats.getValue(12);
		if (BattleScreen.cheatMode && statId == 23) {
			this.spawnChance = 100;
		}
		// Stage-wide percentage scaling of the loaded stats
		if (BattleScreen.hasBonus && statId < 100) {
			this.maxHealth = this.maxHealth * BattleScreen.creepStatPercents[0] / 100;
			this.health = this.maxHealth;
			int damagePercent = BattleScreen.creepStatPercents[1];
			// Damage has floors: minDamage is at least 1 and maxDamage at least 2. For example, 3
			// and 4 at 20% become 0 and 0, then 1 and 2.
			this.minDamage = this.minDamage * damagePercent / 100;
			if (this.minDamage <= 0) {
				this.minDamage = 1;
			}
			this.maxDamage = damagePercent * this.maxDamage / 100;
			if (this.maxDamage <= 1) {
				this.maxDamage = 2;
			}
			this.armorPhys = this.armorPhys * BattleScreen.creepStatPercents[2] / 100;
			this.armorMagic = this.armorMagic * BattleScreen.creepStatPercents[3] / 100;
		} else if (BattleScreen.isSpecialMode && statId < 100) {
			this.maxHealth = this.maxHealth * BattleScreen.creepStatPercents[0] / 100;
			this.health = this.maxHealth;
		}
	}

	final void drawHealthBar(GameCanvas canvas) {
		drawBar(canvas, 0xff0000);
	}

	/**
	 * Draws a health bar using the specified color.
	 */
	final void drawBar(GameCanvas canvas, int argb) {
		// Skipped from state 9 on. The bar is width minus 10 but at least 20 px, centred on posX,
		// with a background 2 px larger. For example, width 32 gives a 22-px bar, filled to 11 px
		// at half health.
		if (this.state < 9) {
			int barWidth = this.width - 10;
			if (barWidth < 20) {
				barWidth = 20;
			}
			int barX = this.posX - (barWidth / 2);
			int barY = (this.posY - this.height) - 10;
			canvas.fillRoundRect(barX - 1, barY - 1, barWidth + 2, 5, 2, 0);
			canvas.fillRoundRect(barX, barY, (barWidth * this.health) / this.maxHealth, 3, 2, argb);
		}
	}

	/**
	 * Applies damage to this unit. Returns true when the hit kills it.
	 */
	public final boolean takeDamage(int type, int amount, boolean isCrit) {
		return takeDamage(type, amount, isCrit, false);
	}

	/**
	 * Applies the steps in this order: element percentage, typeId-1002 reduction, flat armor with
	 * a floor of 1, crit doubling, shield absorption, then health. For example, 50 physical damage
	 * against armorPhys 20 with armorReduction 5 becomes 35, a crit makes it 70, and a 30 shield
	 * leaves 40 for health.
	 */
	public final boolean takeDamage(int type, int amount, boolean isCrit, boolean bypassArmor) {
		boolean killed = false;
		if (this.health > 0) {
			// Element mode: weakness/resistance based on battle element setting
			if (BattleScreen.activeSkill > 0) {
				switch (BattleScreen.activeSkill) {
					case 1: // weakness: +N% damage vs units
						if (this.kind >= 100 && this.kind < 1000) {
							amount = amount + (BattleScreen.bonusValue * amount) / 100;
						}
						break;
					case 9: // resistance: -N% damage vs units
						if (this.kind >= 100 && this.kind < 1000) {
							amount = amount - (BattleScreen.bonusValue * amount) / 100;
						}
						break;
				}
			}
			// Type 1002 takes extraLevel percent less damage
			if (this.typeId == 1002) {
				// The cast means typeId 1002 may only be used by ArcherTower instances.
				ArcherTower soldier = (ArcherTower) this;
				if (soldier.extraLevel > 0) {
					amount = amount - (soldier.extraLevel * amount) / 100;
				}
			}
			if (!bypassArmor) {
				// Armor reduction: reduces unit defense temporarily
				int armorReduce = 0;
				// Armor reduction only affects units with kind 100 or higher, and lowers defense
				// no further than 0.
				if (BattleScreen.armorReduction > 0 && this.kind >= 100) {
					armorReduce = BattleScreen.armorReduction;
				}
				// Physical damage reduced by defense
				if ((type & 1) != 0) {
					int def = this.armorPhys;
					if (armorReduce > 0) {
						def = def - armorReduce;
						if (def < 0) {
							def = 0;
						}
					}
					amount = amount - def;
					if (amount <= 0) {
						amount = 1;
					}
				}
				// Magic damage reduced by resistance
				if ((type & 2) != 0) {
					int res = this.armorMagic;
					if (armorReduce > 0) {
						res = res - armorReduce;
						if (res < 0) {
							res = 0;
						}
					}
					amount = amount - res;
					if (amount <= 0) {
						amount = 1;
					}
				}
			}

			if (isCrit) {
				amount *= 2;
			}

			// The floating number shows the amount after crit but before shield absorption; crits
			// use depth 4.
			TimedSprite damageText = new TimedSprite();
			damageText.params[0] = amount;
			damageText.depth = isCrit ? 4 : 0;
			int textX = (this.posX - 10) + BaseScene.mainScreen.randomRange(0, 20);
			damageText.reset(textX, this.posY - this.height, 100, 300);
			this.battle.addPendingEntry(damageText);

			if (this.shield > 0) {
				this.shield -= amount;
				if (this.shield < 0) {
					amount = Math.abs(this.shield);
					this.shield = 0;
				} else {
					amount = 0;
				}
			}
			this.health -= amount;
			if (this.health <= 0) {
				// A stunned unit dying while its linked IntroAnimation is in state 1 detaches
				// itself as that animation's owner.
				if (this.stunned && this.linked != null && this.linked.state == 1) {
					this.linked.owner = null;
				}
				// Units with z 2 pay no gold; their death sets their ownerView tower's
				// nextFireTime to now instead. Gold is paid only when state is 4 or lower.
				if (this.z != 2) {
					if (this.state <= 4) {
						this.battle.addGold(this.goldReward, 1, this.posX, this.posY - this.height);
						// Kind 777 is cast to Charger; a drawn skillIndex above 6 sets charging,
						// which picks Charger's alternate dying animation.
						if (this.kind == 777) {
							Charger charger = (Charger) this;
							BattleScreen.skillIndex = BaseScene.mainScreen.randomBelow(10) + 1;
							charger.charging = BattleScreen.skillIndex > 6;
						}
						// Final kill of the last wave
						if (BattleScreen.allWavesSpawned && BattleScreen.actorCount == 1
								&& this.battle.currentWave + 1 == this.battle.totalWavesCount
								&& this.kind != 121) {
							GameClock.slowMotionDivisor = 4;
						}
					}
				} else {
					this.ownerView.nextFireTime = GameClock.elapsedTime();
				}
				this.health = 0;
				this.state = 9;
				// The corpse lingers 5 s, or 2 s when slowMotionDivisor was set to 4 on the final kill.
				this.dyingUntil = GameClock.elapsedTime() + 5000;
				if (GameClock.slowMotionDivisor == 4) {
					this.dyingUntil = this.dyingUntil - 3000;
				}
				killed = true;
			}
		}
		return killed;
	}

	/**
	 * Applies a hit dealt by the given attacker using its damage range and crit chance.
	 */
	public final boolean hitBy(Creep attacker) {
		int damage = BaseScene.mainScreen.randomRange(attacker.minDamage, attacker.maxDamage);
		boolean crit = attacker.rollChance();
		if (attacker.typeId >= 1000 && damage >= 500) {
			BaseScene.sound.playSound(16, true);
		}
		return takeDamage(attacker.damageType, damage, crit);
	}

	public final boolean rollChance() {
		return BaseScene.mainScreen.randomRange(0, 100) <= this.dodgeChance;
	}

	boolean isElite() {
		return this.kind >= 200;
	}

	/**
	 * Returns milliseconds to cover the whole path at the current speed, ignoring distance already
	 * traveled. For example, length 500 at speed 50 gives 10000.
	 */
	final double getTimeToEnd() {
		double speedPerMs = this.speed / 1000.0;
		return this.totalLength / speedPerMs;
	}

	/**
	 * Predicts the point elapsed ms past syncTime without changing any state. The distance term
	 * uses long arithmetic, so it is truncated to whole units before conversion. While paused, the
	 * time since pausedAt is added to moveBase, so the prediction does not advance. Returns false
	 * at path end, while dying, or past the last segment.
	 */
	final boolean getPointAt(long elapsed, int[] out) {
		if (this.totalLength > this.traveled && this.state < 9) {
			long now;
			if (this.paused) {
				now = this.syncTime;
			} else {
				now = elapsed + this.syncTime;
			}
			double t = (now - (this.moveBase + (this.paused ? GameClock.elapsedTime() - this.pausedAt : 0))) * (long) this.speed / 1000L;
			double position = this.baseTraveled + t;
			// segmentLengths is cumulative, so the first entry at or above position gives the
			// segment. For example, [100, 250] with position 180 picks segment 1, 80 units into a
			// 150-unit segment.
			int segIdx = 0;
			while (segIdx < this.segmentLengths.length) {
				if (position <= this.segmentLengths[segIdx]) {
					break;
				}
				segIdx++;
			}
			if (segIdx < this.segmentLengths.length) {
				double segLength = this.segmentLengths[segIdx];
				if (segIdx > 0) {
					segLength = segLength - this.segmentLengths[segIdx - 1];
				}
				double remaining = position;
				if (segIdx > 0) {
					remaining = remaining - this.segmentLengths[segIdx - 1];
				}
				double dx = this.waypoints[segIdx + 1][0] - this.waypoints[segIdx][0];
				double dy = this.waypoints[segIdx + 1][1] - this.waypoints[segIdx][1];
				out[0] = (int) ((dx * remaining) / segLength + this.waypoints[segIdx][0]);
				out[1] = (int) ((dy * remaining) / segLength + this.waypoints[segIdx][1]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Strict bounds, so a point exactly on the edge misses.
	 */
	public final boolean containsPoint(int px, int py) {
		int left = this.posX - (this.width / 2);
		int top = this.posY - (this.height / 2);
		return px > left && px < left + this.width && py > top && py < top + this.height;
	}

	void onInit() {
	}

	/**
	 * Applies a status effect selected by the type code:
	 * 0=slow, 1=root, 2=burn, 3=shield.
	 */
	final void applyCommand(int type) {
		switch (type) {
			case 0: // 2 sec slow at half speed
				applySlow(2000, 1);
				break;
			case 1: // 2 sec root
				root(2000);
				break;
			case 2: // 2 sec damage-over-time
				// Drain dps 0 still deals 10 per half-second tick, because update adds 10 to
				// burnDamage.
				startDrain(2000, 0);
				break;
			case 3: // shield of 10
				this.shield = 10;
				break;
		}
	}

	/**
	 * Ignored if already stunned or past state 4, so repeating it never extends the stun. stunEnd
	 * is clock time, so pauses do not lengthen it.
	 */
	final void freeze(int duration) {
		if (!this.stunned && this.state <= 4) {
			this.image.finished = true;
			this.stunned = true;
			this.stunEnd = GameClock.elapsedTime() + duration;
			pauseTimer();
		}
	}

	/**
	 * Any unit it was fighting is released and its clock is resumed before the new move is set.
	 */
	void moveTo(int fromX, int fromY, int heading, int length, int newState) {
		if (this.target != null) {
			this.target.target = null;
			this.target.resumeTimer();
		}
		this.target = null;
		this.gridPos[0] = fromX;
		this.gridPos[1] = fromY;
		this.targetX = heading;
		this.targetY = length;
		this.state = newState;
		this.moveStartTime = GameClock.elapsedTime();
	}

	/**
	 * Only works while state is 6 or lower, and is capped at maxHealth. For example, 25% of 400
	 * adds 100; a negative percent still adds 1.
	 */
	final void heal(int percent) {
		if (this.state <= 6) {
			int amount = (this.maxHealth * percent) / 100;
			if (amount < 0) {
				amount = 1;
			}
			this.health = this.health + amount;
			if (this.health > this.maxHealth) {
				this.health = this.maxHealth;
			}
		}
	}

	/**
	 * Like freeze, a repeat while rooted is ignored rather than extending rootEnd.
	 */
	final void root(int duration) {
		if (!this.rooted && this.state <= 4) {
			pauseTimer();
			this.image.finished = true;
			this.rooted = true;
			this.rootEnd = GameClock.elapsedTime() + duration;
		}
	}

	/**
	 * A refresh only re-bases progress and restarts the timer from now. A first boost doubles
	 * speed, capped at twice baseSpeed: with base 100, slowed speed 50 becomes 100 and unslowed
	 * 100 becomes 200.
	 */
	final void applyBoost(int duration) {
		if (duration > 0 && this.state <= 4) {
			if (this.boosted) {
				this.baseTraveled = this.traveled;
				this.moveBase = getActiveTime();
				this.boostEnd = this.moveBase + duration;
			} else {
				this.boosted = true;
				this.baseTraveled = this.traveled;
				this.speed = this.speed * 2;
				if (this.speed > this.baseSpeed * 2) {
					this.speed = this.baseSpeed * 2;
				}
				this.moveBase = getActiveTime();
				this.boostEnd = this.moveBase + duration;
			}
		}
	}

	/**
	 * Halves speed, with a minimum of 1. A repeat slow refreshes the duration and slowType without
	 * halving again.
	 */
	final void applySlow(int duration, int slowType) {
		// For example, speed 3 becomes 1 and speed 1 becomes 0, then 1. slowEnd is measured in
		// active time, so the slow does not run down while paused.
		if (duration > 0 && this.state <= 4) {
			if (this.slowed) {
				this.slowType = slowType;
				this.baseTraveled = this.traveled;
				this.moveBase = getActiveTime();
				this.slowEnd = this.moveBase + duration;
			} else {
				this.slowed = true;
				this.slowType = slowType;
				this.baseTraveled = this.traveled;
				this.speed = this.speed / 2;
				if (this.speed <= 0) {
					this.speed = 1;
				}
				this.moveBase = getActiveTime();
				this.slowEnd = this.moveBase + duration;
			}
		}
	}

	/**
	 * Ignored while already burning, so a second drain neither stacks nor refreshes. The first
	 * tick lands on the first update after now.
	 */
	final void startDrain(int duration, int dps) {
		if (!this.burning && this.state <= 4) {
			this.burnDamage = dps;
			this.burning = true;
			this.nextBurnTick = GameClock.elapsedTime();
			this.burnEnd = this.nextBurnTick + duration;
		}
	}

	/**
	 * On success, the next readiness is abilityCooldown seconds plus randomRange(-2, 2) seconds
	 * from now. The state is saved, and state 3 makes Walker's draw play the ability animation and
	 * then call onComplete.
	 */
	final boolean tryFlee() {
		if (this.hasAbility && !this.stunned && this.abilityReadyAt < GameClock.elapsedTime()) {
			this.abilityReadyAt = GameClock.elapsedTime()
					+ (this.abilityCooldown + BaseScene.mainScreen.randomRange(-2, 2)) * 1000;
			this.savedState = this.state;
			this.state = 3;
			return true;
		}
		return false;
	}

	final void resetClock() {
		this.syncTime = getActiveTime();
	}

	/**
	 * A second call keeps the first pausedAt, so pause time is counted from the earliest pause.
	 */
	final void pauseTimer() {
		if (!this.paused) {
			this.pausedAt = GameClock.elapsedTime();
			this.paused = true;
		}
	}

	/**
	 * While stunned or rooted, the unit stays paused but pausedAt restarts, so the same span is
	 * not added twice. When not paused, the call does nothing.
	 */
	final void resumeTimer() {
		if (this.paused) {
			this.pausedTotal += GameClock.elapsedTime() - this.pausedAt;
			if (this.stunned || this.rooted) {
				this.pausedAt = GameClock.elapsedTime();
			} else {
				this.paused = false;
			}
		}
	}

	/**
	 * Must run before update can move the unit, since it sets battle, waypoints and
	 * segmentLengths. The path needs at least two points, because the last segment entry is read.
	 */
	final void setPath(BattleScreen battle, int pathIndex, Creep sourceLane) {
		this.battle = battle;
		this.pathIndex = pathIndex;
		ArrayList<Point> path = battle.mapLayout.groups[this.pathIndex];
		int pointCount = path.size();
		int segmentCount = pointCount - 1;
		this.waypoints = new int[pointCount][2];
		this.segmentLengths = new double[segmentCount];
		if (sourceLane == null) {
			// Offset creep from exact path center for visual variety
			int offsetAngle = BaseScene.mainScreen.randomRange(0, 360);
			int offsetDist = BaseScene.mainScreen.randomRange(0, 20) + 10;
			for (int i = 0; i < pointCount; i++) {
				this.waypoints[i][0] = path.get(i).x + (int) (Geometry.headingCos(offsetAngle) * offsetDist);
				this.waypoints[i][1] = path.get(i).y + (int) (Geometry.headingSin(offsetAngle) * offsetDist);
			}
		} else {
			for (int i = 0; i < pointCount; i++) {
				this.waypoints[i][0] = sourceLane.waypoints[i][0];
				this.waypoints[i][1] = sourceLane.waypoints[i][1];
			}
		}
		// Cache cumulative segment lengths for interpolation
		for (int i = 0; i < segmentCount; i++) {
			double segLength = Geometry.distance(
					this.waypoints[i][0], this.waypoints[i][1],
					this.waypoints[i + 1][0], this.waypoints[i + 1][1]);
			// Entries start at zero: the first addition stores the segment's own length, and the
			// second adds the previous total. For example, lengths 100 and 150 give [100, 250].
			this.segmentLengths[i] = this.segmentLengths[i] + segLength;
			if (i > 0) {
				this.segmentLengths[i] = this.segmentLengths[i] + this.segmentLengths[i - 1];
			}
		}
		this.totalLength = this.segmentLengths[segmentCount - 1];
		this.posX = this.waypoints[0][0];
		this.posY = this.waypoints[0][1];
		this.traveled = 0;
		this.moveBase = getActiveTime();
		this.state = STATUS_WALKING;
	}

	/**
	 * Copies identity, state, positions and rewardBonus only; health, stats and path stay
	 * unchanged.
	 */
	final void copyStateTo(Creep target) {
		target.typeId = this.typeId;
		target.state = this.state;
		target.gridPos[0] = this.gridPos[0];
		target.gridPos[1] = this.gridPos[1];
		target.posX = this.posX;
		target.x = this.x;
		target.posY = this.posY;
		target.y = this.y;
		target.rewardBonus = this.rewardBonus;
	}

	/**
	 * update adds movement since moveBase on top of this base.
	 */
	final void syncProgress(Creep other, long elapsed) {
		this.baseTraveled = other.traveled + elapsed;
	}

	void onComplete() {
	}

	void onHit() {
	}

	/**
	 * Runs once per frame from the subclasses' draw. It ends stun and root by clock time, ends
	 * slow and boost by active time, ticks burn, then advances along the path.
	 */
	void update() {
		long activeTime = getActiveTime();
		long now = GameClock.elapsedTime();
		if (this.stunned && this.stunEnd < now) {
			if (this.stunned) {
				this.stunned = false;
				this.image.finished = false;
				if (this.state == STATUS_WALKING) {
					resumeTimer();
				}
			}
			// Every expired stun is followed by a slow lasting the sum of two game status totals.
			// A sum of 0 is ignored by applySlow.
			applySlow(BaseScene.gameData.getStatus(1041).getTotal()
					+ BaseScene.gameData.getStatus(1051).getTotal(), 0);
		}
		if (this.rooted && this.rootEnd < now) {
			if (this.rooted) {
				this.rooted = false;
				if (this.state == STATUS_WALKING) {
					resumeTimer();
				}
				this.image.finished = false;
			}
		}
		if (((this.slowed && this.slowEnd < activeTime) || (this.boosted && this.boostEnd < activeTime))
				&& (this.slowed || this.boosted)) {
			if (this.slowed && this.slowEnd < activeTime) {
				this.slowed = false;
			}
			if (this.boosted && this.boostEnd < activeTime) {
				this.boosted = false;
			}
			// Progress is re-based before the speed changes so the position stays continuous. Only
			// the expired effect is cleared; the one still running keeps its speed.
			this.baseTraveled = this.traveled;
			this.moveBase = getActiveTime();
			// Speed is recomputed from baseSpeed, never halved or doubled again, so the remaining
			// effect cannot compound.
			if (this.slowed) {
				this.speed = Math.max(this.baseSpeed / 2, 1);
			} else if (this.boosted) {
				this.speed = this.baseSpeed * 2;
			} else {
				this.speed = this.baseSpeed;
			}
		}
		if (this.burning) {
			// Each tick is spaced 500 ms apart and uses type 0, so neither armor reduces it.
			if (this.nextBurnTick < now) {
				this.nextBurnTick = now + 500;
				if (this.state <= 4) {
					takeDamage(0, this.burnDamage + 10, false);
				}
			}
			if (this.burnEnd < now && this.burning) {
				this.burning = false;
			}
		}
		// Moves only while walking and unpaused. traveled is recomputed from baseTraveled each
		// frame instead of accumulated, so frame timing does not drift. Segment lookup matches
		// getPointAt.
		if (this.waypoints != null && !this.paused && this.totalLength >= this.traveled
				&& this.state == STATUS_WALKING) {
			long elapsed = getActiveTime() - this.moveBase;
			this.traveled = elapsed * this.speed / 1000L + this.baseTraveled;
			int segIdx = 0;
			while (segIdx < this.segmentLengths.length) {
				if (this.traveled <= this.segmentLengths[segIdx]) {
					break;
				}
				segIdx++;
			}
			if (segIdx < this.segmentLengths.length) {
				double segLength = this.segmentLengths[segIdx];
				if (segIdx > 0) {
					segLength = segLength - this.segmentLengths[segIdx - 1];
				}
				double remaining = this.traveled;
				if (segIdx > 0) {
					remaining = remaining - this.segmentLengths[segIdx - 1];
				}
				double dx = this.waypoints[segIdx + 1][0] - this.waypoints[segIdx][0];
				double dy = this.waypoints[segIdx + 1][1] - this.waypoints[segIdx][1];
				this.posX = (int) ((dx * remaining) / segLength + this.waypoints[segIdx][0]);
				this.posY = (int) ((dy * remaining) / segLength + this.waypoints[segIdx][1]);
				this.facing = (int) Geometry.angleBetween(
						this.waypoints[segIdx][0], this.waypoints[segIdx][1],
						this.waypoints[segIdx + 1][0], this.waypoints[segIdx + 1][1]);
			} else {
				// Beyond the last cumulative length the path is finished, and state 11 stops
				// further movement.
				this.state = 11;
			}
		}
	}

	@Override
	void draw(GameCanvas canvas) {
		// Base creep has no visual; subclasses override.
	}

	public int width;

	public int height;

	int kind;

	int variant;

	int maxHealth;

	int minDamage;

	int maxDamage;

	int armorPhys;

	int armorMagic;

	int goldReward;

	int rewardBonus = 0;

	int dodgeChance;

	int spawnChance;

	int damageType = 0;

	public int typeId = 100;

	int extraScore = 0;

	int abilityCooldown;

	int bonusStat;

	/**
	 * One row of x and y per path point, holding the offset lane built by setPath.
	 */
	int[][] waypoints = null;

	Tower ownerView = null;

	int[] gridPos = new int[2];

	public int posX;

	public int posY;
	int health;
	int targetX;
	int targetY;
	int tier = 0;
	int speed;
	int baseSpeed;
	int savedState = 0;
	long abilityReadyAt = 0;
	int attackRange;
	/**
	 * Distance along the path, in the same units as segmentLengths.
	 */
	public double traveled;
	double totalLength;
	long moveStartTime;

	public int id = ++instances;

	int padding = 0;

	int pathIndex;

	int facing = 0;
	public boolean marked = false;
	boolean fired = false;

	BattleScreen battle = null;

	/**
	 * Cumulative: entry i is the path length from the start to point i + 1.
	 */
	double[] segmentLengths;

	/**
	 * Active time at which the current speed took effect. Lowering it, as Charger does, advances
	 * traveled.
	 */
	long moveBase;
	long syncTime;

	int animSetId;

	boolean flipped = false;

	public boolean stunned = false;
	public boolean rooted = false;
	/**
	 * stunEnd and rootEnd use raw clock time, unlike slowEnd and boostEnd.
	 */
	long stunEnd;
	long rootEnd;
	long dyingUntil;
	double savedTraveled = 0;
	public boolean boosted = false;
	long boostEnd;
	public boolean slowed = false;
	public int slowType = 0;
	long slowEnd;
	public boolean burning = false;
	int burnDamage = 0;
	long nextBurnTick;
	long burnEnd;
	boolean paused = false;
	long pausedAt = 0;
	long pausedTotal = 0;
	double baseTraveled = 0;
	int animSpeed = 50;
	IntroAnimation linked = null;

	/**
	 * Absorbs damage before health; takeDamage passes any overflow on to health.
	 */
	public int shield = 0;

	Creep prev = null;
	/**
	 * Links are two-way, so releasing one side also clears the other side's target (see moveTo).
	 */
	Creep target = null;

	boolean hasAbility = false;

	int linkCount = 0;
	int leakDamage = 1;
	int rushCount = 0;

}
