// Stand-in for the in-app billing helper's consume callback (billing.iab.util).
package billing.iab.util;

public interface OnConsumeFinishedListener {
	void onConsumeFinished(IabResult result);
}
