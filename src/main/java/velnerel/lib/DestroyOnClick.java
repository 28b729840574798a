package velnerel.lib;

import android.content.DialogInterface;

final class DestroyOnClick implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DestroyOnClick(ArmActivity activity2) {
		activity = activity2;
	}

	/**
	 * Calls the activity's onDestroy directly from the click.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.onDestroy();
	}
}
