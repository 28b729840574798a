/*
 * Animates a lobbed shot from a start point toward the point 10 above a creep's top (posY minus
 * height, plus 10), over a fixed 500 ms of GameClock time. State 0 is never launched and draws
 * nothing, state 1 is in flight along a straight line raised by an arc, and state 2 has landed and
 * lingers for 2 s. On the landing frame, damage is dealt only if the creep is still within 10 of
 * the last drawn point.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.Geometry;

final class Projectile extends TimedSprite {
	int duration;
	int startX;
	int startY;
	int damage;
	Creep targetCreep;
	int tiltAngle;
	int lastX;
	int lastY;
	int drawX;
	int drawY;
	int heightOffset;
	long startTime;
	long endTime;
	int angle;
	double distance;
	double speed;

	public Projectile(int startX, int startY, Creep target, int damage) {
		this.duration = 500;
		// Damage and target stay at their defaults unless the creep's state is below 9, in which
		// case the shot never launches.
		this.damage = 0;
		this.targetCreep = null;
		this.tiltAngle = 0;
		this.lastY = -1000;
		this.state = 0;

		if (target.state < 9) {
			this.startX = startX;
			this.startY = startY;
			this.state = 1;
			this.startTime = GameClock.elapsedTime();
			this.endTime = this.startTime + duration;
			this.damage = damage;

			this.angle = (int) Geometry.angleBetween(startX, startY, target.posX, target.posY - (target.height - 10));
			this.distance = (int) Geometry.distance(startX, startY, target.posX, target.posY - (target.height - 10));
			// Speed is distance per millisecond; for example, 250 over 500 ms is 0.5.
			this.speed = this.distance / duration;
			this.targetCreep = target;
		}
	}

	@Override
	final void draw(GameCanvas gc) {
		long currentTime = 0L;
		if (this.state == 2) {
			BaseScene.painter.drawFloatImage(gc, 1, 2, this.drawX, this.drawY, this.tiltAngle);
		} else if (this.state == 1) {
			currentTime = GameClock.elapsedTime() - startTime;
			// The landing frame clamps elapsed time to duration, so the shot is drawn exactly at
			// its end point and then kept for 2000 ms more.
			if (GameClock.elapsedTime() >= endTime) {
				this.state = 2;
				expireTime = GameClock.elapsedTime() + 2000;
				currentTime = duration;
				this.heightOffset = 0;
			}
			this.drawX = (int) (startX + Geometry.headingCos(angle) * currentTime * speed);
			this.drawY = (int) (startY + Geometry.headingSin(angle) * currentTime * speed);
			// Elapsed time maps to 0 to 180 for headingCos, scaled by distance/1.5, and is forced
			// to 0 once landed.
			this.heightOffset = (int) (Geometry.headingCos(currentTime * 180 / duration) * distance / 1.5);

			if (this.state == 2) {
				this.heightOffset = 0;
			}

			// -1000 means no previous point yet, so the first in-flight frame draws nothing, since
			// the tilt needs two points.
			if (this.lastY != -1000) {
				this.tiltAngle = (int) Geometry.angleBetween(this.lastX, this.lastY, this.drawX, this.drawY - this.heightOffset);
				BaseScene.painter.drawFloatImage(gc, 1, (this.angle % 360 <= 180) ? 1 : 0, this.drawX, this.drawY - this.heightOffset, this.tiltAngle);
			}

			// Updated only while the clock runs, so a paused shot keeps its last point and tilt.
			if (GameClock.running) {
				this.lastX = this.drawX;
				this.lastY = this.drawY - this.heightOffset;
			}

			if (this.state == 2 && this.targetCreep.state < 9) {
				int distance = (int) Geometry.distance(this.lastX, this.lastY, targetCreep.posX, targetCreep.posY - (targetCreep.height - 10));
				// A hit sets expireTime to 0, so the landed image doesn't linger.
				if (10 >= distance) {
					this.targetCreep.takeDamage(1, this.damage, false);
					this.expireTime = 0;
				}
			}
		}
	}
}
