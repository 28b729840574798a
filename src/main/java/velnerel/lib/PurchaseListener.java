/*
 * Receives the purchase flow result: failures show dialog 1 and clear the pending purchase, and a
 * success leads to consumption only when it matches the pending purchase.
 */
package velnerel.lib;

import billing.iab.util.IabResult;
import billing.iab.util.OnIabPurchaseFinishedListener;
import billing.iab.util.Purchase;

/** Verifies the developer payload of a purchase. */
final class PurchaseListener implements OnIabPurchaseFinishedListener {
	final ArmActivity activity;

	PurchaseListener(ArmActivity billingActivity) {
		activity = billingActivity;
	}

	public final void onIabPurchaseFinished(IabResult result2, Purchase purchase) {
		if (result2.isFailure()) {
			// -1005 is treated as a user cancel and always gets a fixed message, even without
			// debug logging.
			if (result2.getResponse() == -1005) {
				ArmActivity.errorMessage = "The purchase was canceled.";
				activity.showDialog(1);
				ArmActivity.clearPendingPurchase();
			} else {
				if (activity.billingHelper.debugLog) {
					ArmActivity.errorMessage = "Error purchasing: "
							+ result2;
				}

				activity.showDialog(1);
				ArmActivity.clearPendingPurchase();
			}
		} else {
			// A success with no pending purchase is ignored.
			if (ArmActivity.pendingPurchase != null) {
				// A SKU or payload that differs from the pending purchase is dropped quietly, with
				// no dialog and no consumption.
				if (!purchase.getSku().equals(ArmActivity.pendingPurchase.displayName)
						|| !purchase.getDeveloperPayload().equals(ArmActivity.pendingPurchase.storeId)) {
					ArmActivity.clearPendingPurchase();
				} else {
					// Successfully purchased, so we start consuming.
					activity.billingHelper.consumeAsync(purchase, activity.purchaseListener);
				}
			}
		}
	}
}
