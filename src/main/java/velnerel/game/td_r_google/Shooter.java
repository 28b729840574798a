/*
 * Drives a path walker that stops to fight. Each draw first runs update. While walking with no
 * target, it scans battle actors for a z-2 unit in state 6 or lower within attackRange and pauses
 * in state 2 to shoot it. State 2 launches one Projectile per animation cycle, and state 4 strikes
 * in melee. Both return to walking once the target is gone and the animation wraps.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

public final class Shooter extends Creep {
	BattleScreen shooterBattle = null;

	public Shooter(BattleScreen battle) {
		this.shooterBattle = battle;
		this.width = 30;
		this.height = 32;
		this.animSpeed = 100;
		this.animSetId = 11;
		this.attackRange = 100;
	}

	@Override
	final void draw(GameCanvas canvas) {
		update();
		switch (this.state) {
			case STATUS_ATTACKING: // ranged attack
				if (this.target != null) {
					if (Geometry.distance(this.posX, this.posY, this.target.posX, this.target.posY) > this.attackRange) {
						this.target = null;
						resumeTimer();
					} else {
						flipped = this.posX > this.target.posX;
						this.image.playIfChanged(3, this.animSpeed);
						// The fired latch ensures only one shot per visit to frame 4; leaving the
						// frame re-arms it.
						if (this.image.frameIndex == 4) {
							if (!this.fired) {
								int px = this.posX;
								int py = this.posY;
								Creep victim = this.target;
								int dmg = BaseScene.mainScreen.randomRange(this.minDamage, this.maxDamage);
								Projectile proj = new Projectile(px, py, victim, dmg);
								proj.z = 5;
								proj.y = py + 10000;
								// Only a projectile whose state is 1 after construction is added
								// to the battle.
								if (proj.state == 1) {
									this.shooterBattle.addEntry(proj);
								}
								this.fired = true;
							}
						} else {
							this.fired = false;
						}
						// A dying or removed target (state 9 or above) is dropped and the path
						// clock resumes.
						if (this.target.state >= 9) {
							this.target = null;
							resumeTimer();
						}
					}
				} else {
					this.fired = false;
					if (this.image.wrapped) {
						this.state = STATUS_WALKING;
						resumeTimer();
					}
				}
				break;
			case 9: // dying
				// Dying ends by dyingUntil (5 s, or 2 s after the final kill) rather than by the
				// animation wrapping; state 10 skips drawing.
				if (this.dyingUntil < GameClock.elapsedTime()) {
					this.state = 10;
					return;
				}
				this.target = null;

				flipped = this.facing > 180;
				this.image.looping = false;
				this.image.playIfChanged(4, this.animSpeed);
				break;
			case 4: // melee attack
				if (this.target == null) {
					this.fired = false;
					if (this.image.wrapped) {
						this.state = STATUS_WALKING;
						resumeTimer();
					}
				} else {
					// Melee holds the path clock. A stunned shooter keeps its target but neither
					// animates nor strikes.
					pauseTimer();
					flipped = this.target.posX < this.posX;
					if (!this.stunned) {
						this.image.playIfChanged(5, 100);
						if (this.image.frameIndex == 3) {
							if (!this.fired) {
								if (this.target != null) {
									int dmg = BaseScene.mainScreen.randomRange(this.minDamage, this.maxDamage);
									// Melee hits for half the rolled damage as physical damage,
									// and drops the target if the hit kills it.
									if (this.target.takeDamage(1, dmg / 2, rollChance())) {
										this.target = null;
									}
								}
								this.fired = true;
							}
						} else {
							this.fired = false;
						}
					}
				}
				break;
			default:
				flipped = false;
				// A stunned shooter also searches, so it can switch to a ranged target. The scan
				// stops at the first unit in range.
				if ((this.target == null || this.stunned) && this.health > 0) {
					for (int actorIndex = 0; actorIndex < this.shooterBattle.actors.size(); actorIndex++) {
						TimedSprite sprite = (TimedSprite) this.shooterBattle.actors.get(actorIndex);
						if (sprite.z == 2) {
							Creep candidate = (Creep) sprite;
							if (candidate.state <= 6 && Geometry.distance(candidate.posX, candidate.posY, this.posX, this.posY) <= this.attackRange) {
								this.state = STATUS_ATTACKING;
								this.target = candidate;
								pauseTimer();
								break;
							}
						}
					}
				}
				int heading = this.facing;
				// Heading picks the walk animation. For example, 90 gives 2, 180 gives 0, 270
				// gives mirrored 2, and 10 or 330 gives 1.
				if (heading >= 45 && heading <= 315) {
					if (heading < 135) {
						this.image.playIfChanged(2, this.animSpeed);
					} else if (heading < 225) {
						this.image.playIfChanged(0, this.animSpeed);
					} else if (heading <= 315) {
						flipped = true;
						this.image.playIfChanged(2, this.animSpeed);
					}
				} else {
					this.image.playIfChanged(1, this.animSpeed);
				}
				if (this.state == 0 && this.target == null) {
					resumeTimer();
				}
				break;
		}
		if (flipped) {
			this.image.drawTinted(canvas, this.posX, this.posY);
		} else {
			this.image.draw(canvas, this.posX, this.posY);
		}
		drawHealthBar(canvas);
		this.y = this.posY;
	}

}
