/*
 * Button listener that calls onResume on the activity reached through the owning task's handler.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class ResumeOnClick implements DialogInterface.OnClickListener {
	final UpdatePromptTask owner;

	ResumeOnClick(UpdatePromptTask owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.handler.activity.onResume();
	}
}
