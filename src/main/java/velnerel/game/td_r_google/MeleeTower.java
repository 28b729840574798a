/*
 * A large creep with an ability, whose draw calls update first and then acts by state. Walking
 * states pick an animation from facing, state 3 plays the ability animation once and calls
 * onComplete, state 4 attacks through onHit, and state 9 plays a final animation and moves to
 * state 10. syncToFrame calls the target's hitBy once per pass through the attack frame, which is
 * the tier. Subclasses replace onHit, onComplete and draw to change this.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

public class MeleeTower extends Creep {
   public MeleeTower() {
      this.width = 70;
      this.height = 80;
      this.attackRange = 14;
      this.hasAbility = true;
      this.tier = 6;
   }

   @Override
   final void loadStats(int type) {
      super.loadStats(type);
      // Ability becomes ready after the cooldown plus a random -2 to 2, times 1000; e.g. cooldown
      // 10 and roll -2 give 8000 after now.
      this.abilityReadyAt = GameClock.elapsedTime() + 1000 * (this.abilityCooldown + BaseScene.mainScreen.randomRange(-2, 2));
   }

   @Override
   void draw(GameCanvas c) {
      this.update();
      switch(this.state) {
      default:
         this.flipped = false;
         this.tryFlee();
         // pick the walk animation from the facing angle
         if(this.facing >= 45 && this.facing <= 315) {
            if(this.facing < 135) {
               this.image.playIfChanged(2, this.animSpeed);
            } else if(this.facing < 225) {
               this.image.playIfChanged(0, this.animSpeed);
            } else if(this.facing <= 315) {
               this.flipped = true;
               this.image.playIfChanged(2, this.animSpeed);
            }
         } else {
            this.image.playIfChanged(1, this.animSpeed);
         }

         // A walking creep with no target keeps its timer running.
         if(this.state == 0 && this.target == null) {
            this.resumeTimer();
         }
         break;
      case 3:
         this.pauseTimer();
         this.flipped = this.facing > 180;
         // Ability animation plays once, with the timer paused, and onComplete runs when it wraps.
         this.image.playIfChanged(5, this.animSpeed);
         this.image.looping = false;
         if(this.image.wrapped) {
            this.onComplete();
         }
         break;
      case 4:
         // With no target, the creep waits for the animation to wrap, then walks again in state 0.
         if(this.target == null) {
            this.fired = false;
            if(this.image.wrapped) {
               this.state = 0;
               this.resumeTimer();
            }
            break;
         }

         this.pauseTimer();
         this.tryFlee();
         this.flipped = this.target.posX < this.posX;
         this.onHit();
         break;
      case 9:
         this.flipped = this.facing > 180;
         this.image.playIfChanged(4, this.animSpeed);
         this.image.looping = false;
         if(this.image.wrapped) {
            this.state = 10;
            return;
         }
      }

      if(this.flipped) {
         this.image.drawTinted(c, this.posX, this.posY);
      } else {
         this.image.draw(c, this.posX, this.posY);
      }

      this.drawHealthBar(c);
      this.y = this.posY;
   }

   @Override
   void onHit() {
      if(!this.stunned) {
         this.image.playIfChanged(3, this.animSpeed);
         // The attack frame is the tier, e.g. 6 for this class.
         this.syncToFrame(this.tier);
      }

   }

   @Override
   void onComplete() {
      for(int index = 0; index < this.battle.actors.size(); ++index) {
         TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
         // Every other creep in state 4 or lower within range gets shield set, not added, to
         // bonusStat.
         if(actor.z == 3 && actor != this) {
            Creep creep = (Creep)actor;
            if(creep.state <= 4 && Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
               creep.shield = this.bonusStat;
            }
         }
      }

      // Restoring savedState ends the ability and returns to the earlier state.
      this.state = this.savedState;
      this.resumeTimer();
   }

   /**
    * Damage lands once per pass through the given frame; fired resets when the frame changes.
    */
   void syncToFrame(int frame) {
      if(this.image.frameIndex == frame) {
         if(!this.fired) {
            if(this.target != null && this.target.hitBy(this)) {
               this.target = null;
            }

            this.fired = true;
         }
      } else {
         this.fired = false;
      }

   }

   @Override
   final boolean isElite() {
      return false;
   }
}
