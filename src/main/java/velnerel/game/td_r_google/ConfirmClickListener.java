/*
 * Positive-button handler for the exit prompt. It turns sound off, saves the game, then asks the
 * prompt's scene to show a rewarded ad.
 */
package velnerel.game.td_r_google;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ExitPromptRunnable dialog;
	ConfirmClickListener(ExitPromptRunnable prompt) {
		this.dialog = prompt;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		StageScreen.mainScreen.soundOn = false;
		// The save is written before the ad is started.
		StageScreen.mainScreen.saveGame();
		this.dialog.scene.showRewardedAd();
	}
}
