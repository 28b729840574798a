/*
 * Button listener that opens the stored intent and then finishes the activity; a failed launch is
 * ignored, so the activity finishes either way.
 */
package velnerel.lib;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenStoreOnClick implements DialogInterface.OnClickListener {
	final UpdatePromptTask owner;

	private final Intent intent;

	OpenStoreOnClick(UpdatePromptTask owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}

	public final void onClick(DialogInterface dialog, int which) {
		try {
			owner.handler.activity.startActivity(intent);
		} catch (Exception e) {
			// nop
		}
		owner.handler.activity.finish();
	}
}
