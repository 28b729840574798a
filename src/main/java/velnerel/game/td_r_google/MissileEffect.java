package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;

final class MissileEffect extends MovingSprite
{

    public MissileEffect(BattleScreen battle, int i, int j, Creep mainCreep ) {
        super(battle, i, j, 150, mainCreep );
        // Aims at the middle of the creep's height rather than its base.
        this.targetY -= mainCreep.height / 2;
        BaseScene.sound.playSound(19, false);
    }

    @Override
    final void draw(GameCanvas g) {
        if ( state == 1 ) {
            long t = GameClock.elapsedTime() - startTime;
            // Once the end time passes, t is clamped to the full duration so the last frame lands
            // on the target.
            if ( GameClock.elapsedTime() >= endTime ) {
                state = 2;
                expireTime = 0L;
                t = durationMs;
            }

            this.x2 = (int)(this.startX + (velnerel.lib.Geometry.headingCos(velY) * t * speed));
            this.y2 = (int)(this.startY + (t * velnerel.lib.Geometry.headingSin(velY) * speed));
            
            BaseScene.painter.drawImageAnchored(g, 7, 3, this.x2, this.y2, 3);
            // Hit, drain roll and impact effect run once, on the frame that state becomes 2.
            if ( state == 2) {
                hit(11, 1, true);
                int i = BaseScene.gameData.getStatus(2070).getTotal();
                // Status 2070 is a percent chance; a creep at state 9 or above is not drained.
                if (i > 0 && target2.state < 9 &&  BaseScene.rand.randomBelow(100) < i) {
                    target2.startDrain( 3000, BaseScene.gameData.getStatus(2080).getTotal());
                }
                spawnEffect( targetX, targetY, 1, 200);
            }
        }
    }
}
