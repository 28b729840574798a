package velnerel.lib;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenStoreOnClick implements DialogInterface.OnClickListener {
	final UpdatePromptTask owner;

	private final Intent intent;

	OpenStoreOnClick(UpdatePromptTask owner2, Intent intent2) {
		owner = owner2;
		intent = intent2;
	}

	/**
	 * A failed store launch is ignored, and the activity finishes either way.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		try {
			owner.activity.activity.startActivity(intent);
		} catch (Exception e) {
			// nop
		}
		owner.activity.activity.finish();
	}
}
