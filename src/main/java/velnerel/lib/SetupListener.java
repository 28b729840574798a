/*
 * A failed billing setup always fills errorMessage, whatever debugLog says, and shows dialog 1; a
 * successful setup does nothing here.
 */
package velnerel.lib;

import billing.iab.util.IabResult;
import billing.iab.util.OnIabSetupFinishedListener;

final class SetupListener implements OnIabSetupFinishedListener {
	final ArmActivity activity;

	SetupListener(ArmActivity aactivity) {
		activity = aactivity;
	}

	public final void onIabSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			ArmActivity.errorMessage = "Problem setting up in-app billing: "
					+ result;
			activity.showDialog(1);
		}
	}
}
