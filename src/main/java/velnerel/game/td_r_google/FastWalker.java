/*
 * Walker variant that only changes size (36x50) and animation set.
 */
package velnerel.game.td_r_google;

public final class FastWalker extends Walker {
	public FastWalker() {
		this.width = 36;
		this.height = 50;
		this.animSetId = 9;
	}

}
