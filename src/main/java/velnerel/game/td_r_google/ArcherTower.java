/*
 * Drives a unit that belongs to a tower: each draw runs a state machine that walks it to a creep,
 * fights, walks back to the tower's rally point, and heals over time. moveTo records a straight
 * path as a start point, heading, length and start time, and advancePath turns elapsed time into a
 * position along it. findTarget starts a path toward a creep in state 1, and retargetHome starts
 * one toward the rally point in state 0. Regeneration is set up in loadAnimation and checked at
 * the end of each fully drawn frame.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class ArcherTower extends Creep {
   /**
    * Static, so every instance shares it; kills made through fire add to it, and it scales the
    * damage bonus there.
    */
   static int killCount = 0;
   /**
    * Gap between heals in clock units; set only when regeneration is enabled.
    */
   int healInterval;
   /**
    * Extra damage percent that fire adds; 0 turns the bonus off.
    */
   int bonusPercent = 0;
   int extraLevel = 0;
   boolean regenerates = false;
   long nextHealTime = 0L;
   /**
    * Number of animation indices per tower level; draw picks (level - 1) * levelOffset + 4 + k.
    */
   int levelOffset = 4;

   /**
    * Starts in state 0, so the first draw searches for a target.
    */
   public ArcherTower(Tower tower, BattleScreen battle) {
      this.battle = battle;
      this.ownerView = tower;
      this.state = 0;
   }

   private void scheduleNextHeal() {
      this.nextHealTime = GameClock.elapsedTime() + this.healInterval;
   }

   @Override
   void loadAnimation() {
      // Size is set here rather than in the constructor.
      this.width = 40;
      this.height = 70;

      try {
         if(this.image != null) {
            this.image = null;
         }

         this.image = new AnimationPlayer();
         this.image.setAnimSet(BaseScene.animationCache.getAnimation(4));
         this.image.playIfChanged(0, this.animSpeed);
      } catch (Exception e) {
         // loading failures are ignored
      }

      // Status 40 turns regeneration on when its count is positive, with interval stride + 10000 -
      // total; e.g. stride 0 and total 2000 give 8000.
      StatusRecord record = BaseScene.gameData.getStatus(40);
      this.regenerates = record.getCount() > 0;
      if(this.regenerates) {
         this.healInterval = record.getStride() + 10000 - record.getTotal();
         this.scheduleNextHeal();
      }

      // Bonuses are applied after the animation is loaded.
      this.onInit();
   }

   /**
    * Hits once per pass through frame or altFrame: fired is cleared on any other frame and set
    * after acting, so later draws on the same frame do nothing.
    */
   final void fire(int frame, int altFrame, int damage, boolean splash) {
      if(this.image.frameIndex != frame && this.image.frameIndex != altFrame) {
         this.fired = false;
      } else if(!this.fired) {
         if(splash) {
            if(this.bonusPercent > 0) {
               // Integer percent bonus, e.g. damage 40 with bonusPercent 25 becomes 50.
               damage += this.bonusPercent * damage / 100;
            }

            // Area hit centred 80 units to the target's side of this unit; the target is then
            // released whatever the result.
            this.battle.damageArea(0, this.posX + (this.target.posX < this.posX?-80:80), this.posY, 50, damage, 0, true, true);
            this.target = null;
         } else if(this.target != null && damage == 0) {
            int hit = BaseScene.mainScreen.randomRange(this.minDamage, this.maxDamage);
            if(this.bonusPercent > 0) {
               hit += this.bonusPercent * hit / 100;
            }

            // kill count adds a bonus of at most 20 percent
            if(killCount > 0) {
               // Bonus is the kill share of totalEntries in percent, e.g. 3 kills of 30 entries
               // give 10, so a hit of 55 becomes 60; it is capped at 20.
               int bonus = killCount * 100 / this.battle.totalEntries;
               if(bonus > 20) {
                  bonus = 20;
               }

               hit += bonus * hit / 100;
            }

            // Achievement 16 is granted for a single hit of 500 or more after all bonuses.
            if(hit >= 500) {
               BaseScene.gameData.grantAchievement(16, true);
            }

            // A true result counts as a kill: the shared counter grows, the target is cleared and
            // the unit heads back to the rally point.
            if(this.target.takeDamage(0, hit, this.rollChance(), true)) {
               ++killCount;
               // Achievement 22 is granted once the shared count passes 100.
               if(killCount > 100) {
                  BaseScene.gameData.grantAchievement(22, true);
               }

               this.target = null;
               this.retargetHome();
            }
         }

         this.fired = true;
         // Type 1001 plays sound 13; every other type plays 12.
         if(this.typeId == 1001) {
            BaseScene.sound.playSound(13, false);
         } else {
            BaseScene.sound.playSound(12, false);
         }
      }

   }

   /**
    * Runs the state machine and then draws; state 8 always returns early, and state 9 returns once
    * its animation wraps, so neither reaches the shared drawing below.
    */
   @Override
   void draw(GameCanvas c) {
      // Default facing mirrors the sprite while the path start lies right of the unit, i.e. while
      // it moves left.
      boolean mirrored = this.gridPos[0] > this.posX;
      switch(this.state) {
      case 0:
         // State 0 falls through into state 1 after searching, so a unit walking home keeps
         // moving.
         this.findTarget();
      case 1:
         // On arrival, a unit that was not chasing and has no target idles in state 6; otherwise
         // it fights in state 4.
         if(this.advancePath()) {
            if(this.state != 1 && this.target == null) {
               this.state = 6;
            } else {
               this.state = 4;
            }
         }

         // Walking animation, e.g. level 2 with levelOffset 4 gives 4 + 4 + 1 = 9.
         this.image.playIfChanged((this.ownerView.level - 1) * this.levelOffset + 4 + 1, this.animSpeed);
         break;
      case 4:
         // A fight with no target turns into a walk home.
         if(this.target == null) {
            this.retargetHome();
            break;
         }

         mirrored = this.target.posX < this.posX;
         // A target of kind below 200 still in state 4 or lower is made to fight back at this
         // unit; one past state 4 is dropped.
         if(this.target.state <= 4) {
            if(this.target.kind < 200) {
               this.target.target = this;
               this.target.state = 4;
            }
         } else if(this.target.kind < 200) {
            this.target = null;
         }

         System.out.println("parentTower.nLevel:" + this.ownerView.level + ", offset:" + this.levelOffset);
         // Attack animation runs at fixed speed 100 with offset 3.
         this.image.playIfChanged((this.ownerView.level - 1) * this.levelOffset + 4 + 3, 100);
         // Single-target hits land on frames 2 or 4.
         this.fireFree(2, 4);
         // Targets of kind 200 or more are released after each full attack cycle, and the unit
         // heads home.
         if(this.image.wrapped && this.target != null && this.target.kind >= 200) {
            this.target = null;
            this.retargetHome();
         }
         break;
      case 6:
         // Idle units keep searching every frame.
         this.findTarget();
         this.image.playIfChanged((this.ownerView.level - 1) * this.levelOffset + 4 + 2, this.animSpeed);
         break;
      case 8:
         // Entry sequence at the tower's pivot: frame 1 when the pivot-to-rally angle is in (0,
         // 180], else frame 0.
         int frame = 0;
         this.y = this.ownerView.pivotY + 30;
         int angle = (int)Geometry.angleBetween(this.ownerView.pivotX, this.ownerView.pivotY, this.ownerView.rallyX, this.ownerView.rallyY);
         if(angle > 0 && angle <= 180) {
            frame = 1;
         }

         this.image.playIfChanged(frame, this.animSpeed);
         this.image.looping = false;
         this.image.draw(c, this.ownerView.pivotX, this.ownerView.pivotY + 30);
         // After one pass, the unit is placed 20 units right or left of the pivot, on the same
         // side test, and sent to the rally point.
         if(this.image.wrapped) {
            int exitAngle = (int)Geometry.angleBetween(this.ownerView.pivotX, this.ownerView.pivotY, this.ownerView.rallyX, this.ownerView.rallyY);
            int baseX = this.ownerView.pivotX;
            int baseY = this.ownerView.pivotY + 30;
            int offset;
            if(exitAngle > 0 && exitAngle <= 180) {
               offset = 20;
            } else {
               offset = -20;
            }

            this.posX = baseX + offset;
            this.posY = baseY;
            this.retargetHome();
         }

         return;
      case 9:
         // Plays animation 2 once; when it wraps, the tower's cooldown is reset and state 10 is
         // entered without drawing.
         this.image.playIfChanged(2, 200);
         this.image.looping = false;
         if(this.image.wrapped) {
            this.ownerView.resetCooldown();
            this.state = 10;
            return;
         }
         break;
      default:
         break;
      }

      // Tinted drawing is used for the mirrored case.
      if(mirrored) {
         this.image.drawTinted(c, this.posX, this.posY);
      } else {
         this.image.draw(c, this.posX, this.posY);
      }

      // Health bar and regeneration run only for states that reach this point.
      this.drawBar(c, 32768);
      this.regenerateIfDue();
      this.y = this.posY;
   }

   @Override
   final void onInit() {
      this.armorPhys += BaseScene.gameData.getStatus(5020).getTotal();
      this.minDamage += BaseScene.gameData.getStatus(5021).getTotal();
      this.maxDamage += BaseScene.gameData.getStatus(5021).getTotal();
      // The tower's cooldown bonus is assigned, not added.
      this.ownerView.cooldownBonus = BaseScene.gameData.getStatus(5030).getTotal();
   }

   @Override
   final void moveTo(int fromX, int fromY, int heading, int length, int newState) {
      this.target = null;
      this.gridPos[0] = fromX;
      this.gridPos[1] = fromY;
      this.targetX = heading;
      this.targetY = length;
      this.state = newState;
      this.moveStartTime = GameClock.elapsedTime();
   }

   @Override
   final void update() {
   }

   /**
    * Damage 0 with no splash makes fire roll its own single-target hit.
    */
   final void fireFree(int frame, int altFrame) {
      this.fire(frame, altFrame, 0, false);
   }

   /**
    * Heals 5 each time the interval passes; the next time is measured from the heal, not from the
    * previous schedule.
    */
   final void regenerateIfDue() {
      if(this.regenerates && GameClock.elapsedTime() > this.nextHealTime) {
         this.heal(5);
         this.scheduleNextHeal();
      }

   }

   final boolean advancePath() {
      boolean arrived = false;
      // While chasing, a missing target or one past state 4 sends the unit home instead, and
      // arrival is reported false.
      if(this.state == 1 && (this.target == null || this.target.state > 4)) {
         this.retargetHome();
      } else {
         // Distance is elapsed * baseSpeed / 1000, clamped to the path length; e.g. 500 elapsed at
         // speed 60 gives 30.
         int travelled = (int)(GameClock.elapsedTime() - this.moveStartTime) * this.baseSpeed / 1000;
         if(this.targetY <= travelled) {
            travelled = this.targetY;
            arrived = true;
         }

         this.posX = this.gridPos[0] + (int)(Geometry.headingCos(this.targetX) * travelled);
         this.posY = this.gridPos[1] + (int)(Geometry.headingSin(this.targetX) * travelled);
      }

      return arrived;
   }

   final void findTarget() {
      // Searches only with no target, a tower and health left, and takes the first match in list
      // order among actors with z 3.
      if(this.target == null && this.ownerView != null && this.health > 0) {
         for(int index = 0; index < this.battle.actors.size(); ++index) {
            TimedSprite actor = this.battle.actors.get(index);
            if(actor.z == 3) {
               Creep creep = (Creep)actor;
               if(creep.state <= 4) {
                  // Kind below 200, or marked kind 777, must be within attackRange of the rally
                  // point. The unit walks to a spot half the creep's width plus 10 on its near
                  // side, e.g. 30 for width 40, and pins the creep.
                  if(creep.kind < 200 || creep.kind == 777 && creep.marked) {
                     if(Geometry.distance(creep.posX, creep.posY, this.ownerView.rallyX, this.ownerView.rallyY) <= this.attackRange) {
                        int destX = creep.posX;
                        if(creep.posX > this.posX) {
                           destX -= creep.width / 2 + 10;
                        } else {
                           destX += creep.width / 2 + 10;
                        }

                        int destY = creep.posY;
                        int heading = (int)Geometry.angleBetween(this.posX, this.posY, destX, destY);
                        int length = (int)Geometry.distance(this.posX, this.posY, destX, destY);
                        this.moveTo(this.posX, this.posY, heading, length, 1);
                        this.target = creep;
                        this.target.target = this;
                        creep.pauseTimer();
                        break;
                     }
                  } else if(creep.kind >= 200 && creep.kind != 777 && Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange / 2 + 10) {
                     this.target = creep;
                     this.state = 4;
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Walks straight back to the rally point in state 0.
    */
   final void retargetHome() {
      int homeX = this.ownerView.rallyX;
      int homeY = this.ownerView.rallyY;
      int heading = (int)Geometry.angleBetween(this.posX, this.posY, homeX, homeY);
      int length = (int)Geometry.distance(this.posX, this.posY, homeX, homeY);
      this.moveTo(this.posX, this.posY, heading, length, 0);
   }
}
