// Stand-in for the in-app billing helper's IabResult (billing.iab.util, copied into apps from the
// Play Billing v3 sample); only the members the game calls.
package billing.iab.util;

public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The real IabResult adds the response's description to the message; this stub keeps the
		// message as given.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
