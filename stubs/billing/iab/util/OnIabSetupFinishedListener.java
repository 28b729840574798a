// Stand-in for the in-app billing helper's setup callback (billing.iab.util).
package billing.iab.util;

public interface OnIabSetupFinishedListener {
	void onIabSetupFinished(IabResult result);
}
