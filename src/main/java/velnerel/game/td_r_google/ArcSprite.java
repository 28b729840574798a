/*
 * Fires a 150 ms projectile at a creep and draws it moving in a straight line each frame. On
 * arrival it damages the target through the inherited hit logic, may apply a random command to a
 * creep that is still alive, and spawns an impact effect.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class ArcSprite extends MovingSprite {

	public ArcSprite(BattleScreen battle, int x, int y, Creep creep)
	{
		super(battle,x,y,150,creep); 
		// Aims half the creep's height above its predicted point. This must happen before enter,
		// which computes heading and distance from targetX and targetY.
		targetY -= creep.height / 2;

		BaseScene.sound.playSound(21,false);
	}

	@Override
	final void draw(GameCanvas g)
	{
		if (state == 1) {
			long t = GameClock.elapsedTime() - startTime;
			// Once the flight time has passed, t is clamped to durationMs so the final position
			// lands exactly on the target, and the sprite is released at once.
			if (GameClock.elapsedTime() >= endTime) {
				state = 2;
				expireTime = 0;
				t = durationMs;
			}
			curX = (int)(startX + Geometry.headingCos(heading) * t * speed);
			curY = (int)(startY + Geometry.headingSin(heading) * t * speed);			
			BaseScene.painter.drawImageAnchored(g, 7, 4, curX, curY, 3);
			// hit target
			if (state == 2) {
				BaseScene.sound.playSound(4,false);
				hit(21,2,true);
				// This check runs after hit has applied the damage. With a 3080 total of 5, the
				// roll must come in below 15.
				if (targetCreep.state < 9 && BaseScene.gameData.getStatus(3070).getCount() > 0) {
					if (MainScreen.randomBelow(100) < 10 + BaseScene.gameData.getStatus(3080).getTotal()) {
						targetCreep.applyCommand(MainScreen.randomBelow(3));
					}
				}
				spawnEffect(targetX,targetY,2,300);
			}
		}
	}
}
