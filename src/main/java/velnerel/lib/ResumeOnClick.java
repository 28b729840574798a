package velnerel.lib;

import android.content.DialogInterface;

final class ResumeOnClick implements DialogInterface.OnClickListener {
	final UpdatePromptTask owner;

	ResumeOnClick(UpdatePromptTask owner2) {
		owner = owner2;
	}

	/**
	 * Calls onResume directly so play continues after the prompt.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.activity.onResume();
	}
}
