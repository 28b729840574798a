/*
 * Plain holder for an item's icon, index and amount, tied to its StageScreen.
 */
package velnerel.game.td_r_google;

import velnerel.lib.GameImage;

final class ItemSlot {
	
	final StageScreen owner;
	GameImage icon;
	int index;
	int amount;

	ItemSlot(StageScreen owner) {
		this.owner = owner;
	}
}
