/*
 * A melee-tower variant with three changes to its parent. In state 9 it spawns ten creeps before
 * ending, its ability applies one of three random pairs of effects nearby, and its attack hits an
 * area. draw handles state 9 itself and passes every other state to the parent, which handles
 * attacks through syncToFrame.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

public final class SummonerTower extends MeleeTower {
   BattleScreen world;

   public SummonerTower(BattleScreen world) {
      this.world = world;
      this.width = 90;
      this.height = 95;
      this.attackRange = 38;
      this.hasAbility = true;
      this.tier = 7;
   }

   @Override
   final void draw(GameCanvas canvas) {
      switch(this.state) {
      case 9:
         this.pauseTimer();
         this.flipped = this.facing > 180;
         this.image.playIfChanged(4, this.animSpeed);
         this.image.looping = false;
         // When the final animation wraps, it spawns ten creeps of type 98 on this creep's path,
         // passing itself, and adds each to linkCount. That frame draws nothing.
         if(this.image.wrapped) {
            for(int count = 0; count < 10; ++count) {
               this.world.spawnCreep(98, this.pathIndex, this, false);
               ++this.linkCount;
            }

            this.resumeTimer();
            this.state = 10;
         } else if(this.flipped) {
            this.image.drawTinted(canvas, this.posX, this.posY);
         } else {
            this.image.draw(canvas, this.posX, this.posY);
         }
         break;
      default:
         super.draw(canvas);
      }

   }

   @Override
   final void onComplete() {
      // One roll per ability picks the effect for every creep in range, the caster excluded. 0
      // gives shield and boost, 1 gives heal and boost, and 2 gives shield and heal.
      int effect = BaseScene.mainScreen.randomRange(0, 2);

      for(int index = 0; index < this.battle.actors.size(); ++index) {
         TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
         if(actor.z == 3 && actor != this) {
            Creep creep = (Creep)actor;
            if(Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
               switch(effect) {
               case 0:
                  // Shield is a percent of max health, e.g. maxHealth 300 and bonusStat 20 give
                  // 60.
                  creep.shield = creep.maxHealth * this.bonusStat / 100;
                  creep.applyBoost(100 * this.bonusStat);
                  break;
               case 1:
                  creep.heal(this.bonusStat);
                  creep.applyBoost(100 * this.bonusStat);
                  break;
               default:
                  creep.shield = creep.maxHealth * this.bonusStat / 100;
                  creep.heal(this.bonusStat);
               }
            }
         }
      }

      this.state = this.savedState;
      this.resumeTimer();
   }

   @Override
   final void syncToFrame(int frame) {
      if(this.image.frameIndex == frame) {
         if(!this.fired) {
            if(this.target != null) {
               int hitX = this.posX + (this.target.posX < this.posX?-80:80);
               int damage = BaseScene.mainScreen.randomRange(this.minDamage, this.maxDamage);

               for(int index = 0; index < this.battle.actors.size(); ++index) {
                  TimedSprite actor = (TimedSprite)this.battle.actors.get(index);
                  if(actor.z == 2) {
                     Creep creep = (Creep)actor;
                     if(creep.state <= 6 && (int)Geometry.distance(hitX, this.posY, creep.posX, creep.posY) <= 100 && creep.takeDamage(0, damage, false, true) && creep == this.target) {
                        this.target = null;
                     }
                  }
               }
            }

            this.fired = true;
         }
      } else {
         this.fired = false;
      }

   }
}
