/*
 * Runnable that shows a non-cancelable alert, so the user must pick a button: OK finishes the
 * activity and Cancel resumes it. A third button that opens the store URL is added only when
 * ArmActivity.isIntentResolvable accepts the intent. It builds and shows a dialog, so it has to
 * run on the UI thread.
 */
package velnerel.lib;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import velnerel.game.td_r_google.R.drawable;
import velnerel.game.td_r_google.R.string;

final class UpdatePromptTask implements Runnable {
	final MessageHandler handler;

	UpdatePromptTask(MessageHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(handler.activity)
				.setMessage(string.local_version_earlier)
				.setPositiveButton(android.R.string.ok, new FinishOnClick(this))
				.setTitle(string.local_version_title)
				.setIcon(drawable.icon114).setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new ResumeOnClick(this));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(handler.activity.getString(string.google_play_url)));
		if(ArmActivity.isIntentResolvable(handler.activity, intent)) {
			builder.setNeutralButton(string.update, new OpenStoreOnClick(this, intent));
		}
		builder.show();
	}
}
