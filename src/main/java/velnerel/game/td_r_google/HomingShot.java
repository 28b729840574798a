/*
 * A projectile launched at speed 500 toward a creep, aimed half the creep's height above its base.
 * In state 1 each draw places it along a straight heading by elapsed time times speed and draws
 * it, adding a trail effect 150 time units behind it at most every 100. When its end time passes
 * it switches to state 2 and hits the target. The next draw spawns an impact effect and sets
 * expireTime to 0.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class HomingShot extends MovingSprite {
   long nextTrailTime = 0L;

   public HomingShot(BattleScreen battle, int x, int y, Creep target) {
      super(battle, x, y, 500, target);
      this.targetY -= target.height / 2;
      // The first trail effect can appear no sooner than 100 after creation.
      this.nextTrailTime = GameClock.elapsedTime() + 100L;
   }

   @Override
   final void draw(GameCanvas canvas) {
      if(this.state == 2) {
         this.owner.spawnEffect(this.curX + BaseScene.mainScreen.randomOffset(), this.curY + BaseScene.mainScreen.randomOffset(), 6, 200);
         this.expireTime = 0L;
      } else if(this.state == 1) {
         long elapsed = GameClock.elapsedTime() - this.startTime;
         // At the end time elapsed is pinned to durationMs, so the final position is the path's
         // end point.
         if(GameClock.elapsedTime() >= this.endTime) {
            this.expireTime = GameClock.elapsedTime() + 10000L;
            this.state = 2;
            elapsed = this.durationMs;
            this.bobOffset = 0;
         }

         this.curX = (int)(this.startX + Geometry.headingCos(this.heading) * elapsed * this.speed);
         this.curY = (int)(this.startY + Geometry.headingSin(this.heading) * elapsed * this.speed);
         BaseScene.painter.drawFloatImage(canvas, 1, 7, this.curX, this.curY, (int)this.heading);
         // trail effect behind the shot
         if(elapsed > 150L && this.nextTrailTime <= GameClock.elapsedTime()) {
            this.owner.spawnEffect((int)(this.startX + Geometry.headingCos(this.heading) * (elapsed - 150L) * this.speed), (int)(this.startY + Geometry.headingSin(this.heading) * (elapsed - 150L) * this.speed), 7, 450);
            this.nextTrailTime = GameClock.elapsedTime() + 100L;
         }

         // The hit lands in the same draw that reached the end; expireTime is pushed out, and the
         // next draw sets it to 0.
         if(this.state == 2) {
            this.hit(100, 2, false);
            this.expireTime = GameClock.elapsedTime() + 10000L;
         }
      }

   }

   @Override
   final boolean hit(int value, int damageType, boolean expireNow) {
      boolean hit = true;
      if(this.targetCreep.state < 9) {
         this.targetCreep.takeDamage(damageType, this.bonusDamage, this.pierce, true);
         this.state = 2;
         if(expireNow) {
            this.expireTime = 0L;
         }
      } else {
         hit = false;
      }

      return hit;
   }
}
