/*
 * Button listener that cancels its own dialog, which also runs that dialog's cancel listener if
 * one is set.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class CancelOnClick implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	CancelOnClick(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
