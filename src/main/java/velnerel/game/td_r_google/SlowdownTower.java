/*
 * A melee-tower variant whose ability calls applyBoost with 100 * bonusStat on every other z 3
 * actor within range, whatever its state. It then restores the saved state and resumes the timer.
 */
package velnerel.game.td_r_google;

import velnerel.lib.Geometry;

public final class SlowdownTower extends MeleeTower {
   public SlowdownTower() {
      this.width = 60;
      this.height = 70;
      this.attackRange = 39;
      this.hasAbility = true;
      this.tier = 4;
   }

   @Override
   final void onComplete() {
      for(int index = 0; index < this.battle.actors.size(); ++index) {
         TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
         if(actor.z == 3 && actor != this) {
            Creep creep = (Creep)actor;
            if(Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
               creep.applyBoost(100 * this.bonusStat);
            }
         }
      }

      this.state = this.savedState;
      this.resumeTimer();
   }
}
