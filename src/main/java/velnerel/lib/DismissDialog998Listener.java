/*
 * Button listener that removes the activity's managed dialog 998, so a later showDialog(998)
 * creates it from scratch.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DismissDialog998Listener implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DismissDialog998Listener(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(998);
	}
}
