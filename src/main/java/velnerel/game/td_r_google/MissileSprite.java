package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class MissileSprite extends MovingSprite {

	int frameIndex;
	int[] frameIds = new int[] { 0,42,70,90,110,160,180,222,250,270,290,330 };	

	public MissileSprite(BattleScreen s, int x, int y, Creep c, int i)
	{
		super(s,x,y,150,c); 
		targetY -= c.height / 2;
		frameIndex = i;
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
			x2 = (int)(startX + Geometry.headingCos(velY) * t * speed);
			y2 = (int)(startY + Geometry.headingSin(velY) * t * speed);
			BaseScene.painter.drawFloatImage(g,7,5,x2,y2,frameIds[frameIndex]);
			if (t >= durationMs) {
				hit(12,1,true);
				spawnEffect(targetX,targetY,3,150);
			}
		}
	}
}
