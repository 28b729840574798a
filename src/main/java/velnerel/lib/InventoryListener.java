/*
 * Handles the inventory query made before a purchase: a failure shows dialog 1 and drops the
 * pending purchase, an item already owned under pendingPurchase.displayName is consumed, and
 * otherwise the store purchase flow starts.
 */
package velnerel.lib;

import billing.iab.util.IabResult;
import billing.iab.util.Inventory;
import billing.iab.util.QueryInventoryFinishedListener;

final class InventoryListener implements QueryInventoryFinishedListener {
	final ArmActivity activity;

	InventoryListener(ArmActivity aactivity) {
		activity = aactivity;
	}

	public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			// Without debug logging, errorMessage keeps whatever it held before.
			if (activity.billingHelper.debugLog) {
				ArmActivity.errorMessage = "Error purchasing: " + result;
			}

			activity.showDialog(1);
			ArmActivity.clearPendingPurchase();
		} else {
			if (inventory.hasPurchase(ArmActivity.pendingPurchase.displayName)) {
				activity.billingHelper.consumeAsync(
						inventory.getPurchase(ArmActivity.pendingPurchase.displayName),
						activity.purchaseListener);
			} else {
				// storeId goes along with the request and must later equal the purchase's
				// developer payload in PurchaseListener.
				activity.billingHelper.launchPurchaseFlow(activity,
						ArmActivity.pendingPurchase.displayName,activity.requestListener, ArmActivity.pendingPurchase.storeId);
			}
		}
	}
}
