package velnerel.game.td_r_google;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ExitPromptRunnable dialog;
	ConfirmClickListener(ExitPromptRunnable prompt) {
		this.dialog = prompt;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		StageScreen.rand.soundOn = false;
		StageScreen.rand.saveGame();
		this.dialog.scene.showRewardedAd();
	}
}
