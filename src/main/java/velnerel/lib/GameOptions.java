/*
 * Hides the loading panel and stores the purchase result in TD.purchaseStatus: 1 when mode is
 * true, otherwise 2.
 */
package velnerel.lib;

import velnerel.game.td_r_google.TD;

public final class GameOptions {
	public String displayName = "";
	public String storeId = "";
	public boolean enabled = false;

	public static void applyMode(boolean mode) {
		GameView.setLoadingVisible(false);
		TD.purchaseStatus = mode ? 1 : 2;
	}
}
