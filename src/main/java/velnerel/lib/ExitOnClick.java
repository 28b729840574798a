package velnerel.lib;

import android.content.DialogInterface;

final class ExitOnClick implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	ExitOnClick(ArmActivity activity2) {
		activity = activity2;
	}

	/**
	 * Ends the whole process with status 1.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		System.exit(1);
	}
}
