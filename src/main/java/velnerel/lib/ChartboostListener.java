package velnerel.lib;

import com.chartboost.sdk.ChartboostDelegate;

import velnerel.game.td_r_google.BaseScene;

/**
 * initialized marks a completed rewarded video. It is cleared before each display and consumed on
 * close, so a view grants at most once.
 */
final class ChartboostListener extends ChartboostDelegate {
	final ArmActivity activity;

	ChartboostListener(ArmActivity activity2) {
		activity = activity2;
	}

	public final void didCloseRewardedVideo(String location) {
		activity.onResume();
		if (activity.initialized) {
			BaseScene.gameData.grantVideoReward();
			activity.initialized = false;
		}
	}

	public final void didCompleteRewardedVideo(String location, int reward) {
		activity.initialized = true;
	}

	/**
	 * Dismissal only resumes and grants nothing.
	 */
	public final void didDismissRewardedVideo(String location) {
		activity.onResume();
	}

	public final boolean shouldDisplayRewardedVideo(String location) {
		activity.onPause();
		activity.initialized = false;
		return true;
	}
}
