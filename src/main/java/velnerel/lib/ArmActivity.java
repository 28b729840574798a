package velnerel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.chartboost.sdk.Chartboost;
import com.unity3d.ads.android.UnityAds;

import billing.iab.util.IabHelper;

/**
 * Activity base: owns the message handler, runs the game view's start, pause and thread, builds
 * the managed dialogs 1, 900 and 998 and drives the in-app purchase (query, buy, consume).
 */
public class ArmActivity extends Activity {
	protected Handler handler;
	protected GameView gameView;
	String unsupportedMessage = "";
	String confirmMessage = "";
	boolean videoRewardEarned = false;
	boolean started = false;

	static String errorMessage = "";
	static GameOptions pendingPurchase = null;
	IabHelper billingHelper;
	PurchaseResultListener purchaseListener = new PurchaseResultListener(this);
	PurchaseListener requestListener = new PurchaseListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MessageHandler(this);
		// Purchases go through the in-app billing helper; setup runs asynchronously through
		// SetupListener.
		billingHelper = new IabHelper(this, "");
		billingHelper.startSetup(new SetupListener(this));
		UnityAds.init(this, "", new UnityAdsListener(this));
		Chartboost.setDelegate(new ChartboostListener(this));
	}

	/**
	 * The game starts once, on the first resume; every resume restarts the game thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!started) {
			started = true;
			gameView.onGameStart();
		}
		gameView.startThread();
	}

	@Override
	public void onPause() {
		// Pauses the game before stopping its thread, then hands off to the base.
		gameView.onGamePause();
		gameView.stopThread();
		super.onPause();
	}

	/**
	 * Called directly (message 1000, the destroy buttons) it finishes the activity; the system's
	 * own call, made once the activity is destroyed, goes to the base.
	 */
	@Override
	public void onDestroy() {
		if (isDestroyed()) {
			super.onDestroy();
		} else {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Dialog messages are read when each dialog is first built, so the text must be set
			// before it is first shown.
			return new AlertDialog.Builder(this).setMessage(errorMessage)
					.setPositiveButton(android.R.string.ok, new DismissDialogOneListener(this)).create();
		case 900:
			return new AlertDialog.Builder(this).setMessage(confirmMessage)
					.setPositiveButton(android.R.string.ok, new DismissDialog900Listener(this)).create();
		case 998:
			return new AlertDialog.Builder(this).setMessage(unsupportedMessage)
					.setPositiveButton(android.R.string.ok, new DismissDialog998Listener(this)).create();
		}
		return super.onCreateDialog(id);
	}

	void handlePayload(Object obj) {
		// The purchase is kept until the inventory query answers, and is dropped again through
		// clearPendingPurchase.
		pendingPurchase = (GameOptions) obj;
		billingHelper.queryInventoryAsync(new InventoryListener(this));
	}

	void releaseSound() {
		gameView.releaseSound();
	}

	static void clearPendingPurchase() {
		pendingPurchase = null;
		GameOptions.applyMode(false);
	}

	/**
	 * True when at least one activity can handle the intent.
	 */
	static boolean isIntentResolvable(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
