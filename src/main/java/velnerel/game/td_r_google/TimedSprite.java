/*
 * Base for drawable items that run on GameClock time: place and reset set the position, the z and
 * depth layers, and a delay, and expireTime becomes the current elapsed time plus that delay. draw
 * does nothing here and is overridden by subclasses.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameCanvas;
import velnerel.lib.anim.AnimationPlayer;

public class TimedSprite {
	public int state;
	public Tower target;
	AnimationPlayer image;
	int z;
	int depth;
	int x;
	int y;
	int delay;
	long expireTime;
	int[] params;

	public TimedSprite() {
		target = null;
		image = null;
		state = 0;
		z = -1;
		depth = -1;
		x = 0;
		y = 0;
		delay = 0;
		params = new int[5];
	}

	final void place(int x, int y, int z, int depth, int delay) {
		// place is reset plus depth; reset alone leaves depth as it was.
		this.reset(x, y, z, delay);
		this.depth = depth;
	}

	final void reset(int x, int y, int z, int delay) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.delay = delay;
		this.expireTime = GameClock.elapsedTime() + delay;
	}

	void draw(GameCanvas gc) {
	}	
}
