/*
 * Button listener that ends the whole process with exit status 1, skipping activity lifecycle
 * callbacks.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class ExitOnClick implements DialogInterface.OnClickListener {
	final ArmActivity activity;

	ExitOnClick(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		System.exit(1);
	}
}
