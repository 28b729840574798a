package velnerel.lib;

import billing.iab.util.IabResult;
import billing.iab.util.Inventory;
import billing.iab.util.QueryInventoryFinishedListener;

final class InventoryListener implements QueryInventoryFinishedListener {
	final BillingActivity activity;

	InventoryListener(BillingActivity aactivity) {
		activity = aactivity;
	}

	/**
	 * An already-owned SKU is consumed instead of bought again. Otherwise the flow passes storeId
	 * as payload for PurchaseListener to check. Success requires a non-null pendingPurchase.
	 */
	public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			if (activity.billingHelper.debugLog) {
				BillingActivity.errorMessage = "Error purchasing: " + result;
			}

			activity.showDialog(1);
			BillingActivity.clearPendingPurchase();
		} else {
			if (inventory.hasPurchase(BillingActivity.pendingPurchase.displayName)) {
				activity.billingHelper.consumeAsync(
						inventory.getPurchase(BillingActivity.pendingPurchase.displayName),
						activity.purchaseListener);
			} else {
				activity.billingHelper.launchPurchaseFlow(activity,
						BillingActivity.pendingPurchase.displayName,activity.requestListener, BillingActivity.pendingPurchase.storeId);
			}
		}
	}
}
