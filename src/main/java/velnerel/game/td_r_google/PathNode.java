/*
 * Holds one rectangle's edges for a BattleScreen, with active and done flags that both start
 * false.
 */
package velnerel.game.td_r_google;

final class PathNode {
	final BattleScreen owner;
	int left;
	int top;
	int right;
	int bottom;
	boolean active;
	boolean done;

	PathNode(BattleScreen owner) {
		this.owner = owner;
		this.active = false;
		this.done = false;
	}
}
