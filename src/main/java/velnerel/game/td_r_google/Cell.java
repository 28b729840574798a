/*
 * Holds the left, top, right and bottom edges of one rectangle for a BattleScreen.
 */
package velnerel.game.td_r_google;

final class Cell {
	final BattleScreen owner;
	int left;
	int top;
	int right;
	int bottom;

	Cell(BattleScreen owner) {
		this.owner = owner;
	}
}
