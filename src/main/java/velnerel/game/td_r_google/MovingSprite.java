/*
 * Holds the flight logic shared by the projectiles. The constructor predicts where the target
 * creep will be after the flight duration. enter fixes distance, heading and speed toward that
 * point and starts the clock, and subclasses interpolate the position in draw. hit applies the
 * stored bonus damage to the target creep and marks the shot as landed.
 */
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
	double distance;
	double heading;		
	double speed;		// pixels per millisecond
	long startTime;    // flight start time
	long endTime;      // flight end time
	long durationMs;
	int targetX;
	int targetY;
	int bobOffset;
	boolean pierce;
	int bonusDamage;

	Creep targetCreep;
	int curX, curY;

	public MovingSprite(BattleScreen owner, int x, int y, 
		int duration, Creep creep) 
	{
		pierce = false;
		speed = 1.0;
		this.owner = owner;
		targetCreep = creep;
		startX = x;
		startY = y;
		durationMs = duration;
		int[] pt = new int[2];
		state = 0;
		// If no point is predicted, state starts at -1, so the state++ in enter leaves it at 0 and
		// the flight branch (state 1) never runs.
		if (!creep.getPointAt(durationMs,pt)) state = -1;
		targetX = pt[0];
		targetY = pt[1];
	}

	final void spawnEffect(int x, int y, int effect, int duration) 
	{
		if (owner != null) owner.spawnEffect(x,y,effect,duration);
	}

	void enter(Tower tower, int n)
	{
		bonusDamage = n;
		if (tower != null) {
			// The elite bonus is added only when a tower is given; a null tower leaves just n.
			bonusDamage += tower.damageBonus;
			if (targetCreep.isElite()) bonusDamage += tower.eliteDamageBonus;
		}
		distance = Geometry.distance(startX,startY,targetX,targetY);
		heading = Geometry.angleBetween(startX,startY,targetX,targetY);
		state++;
		startTime = GameClock.elapsedTime();
		endTime = startTime + durationMs;
		// For example, 300 pixels over 150 ms gives 2 pixels per millisecond.
		speed = distance / durationMs;	
	}

	boolean hit(int shotType, int damageType, boolean release)
	{
		boolean hit = true;
		if (targetCreep.state < 9) {
			// Achievement 19 needs shot types 10 to 12 and an elite creep whose maxHealth is no
			// more than bonusDamage.
			if (shotType>=10&&shotType<=12&& targetCreep.isElite()&&targetCreep.maxHealth<=bonusDamage)
				BaseScene.gameData.grantAchievement(19,true);

			// armorReduction is static and read during takeDamage, so it is set only for shot type
			// 12 and reset to 0 straight after.
			if (shotType == 12) BattleScreen.armorReduction = BaseScene.gameData.getStatus(2071).getTotal() + BaseScene.gameData.getStatus(2081).getTotal();

			targetCreep.takeDamage(damageType,bonusDamage,pierce);

			BattleScreen.armorReduction = 0;

			state = 2;
			if (release) expireTime = 0;
		} else
			hit = false;
		return hit;
	}
}
