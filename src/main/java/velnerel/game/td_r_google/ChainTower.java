/*
 * Drives a tower-owned unit through a per-draw state machine, acting only while the tower's level
 * is 3 or lower. Its home is the rally point shifted by the slot offset for its typeId. Once it
 * has finished a path (chained), findTarget searches every frame: with a target it hands over to
 * chainFrom, otherwise it takes the first eligible creep near home. chainTo starts the walk toward
 * a creep and pins it, fireAt hits once per animation cycle, and regeneration works as a timed
 * heal of 5.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class ChainTower extends Creep {
   /**
    * Gap between heals in clock units; set only when status 40 enables healing.
    */
   int timerOffset;
   boolean timed = false;
   long nextTickTime = 0L;
   /**
    * Set on the first arrival at the end of a path and never cleared here; targeting does nothing
    * until then.
    */
   boolean chained = false;
   /**
    * Animation indices per tower level.
    */
   int animStep = 4;

   /**
    * Starts in state 0 with chained false, so no targeting happens before the first walk
    * completes.
    */
   public ChainTower(Tower tower, BattleScreen battle) {
      this.battle = battle;
      this.ownerView = tower;
      this.width = 25;
      this.height = 30;
      this.state = 0;
      this.tier = 1;
      this.chained = false;
   }

   private void scheduleNextTick() {
      this.nextTickTime = GameClock.elapsedTime() + this.timerOffset;
   }

   @Override
   void loadAnimation() {
      try {
         if(this.image != null) {
            this.image = null;
         }

         this.image = new AnimationPlayer();
         this.image.setAnimSet(BaseScene.animationCache.getAnimation(3));
         this.image.playIfChanged(0, this.animSpeed);
      } catch (Exception e) {
         // loading failures are ignored
      }

      // Status 40 enables healing when its count is positive, with gap stride + 10000 - total.
      StatusRecord record = BaseScene.gameData.getStatus(40);
      this.timed = record.getCount() > 0;
      if(this.timed) {
         this.timerOffset = record.getStride() + 10000 - record.getTotal();
         this.scheduleNextTick();
      }

      this.onInit();
   }

   /**
    * Hits once per pass through the frame, using damage type 1; normalHit false doubles the rolled
    * damage, e.g. 12 becomes 24. A kill clears the target and sends the unit home. The sound plays
    * on the frame even with no target.
    */
   final void fireAt(int frame, boolean normalHit) {
      if(this.image.frameIndex == frame) {
         if(!this.fired) {
            if(this.target != null) {
               boolean critical = this.rollChance();
               int damage = BaseScene.mainScreen.randomRange(this.minDamage, this.maxDamage);
               if(!normalHit) {
                  damage *= 2;
               }

               if(this.target.takeDamage(1, damage, critical)) {
                  this.target = null;
                  this.retargetHome();
               }
            }

            this.fired = true;
            BaseScene.sound.playSound(BaseScene.mainScreen.randomBelow(3) + 26, false);
         }
      } else {
         this.fired = false;
      }

   }

   /**
    * moveTo clears the target, so it is set afterwards; the creep is then made to target this unit
    * and its timer is paused.
    */
   final void chainTo(Creep creep, int destX, int destY) {
      int heading = (int)Geometry.angleBetween(this.posX, this.posY, destX, destY);
      int length = (int)Geometry.distance(this.posX, this.posY, destX, destY);
      this.moveTo(this.posX, this.posY, heading, length, 1);
      this.target = creep;
      this.target.target = this;
      creep.pauseTimer();
   }

   @Override
   void draw(GameCanvas canvas) {
      // Units of towers above level 3 neither act nor draw.
      if(this.ownerView.level <= 3) {
         switch(this.state) {
         case 0:
            this.findTarget();
         case 1:
            // Faces left while moving left.
            this.flipped = this.gridPos[0] > this.posX;
            if(this.advancePath()) {
               // Arriving from a chase starts a fight in state 4; any other arrival idles in state
               // 6.
               this.state = this.state == 1?4:6;
            }

            // Walking animation, e.g. level 3 gives 2 * 4 + 1 = 9.
            this.image.playIfChanged((this.ownerView.level - 1) * this.animStep + 1, this.animSpeed);
            break;
         case 4:
            if(this.target == null) {
               this.retargetHome();
            } else {
               this.flipped = this.target.posX < this.posX;
               // A live target is made to fight back; one past state 4 is dropped.
               if(this.target.state <= 4) {
                  this.target.target = this;
                  this.target.state = 4;
               } else {
                  this.target = null;
               }

               // With a dropped target this picks a new one and restarts a walk in state 1; with a
               // pinned target, chainFrom sees target.target equal to this and does nothing.
               this.findTarget();
               this.image.playIfChanged((this.ownerView.level - 1) * this.animStep + 2, this.animSpeed);
               this.fireAt(1, true);
            }
            break;
         case 6:
            this.flipped = this.gridPos[0] > this.posX;
            this.findTarget();
            // Idle animation is the first index of the level block, e.g. 8 for level 3.
            this.image.playIfChanged((this.ownerView.level - 1) * this.animStep, this.animSpeed);
            break;
         case 9:
            // Final animation plays once; on wrap, a live target is freed, the tower's cooldown is
            // reset and state 10 is entered without drawing.
            this.image.playIfChanged((this.ownerView.level - 1) * this.animStep + 3, this.animSpeed);
            this.image.looping = false;
            if(this.image.wrapped) {
               if(this.target != null && this.target.state <= 4) {
                  this.target.target = null;
               }

               this.target = null;
               this.ownerView.resetCooldown();
               this.state = 10;
               return;
            }
            break;
         default:
            break;
         }

         if(this.flipped) {
            this.image.drawTinted(canvas, this.posX, this.posY);
         } else {
            this.image.draw(canvas, this.posX, this.posY);
         }

         // Health bar and regeneration run only for states that reach this point.
         this.drawBar(canvas, 32768);
         this.regenerateIfDue();
         this.y = this.posY;
      }

   }

   @Override
   final void onInit() {
      this.armorPhys += BaseScene.gameData.getStatus(4020).getTotal();
      this.minDamage += BaseScene.gameData.getStatus(4021).getTotal();
      this.maxDamage += BaseScene.gameData.getStatus(4021).getTotal();
   }

   /**
    * Switches to another creep only after a finished path, below state 9, alive, and when the
    * current target is fighting something else. findTarget calls it only with a non-null target,
    * which the target.target check needs. The first candidate wins: not the current one, within
    * attackRange of home, untargeted, kind below 200 or marked 777, and state 4 or lower.
    */
   final void chainFrom(Creep current) {
      if(this.chained && this.state < 9 && this.target.target != this && this.health > 0) {
         // Home is the rally point plus the slot offset pair for typeId, e.g. typeId 1 reads
         // entries 2 and 3.
         int homeX = this.ownerView.rallyX + SummonTower.slotOffsets[this.typeId * 2];
         int homeY = this.ownerView.rallyY + SummonTower.slotOffsets[this.typeId * 2 + 1];

         for(int index = 0; index < this.battle.actors.size(); ++index) {
            TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
            if(actor.z == 3) {
               Creep creep = (Creep)actor;
               if(creep != current && Geometry.distance(creep.posX, creep.posY, homeX, homeY) <= this.attackRange && creep.target == null && (creep.kind < 200 || creep.kind == 777 && creep.marked) && creep.state <= 4) {
                  // Destination is one full creep width beside it, on the side nearer this unit.
                  this.chainTo(creep, creep.posX + (creep.posX > this.posX?-creep.width:creep.width), creep.posY);
                  return;
               }
            }
         }

      }
   }

   @Override
   final void update() {
   }

   final void regenerateIfDue() {
      // Heals 5 each time the gap passes, measured from the last heal.
      if(this.timed && GameClock.elapsedTime() > this.nextTickTime) {
         this.heal(5);
         this.scheduleNextTick();
      }

   }

   final boolean advancePath() {
      boolean arrived = false;
      // While chasing, a missing target or one past state 4 sends the unit home and reports no
      // arrival.
      if(this.state == 1 && (this.target == null || this.target.state > 4)) {
         this.retargetHome();
      } else {
         // Distance is elapsed * baseSpeed / 1000, clamped to the path length. Reaching the end
         // also sets chained, which unlocks targeting.
         int travelled = (int)(GameClock.elapsedTime() - this.moveStartTime) * this.baseSpeed / 1000;
         if(this.targetY <= travelled) {
            arrived = true;
            this.chained = true;
            travelled = this.targetY;
         }

         this.posX = this.gridPos[0] + (int)(Geometry.headingCos(this.targetX) * travelled);
         this.posY = this.gridPos[1] + (int)(Geometry.headingSin(this.targetX) * travelled);
      }

      return arrived;
   }

   void findTarget() {
      // Acts only after a finished path, below state 9, with a tower and health left.
      if(this.chained && this.state < 9 && this.ownerView != null && this.health > 0) {
         if(this.target != null) {
            this.chainFrom(this.target);
         } else {
            int homeX = this.ownerView.rallyX + SummonTower.slotOffsets[this.typeId * 2];
            int homeY = this.ownerView.rallyY + SummonTower.slotOffsets[this.typeId * 2 + 1];

            for(int index = 0; index < this.battle.actors.size(); ++index) {
               TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
               if(actor.z == 3) {
                  Creep creep = (Creep)actor;
                  // Takes the first eligible creep, kind below 200 or marked 777 and in state 4 or
                  // lower, within attackRange of home, and walks to one width beside it.
                  if((creep.kind < 200 || creep.kind == 777 && creep.marked) && creep.state <= 4 && Geometry.distance(creep.posX, creep.posY, homeX, homeY) <= this.attackRange) {
                     this.chainTo(creep, creep.posX + (creep.posX > this.posX?-creep.width:creep.width), creep.posY);
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Walks back to this unit's slot beside the rally point in state 0.
    */
   final void retargetHome() {
      int homeX = this.ownerView.rallyX + SummonTower.slotOffsets[this.typeId * 2];
      int homeY = this.ownerView.rallyY + SummonTower.slotOffsets[this.typeId * 2 + 1];
      int heading = (int)Geometry.angleBetween(this.posX, this.posY, homeX, homeY);
      int length = (int)Geometry.distance(this.posX, this.posY, homeX, homeY);
      this.moveTo(this.posX, this.posY, heading, length, 0);
   }
}
