// Stand-in for the in-app billing helper IabHelper (billing.iab.util, copied into apps from the
// Play Billing v3 sample). No store is reached: setup succeeds, the inventory is empty and a
// purchase fails as cancelled by the user (-1005), so nothing is ever paid. Only a test may set
// paid, after which a purchase succeeds with the asked SKU and payload. Callbacks run at once on
// the calling thread.
package billing.iab.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
	public static boolean paid = false;

	public boolean debugLog = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
		if (paid) {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, extraData));
		} else {
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}
}
