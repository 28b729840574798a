/*
 * Drives a lobbed shot. enter or enterAt sets up a flight animation, and draw moves it along the
 * straight path with a vertical offset. On arrival it damages an area and replays the animation as
 * an impact. After landing the sprite stays in state 2 until the animation wraps, with a 10 second
 * expiry as the upper bound.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Projectile drawn with an animation that arcs on its way to the target
 * and plays an impact animation on arrival.
 */
class ImageSprite extends MovingSprite {

	public AnimationPlayer shotAnim;
	int frame;
	double scaleFactor;
	int damage;
	int range;

	public ImageSprite(BattleScreen battle, int x, int y, Creep creep)
	{
		// Flights take 1000 ms, against 150 ms for the arc and missile shots.
		super(battle,x,y,1000,creep);
		shotAnim = null;
		frame = 0;
		scaleFactor = 1.0;
		damage = 0;
		range = 0;
	}

	/**
	 * The frame parameter only picks the animation's starting frame; the field of the same name is
	 * reset to 0 below for the impact replay. tower must be non-null here, unlike in
	 * MovingSprite.enter.
	 */
	final void enterAt(Tower tower, int frame, int n)
	{
		super.enter(tower,n);
		try {
			if (shotAnim!=null) shotAnim = null;
			shotAnim = new AnimationPlayer();
			shotAnim.setAnimSet(BaseScene.animationCache.getAnimation(2));
			shotAnim.playIfChanged(frame,50);
		} catch (Exception e) {}
		
		BaseScene.sound.playSound(1,false);
		damage = BaseScene.gameData.getStatus(3020).getTotal();
		this.frame = 0;
		range = tower.damageBonus;
	}

	@Override
	final void draw(GameCanvas g)
	{
		// After landing, the sprite is released as soon as the impact animation wraps; until then
		// it keeps drawing at the landing point.
		if (state == 2) {
			if (shotAnim.wrapped)
				expireTime = 0;
			else
				shotAnim.draw(g,curX,curY);
		} else if (state == 1) {
			long t = GameClock.elapsedTime() - startTime;
			if (GameClock.elapsedTime() >= endTime) {
				// Gives the impact a 10 second upper bound before release.
				expireTime = GameClock.elapsedTime() + 10000;
				state = 2;
				t = durationMs;
				bobOffset = 0;
			}
			curX = (int)(startX + Geometry.headingCos(heading) * t * speed);
			curY = (int)(startY + Geometry.headingSin(heading) * t * speed);
			bobOffset = (int)(Geometry.headingCos(180 * t / durationMs)
							  * 100 * scaleFactor);
			// Forced to 0 on the landing frame so the shot is drawn exactly at the target.
			if (state == 2) bobOffset = 0;

			shotAnim.draw(g,curX,curY-bobOffset);

			// hit target
			if (state == 2) {
				// release is false, so expireTime is not zeroed and the impact animation can play.
				hit(20,2,false);
				BaseScene.sound.playSound(4,false);
				expireTime = GameClock.elapsedTime() + 10000;
				shotAnim.playIfChanged(frame,30);
			}
		}
	}

	@Override
	boolean hit(int shotType, int damageType, boolean release)
	{
		boolean hit = false;
		if (targetCreep.state < 9) {
			// The area size grows with damage: damage 40 gives 40/2+50 = 70. range, copied from
			// the tower's damageBonus, goes in the slot where BombSprite passes its non-positive
			// stat bonus.
			if (owner.damageArea(damageType,curX,curY,damage/2+50,bonusDamage,range,false,pierce)
					>= 10) {
				BaseScene.gameData.grantAchievement(20,true);
			}
			state = 2;
			if (release) expireTime = 0;
			hit = true;
		}
		return hit;
	}
}
