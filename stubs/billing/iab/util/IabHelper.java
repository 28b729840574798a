// Stand-in for the in-app billing helper IabHelper (billing.iab.util, copied into apps from the
// Play Billing v3 sample). No store is reached: setup succeeds and a purchase fails as cancelled
// by the user (-1005), so nothing is ever paid. Only a test may set paid, after which a purchase
// succeeds with the asked SKU and payload (or with the payload a test sets, as a forged purchase
// would carry). As in the store, a bought item stays owned (in the inventory) until it is
// consumed. Callbacks run at once on the calling thread.
package billing.iab.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
	public static boolean paid = false;
	public static String payload = null;

	public boolean debugLog = false;
	Inventory owned = new Inventory();

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), owned);
	}

	/**
	 * No setup check here; the sample's helper throws IllegalStateException before setup has
	 * finished.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
		if (paid) {
			Purchase purchase = new Purchase(sku, payload != null ? payload : extraData);
			owned.purchases.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.purchases.remove(purchase.getSku());
		listener.onConsumeFinished(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}
}
