package velnerel.lib;

import android.content.DialogInterface;

final class DismissDialog900Listener implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DismissDialog900Listener(ArmActivity activity2) {
		activity = activity2;
	}

	/**
	 * Removes managed dialog 900 so the next showDialog rebuilds it.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(900);
	}
}
