/*
 * A heavier variant of ImageSprite. enter swaps in a different flight animation, sound and damage
 * stat and a taller bob. hit passes damageArea a fixed 70 and a stat-driven bonus that is never
 * positive.
 */
package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

final class BombSprite extends ImageSprite {

	public BombSprite(BattleScreen battle, int x, int y, Creep creep)
	{
		super(battle,x,y,creep);
	}

	@Override
	final void enter(Tower tower, int n)
	{
		super.enter(tower,n);
		try {
			if (shotAnim!=null) shotAnim = null;
			shotAnim = new AnimationPlayer();
			shotAnim.setAnimSet(BaseScene.animationCache.getAnimation(16));
			shotAnim.playIfChanged(0,50);
		} catch (Exception e) {}
		BaseScene.sound.playSound(20,false);
		damage = BaseScene.gameData.getStatus(3062).getTotal();
		// frame 1 is the frame ImageSprite.draw replays on impact. scaleFactor 1.3 makes the
		// vertical bob offset 30% larger than the default.
		frame = 1;
		scaleFactor = 1.3;
	}
	
	@Override
	final boolean hit(int shotType, int damageType, boolean release)
	{
		boolean hit = false;
		if (targetCreep.state < 9) {
			int bonus = BaseScene.gameData.getStatus(3071).getTotal();
			bonus += BaseScene.gameData.getStatus(3081).getTotal();
			// Positive totals are negated and anything else becomes 0, so this argument is never
			// positive: totals of 5 and 3 give -8.
			if (bonus > 0) bonus = -bonus;
			else bonus = 0;

			// Only a damageArea result of 10 or more grants achievement 20. The target is not
			// damaged separately through MovingSprite.hit.
			if (owner.damageArea(damageType,curX,curY,70,bonusDamage,bonus,false,pierce)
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
