/*
 * Removes managed dialog 1, the one the billing listeners show, so the next showDialog(1) builds
 * it again.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DismissDialogOneListener implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DismissDialogOneListener(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(1);
	}
}
