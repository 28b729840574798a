/*
 * A melee-tower variant with its own size and range, whose attack and ability differ from its
 * parent's. onHit plays attack animation 3 and acts once per pass through frame 3: it spawns an
 * effect sprite near the target and then resolves the hit. onComplete heals every z 3 actor within
 * range by bonusStat, this one included, then restores the saved state and resumes the timer.
 */
package velnerel.game.td_r_google;

import velnerel.lib.Geometry;

public final class BuffTower extends MeleeTower {
   public BuffTower() {
      this.width = 60;
      this.height = 70;
      this.attackRange = 42;
      this.hasAbility = true;
      this.tier = 5;
   }

   @Override
   final void onHit() {
      if(!this.stunned) {
         this.image.playIfChanged(3, this.animSpeed);
         if(this.image.frameIndex == 3) {
            if(!this.fired) {
               TimedSprite effect = new TimedSprite();
               effect.depth = 8;
               // The effect lands within 10 units either side of the target's x and half the
               // target's height above its position.
               effect.reset(this.target.posX - 10 + BaseScene.mainScreen.randomRange(0, 20), this.target.posY - this.target.height / 2, 100, 300);
               this.battle.addPendingEntry(effect);
               // Hit resolves on frame 3 once; fired blocks repeats until the frame changes.
               if(this.target != null && this.target.hitBy(this)) {
                  this.target = null;
               }

               this.fired = true;
            }
         } else {
            this.fired = false;
         }
      }

   }

   @Override
   final void onComplete() {
      for(int index = 0; index < this.battle.actors.size(); ++index) {
         TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
         if(actor.z == 3) {
            Creep creep = (Creep)actor;
            if(Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
               creep.heal(this.bonusStat);
            }
         }
      }

      // Restoring savedState ends the ability and hands control back to the state the creep was in
      // before.
      this.state = this.savedState;
      this.resumeTimer();
   }
}
