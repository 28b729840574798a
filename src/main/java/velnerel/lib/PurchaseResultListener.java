/*
 * Completes a purchase once the item is consumed: the pending purchase is enabled, the loading
 * indicator hidden, TD.purchaseStatus set to 1 and the game mode applied; a failed consume shows
 * dialog 1 and clears the pending purchase.
 */
package velnerel.lib;

import billing.iab.util.IabResult;
import billing.iab.util.OnConsumeFinishedListener;
import velnerel.game.td_r_google.BaseScene;
import velnerel.game.td_r_google.TD;

/** Check if the purchase was successful. */
final class PurchaseResultListener implements OnConsumeFinishedListener {
    final ArmActivity activity;

    PurchaseResultListener(ArmActivity billingActivity) {
        activity = billingActivity;
    }

    public final void onConsumeFinished(IabResult result) {
        if (result.isSuccess()) {
            // A successful consume with no pending purchase changes nothing.
            if (ArmActivity.pendingPurchase != null) {
                ArmActivity.pendingPurchase.enabled = true;
                GameView.setLoadingVisible(false);
                TD.purchaseStatus = 1;
                try {
                    // Any logging exception is swallowed so it cannot stop the unlock steps below.
                    PurchaseLogger purchaseLogger = new PurchaseLogger();
                    purchaseLogger.sendPurchaseLog(TD.score);
                } catch (Exception ignored) {
                }

                // Only a score below 3 marks gameData as purchased and refreshes it; applyMode
                // runs for any score.
                if(TD.score < 3) {
                    BaseScene.gameData.purchased = true;
                    BaseScene.gameData.refresh();
                }
                GameOptions.applyMode( true );
            }
        } else {
            if (activity.billingHelper.debugLog) {
                ArmActivity.errorMessage = "Error purchasing: " + result;
            }
            activity.showDialog(1);
            ArmActivity.clearPendingPurchase();
        }
    }
}
