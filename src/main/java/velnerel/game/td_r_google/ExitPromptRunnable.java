package velnerel.game.td_r_google;

import android.app.AlertDialog;

final class ExitPromptRunnable implements Runnable {

	final StageScreen scene;

	ExitPromptRunnable(StageScreen s) {
		scene = s;
	}

	@Override
	public final void run()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(ToyDefender.appContext);
		ad.setTitle(android.R.string.dialog_alert_title)
			.setMessage(R.string.str059)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
			.setNegativeButton(android.R.string.no, new CancelClickListener(this))
			.create();
		ad.show();
	}
}
