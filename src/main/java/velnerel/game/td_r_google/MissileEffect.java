/*
 * Moves a projectile from its start point along heading at speed, aimed half the Creep's height
 * above the target point. The hit is resolved on the draw where it arrives.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

final class MissileEffect extends MovingSprite
{

    public MissileEffect(BattleScreen battle, int x, int y, Creep creep ) {
        super(battle, x, y, 150, creep );
        this.targetY -= creep.height / 2;
        BaseScene.sound.playSound(19, false);
    }

    @Override
    final void draw(GameCanvas g) {
        if ( state == 1 ) {
            long t = GameClock.elapsedTime() - startTime;
            if ( GameClock.elapsedTime() >= endTime ) {
                state = 2;
                expireTime = 0L;
                // Clamping t to durationMs puts the last drawn position at the end of the path,
                // not past it.
                t = durationMs;
            }

            this.curX = (int)(this.startX + (velnerel.lib.Geometry.headingCos(heading) * t * speed));
            this.curY = (int)(this.startY + (t * velnerel.lib.Geometry.headingSin(heading) * speed));
            
            BaseScene.painter.drawImageAnchored(g, 7, 3, this.curX, this.curY, 3);
            if ( state == 2) {
                hit(11, 1, true);
                int drainChance = BaseScene.gameData.getStatus(2070).getTotal();
                // The roll runs only when the chance is positive and the Creep's state is below 9.
                // This whole block runs only on the single draw that switches to state 2.
                if (drainChance > 0 && targetCreep.state < 9 &&  BaseScene.mainScreen.randomBelow(100) < drainChance) {
                    targetCreep.startDrain( 3000, BaseScene.gameData.getStatus(2080).getTotal());
                }
                spawnEffect( targetX, targetY, 1, 200);
            }
        }
    }
}
