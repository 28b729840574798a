/*
 * Builds and shows a confirmation dialog for a StageScreen. The OK button goes to
 * ConfirmClickListener and the No button to CancelClickListener; both receive this runnable and
 * reach the scene through it.
 */
package velnerel.game.td_r_google;

import android.app.AlertDialog;

final class ExitPromptRunnable implements Runnable {

	final StageScreen scene;

	ExitPromptRunnable(StageScreen scene) {
		this.scene = scene;
	}

	@Override
	public final void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ToyDefender.appContext);
		// setCancelable(false) stops back presses and outside taps from closing the dialog, so
		// only the two buttons end it.
		builder.setTitle(android.R.string.dialog_alert_title)
			.setMessage(R.string.str059)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
			.setNegativeButton(android.R.string.no, new CancelClickListener(this))
			.create();
		builder.show();
	}
}
