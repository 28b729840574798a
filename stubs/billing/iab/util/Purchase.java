// Stand-in for the in-app billing helper's Purchase (billing.iab.util); only the members the game
// calls.
package billing.iab.util;

public class Purchase {
	String sku;
	String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
