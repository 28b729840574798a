/*
 * Button listener that removes the activity's managed dialog 900, so a later showDialog(900)
 * creates it from scratch.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DismissDialog900Listener implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DismissDialog900Listener(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(900);
	}
}
