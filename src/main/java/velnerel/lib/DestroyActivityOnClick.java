/*
 * Button listener that calls onDestroy on the stored activity directly whenever the dialog button
 * is pressed.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DestroyActivityOnClick implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	DestroyActivityOnClick(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.onDestroy();
	}
}
