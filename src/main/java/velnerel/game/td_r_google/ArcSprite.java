package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class ArcSprite extends MovingSprite {

	public ArcSprite(BattleScreen s, int x, int y, Creep c)
	{
		super(s,x,y,150,c); 
		targetY -= c.height / 2;

		BaseScene.sound.playSound(21,false);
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
			BaseScene.painter.drawImageAnchored(g, 7, 4, x2, y2, 3);
			// hit target
			if (state == 2) {
				BaseScene.sound.playSound(4,false);
				hit(21,2,true);
				if (target2.state < 9 && BaseScene.gameData.getStatus(3070).getCount() > 0) {
					if (MainScreen.randomBelow(100) < 10 + BaseScene.gameData.getStatus(3080).getTotal()) {
						target2.applyCommand(MainScreen.randomBelow(3));
					}
				}
				spawnEffect(targetX,targetY,2,300);
			}
		}
	}
}
