package velnerel.game.td_r_google;

/**
 * Scout - a guard unit.
 */
public final class Scout extends GuardUnit {
	/**
	 * A tier 2 guard unit with animation set 33 and otherwise inherited behavior.
	 */
	public Scout() {
		this.width = 25;
		this.height = 35;
		this.animSetId = 33;
		this.tier = 2;
	}
}
