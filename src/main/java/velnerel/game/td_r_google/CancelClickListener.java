/*
 * Negative-button handler for the exit prompt; it only dismisses the dialog.
 */
package velnerel.game.td_r_google;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final ExitPromptRunnable dialog;
	CancelClickListener(ExitPromptRunnable prompt) {
		this.dialog = prompt;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The parameter shadows the field, so this cancels the clicked DialogInterface, not the
		// stored prompt.
		dialog.cancel();
	}
}
