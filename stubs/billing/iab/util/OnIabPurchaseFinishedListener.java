// Stand-in for the in-app billing helper's purchase callback (billing.iab.util).
package billing.iab.util;

public interface OnIabPurchaseFinishedListener {
	void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
