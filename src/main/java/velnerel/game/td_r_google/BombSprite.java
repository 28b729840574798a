package velnerel.game.td_r_google;

import velnerel.lib.anim.AnimationPlayer;

final class BombSprite extends ImageSprite {

	public BombSprite(BattleScreen s, int x, int y, Creep c)
	{
		super(s,x,y,c);
	}

	@Override
	final void enter(Tower tower, int n)
	{
		super.enter(tower,n);
		try {
			if (image2!=null) image2 = null;
			image2 = new AnimationPlayer();
			image2.setAnimSet(BaseScene.images.getAnimation(16));
			image2.playIfChanged(0,50);
		} catch (Exception e) {}
		BaseScene.sound.playSound(20,false);
		damage = BaseScene.gameData.getStatus(3062).getTotal();
		frame = 1;
		scaleFactor = 1.3;
	}
	
	@Override
	final boolean hit(int rid, int type, boolean release)
	{
		boolean rc = false;
		if (target2.state < 9) {
			int i = BaseScene.gameData.getStatus(3071).getTotal();
			i += BaseScene.gameData.getStatus(3081).getTotal();
			if (i > 0) i = -i;
			else i = 0;

			if (owner.damageArea(type,x2,y2,70,bonusDamage,i,false,pierce)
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
