/*
 * Button listener that finishes the activity reached through the owning task's handler, closing
 * that screen.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class FinishOnClick implements DialogInterface.OnClickListener {
	final UpdatePromptTask owner;

	FinishOnClick(UpdatePromptTask owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.handler.activity.finish();
	}
}
