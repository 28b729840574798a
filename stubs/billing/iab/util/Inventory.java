// Stand-in for the in-app billing helper's Inventory (billing.iab.util): the items bought and not
// yet consumed.
package billing.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
