package velnerel.game.td_r_google;

import velnerel.lib.Geometry;

/**
 * MovingSprite is a TimedSprite subclass for game elements that
 * move along a pre-calculated trajectory over a set course of time.
 */
public class MovingSprite extends TimedSprite {

	BattleScreen owner;
	int startX;        // position when launched
	int startY;
	double velX;
	double velY;		
	double speed;		// pixels per millisecond
	long startTime;    // flight start time
	long endTime;      // flight end time
	long durationMs;
	int targetX;
	int targetY;
	int bobOffset;
	boolean pierce;
	int bonusDamage;

	Creep target2;
	int x2, y2;

	public MovingSprite(BattleScreen owner, int x, int y, 
		int duration, Creep c) 
	{
		pierce = false;
		speed = 1.0;
		this.owner = owner;
		target2 = c;
		startX = x;
		startY = y;
		durationMs = duration;
		int[] pt = new int[2];
		state = 0;
		if (!c.getPointAt(durationMs,pt)) state = -1;
		targetX = pt[0];
		targetY = pt[1];
	}

	final void spawnEffect(int x, int y, int effect, int vel) 
	{
		if (owner != null) owner.spawnEffect(x,y,effect,vel);
	}

	void enter(Tower tower, int n)
	{
		bonusDamage = n;
		if (tower != null) {
			bonusDamage += tower.shotsHit;
			if (target2.isElite()) bonusDamage += tower.shotsFired;
		}
		velX = Geometry.distance(startX,startY,targetX,targetY);
		velY = Geometry.angleBetween(startX,startY,targetX,targetY);
		state++;
		startTime = GameClock.elapsedTime();
		endTime = startTime + durationMs;
		speed = velX / durationMs;	
	}

	boolean hit(int effect, int vel, boolean release)
	{
		boolean rc = true;
		if (target2.state < 9) {
			if (effect>=10&&effect<=12&& target2.isElite()&&target2.maxHealth<=bonusDamage)
				BaseScene.gameData.grantAchievement(19,true);

			if (effect == 12) BattleScreen.armorReduction = BaseScene.gameData.getStatus(2071).getTotal() + BaseScene.gameData.getStatus(2081).getTotal();

			target2.takeDamage(vel,bonusDamage,pierce);

			BattleScreen.armorReduction = 0;

			state = 2;
			if (release) expireTime = 0;
		} else
			rc = false;
		return rc;
	}
}
