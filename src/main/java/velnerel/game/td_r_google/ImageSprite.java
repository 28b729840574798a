package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Projectile drawn with an animation that arcs on its way to the target
 * and plays an impact animation on arrival.
 */
class ImageSprite extends MovingSprite {

	public AnimationPlayer image2;
	int frame;
	double scaleFactor;
	int damage;
	int range;

	public ImageSprite(BattleScreen s, int x, int y, Creep c)
	{
		super(s,x,y,1000,c);
		image2 = null;
		frame = 0;
		scaleFactor = 1.0;
		damage = 0;
		range = 0;
	}

	final void enterAt(Tower tower, int frame, int n)
	{
		super.enter(tower,n);
		try {
			if (image2!=null) image2 = null;
			image2 = new AnimationPlayer();
			image2.setAnimSet(BaseScene.images.getAnimation(2));
			image2.playIfChanged(frame,50);
		} catch (Exception e) {}
		
		BaseScene.sound.playSound(1,false);
		damage = BaseScene.gameData.getStatus(3020).getTotal();
		this.frame = 0;
		range = tower.shotsHit;
	}

	@Override
	final void draw(GameCanvas g)
	{
		if (state == 2) {
			if (image2.wrapped)
				expireTime = 0;
			else
				image2.draw(g,x2,y2);
		} else if (state == 1) {
			long t = GameClock.elapsedTime() - startTime;
			if (GameClock.elapsedTime() >= endTime) {
				expireTime = GameClock.elapsedTime() + 10000;
				state = 2;
				t = durationMs;
				bobOffset = 0;
			}
			x2 = (int)(startX + Geometry.headingCos(velY) * t * speed);
			y2 = (int)(startY + Geometry.headingSin(velY) * t * speed);
			bobOffset = (int)(Geometry.headingCos(180 * t / durationMs)
							  * 100 * scaleFactor);
			if (state == 2) bobOffset = 0;

			image2.draw(g,x2,y2-bobOffset);

			// hit target
			if (state == 2) {
				hit(20,2,false);
				BaseScene.sound.playSound(4,false);
				expireTime = GameClock.elapsedTime() + 10000;
				image2.playIfChanged(frame,30);
			}
		}
	}

	@Override
	boolean hit(int rid, int type, boolean release)
	{
		boolean rc = false;
		if (target2.state < 9) {
			if (owner.damageArea(type,x2,y2,damage/2+50,bonusDamage,range,false,pierce)
					>= 10) {
				BaseScene.gameData.grantAchievement(20,true);
			}
			state = 2;
			if (release) expireTime = 0;
			rc = true;
		}
		return rc;
	}
}
