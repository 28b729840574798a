/*
 * Fires a 150 ms missile drawn rotated by one of twelve fixed angles. On arrival it hits as shot
 * type 12 and spawns an effect at the target.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class MissileSprite extends MovingSprite {

	int angleIndex;
	/**
	 * angleIndex must be in 0..11; the chosen value is passed to drawFloatImage as the draw angle.
	 */
	int[] angles = new int[] { 0,42,70,90,110,160,180,222,250,270,290,330 };	

	public MissileSprite(BattleScreen battle, int x, int y, Creep creep, int angleIndex)
	{
		super(battle,x,y,150,creep); 
		targetY -= creep.height / 2;
		this.angleIndex = angleIndex;
		BaseScene.sound.playSound(18,false);
	}
	
	@Override
	final void draw(GameCanvas g)
	{
		if (state == 1) {
			long t = GameClock.elapsedTime() - startTime;
			if (GameClock.elapsedTime() >= endTime) {
				state = 2;
				expireTime = 0;
				t = durationMs;
			}
			curX = (int)(startX + Geometry.headingCos(heading) * t * speed);
			curY = (int)(startY + Geometry.headingSin(heading) * t * speed);
			BaseScene.painter.drawFloatImage(g,7,5,curX,curY,angles[angleIndex]);
			// True on the frame where arrival was detected, because t was then clamped to
			// durationMs.
			if (t >= durationMs) {
				hit(12,1,true);
				spawnEffect(targetX,targetY,3,150);
			}
		}
	}
}
