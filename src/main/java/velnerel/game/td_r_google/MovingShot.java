/*
 * Projectile that flies in an arc toward a creep, where draw both advances and paints the shot.
 * The constructor plays a sound and raises the aim point by the creep's height minus 10. In state
 * 1 the position follows heading, elapsed time and speed. A cosine bob lifts the shot, and the
 * sprite is rotated to the angle from the previously drawn point. Once endTime passes, the shot
 * switches to state 2, calls hit, and from then on is drawn still at its last angle.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class MovingShot extends MovingSprite {
    /**
     * A prevY of -1000 means no earlier point exists, so the first flight frame only records a
     * position and draws nothing.
     */
    int prevX = 0, prevY = -1000, angle = 0;

    public MovingShot(BattleScreen battle, int startX, int startY, Creep target) {
        super(battle, startX, startY, 500, target);
        BaseScene.sound.playSound(0, false);
        targetY -= (target.height - 10);
    }

    @Override
    final void draw(GameCanvas canvas) {
        if (this.state == 2) {
            BaseScene.painter.drawFloatImage(canvas, 1, 2, curX, curY, angle);
            return;
        }
        if (this.state == 1) {
            long time = GameClock.elapsedTime() - startTime;
            // When the flight ends, time is clamped to durationMs so the final position is exactly
            // the end point, and bobOffset is set to 0.
            if (GameClock.elapsedTime() >= endTime) {
                state = 2;
                expireTime = GameClock.elapsedTime() + 2000;
                time = durationMs;
                bobOffset = 0;
            }
            curX = (int) (startX + Geometry.headingCos(heading) * time * speed);
            curY = (int) (startY + Geometry.headingSin(heading) * time * speed);
            // time * 180 / durationMs maps the flight onto 0..180 before it is fed to headingCos
            // and scaled by 50, so the bob varies over the whole flight.
            bobOffset = (int) (Geometry.headingCos(time * 180L / durationMs) * 50);
            if (state == 2)
                bobOffset = 0;
            if (prevY != -1000) {
                angle = (int) Geometry.angleBetween(prevX, prevY, curX, curY
                        - bobOffset);

                System.out.println("angle:" + heading + ", _a:" + angle + ", z:" + z);
                BaseScene.painter.drawFloatImage(canvas,
                        1, heading % 360.0 > 180.0 ? 0
                                : 1, curX, curY - bobOffset, angle);
            }
            // The previous point is updated only while the clock runs, so paused frames keep the
            // same angle.
            if (GameClock.running) {
                prevX = curX;
                prevY = curY - bobOffset;
            }
            // hit runs in the frame where state becomes 2, and only in that frame, because later
            // draws return at the state 2 branch above.
            if (state == 2)
                hit(10, 1, true);
        }
    }
}
