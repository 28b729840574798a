// Stand-in for the in-app billing helper's inventory callback (billing.iab.util).
package billing.iab.util;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
