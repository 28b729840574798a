package velnerel.lib;

import com.unity3d.ads.android.IUnityAdsListener;

import velnerel.game.td_r_google.BaseScene;

/**
 * videoRewardEarned is true only for an unskipped completion. onHide grants the reward once and clears
 * it.
 */
final class UnityAdsListener implements IUnityAdsListener {
	final ArmActivity activity;

	UnityAdsListener(ArmActivity activity) {
		this.activity = activity;
	}

	public final void onFetchCompleted() {
	}

	public final void onFetchFailed() {

	}

	public final void onHide() {
		if (activity.videoRewardEarned) {
			BaseScene.gameData.grantVideoReward();
			activity.videoRewardEarned = false;
		}
	}

	public final void onShow() {
		activity.videoRewardEarned = false;
	}

	public final void onVideoCompleted(String s, boolean skipped) {
		activity.videoRewardEarned = !skipped;
	}

	public final void onVideoStarted() {
	}
}
