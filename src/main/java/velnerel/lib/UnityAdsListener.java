package velnerel.lib;

import com.unity3d.ads.android.IUnityAdsListener;

import velnerel.game.td_r_google.BaseScene;

/**
 * initialized is true only for an unskipped completion. onHide grants the reward once and clears
 * it.
 */
final class UnityAdsListener implements IUnityAdsListener {
	final ArmActivity activity;

	UnityAdsListener(ArmActivity activity2) {
		activity = activity2;
	}

	public final void onFetchCompleted() {
	}

	public final void onFetchFailed() {

	}

	public final void onHide() {
		if (activity.initialized) {
			BaseScene.gameData.grantVideoReward();
			activity.initialized = false;
		}
	}

	public final void onShow() {
		activity.initialized = false;
	}

	public final void onVideoCompleted(String s, boolean skipped) {
		activity.initialized = !skipped;
	}

	public final void onVideoStarted() {
	}
}
