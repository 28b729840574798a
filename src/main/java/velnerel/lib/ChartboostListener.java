package velnerel.lib;

import com.chartboost.sdk.ChartboostDelegate;

import velnerel.game.td_r_google.BaseScene;

/**
 * videoRewardEarned marks a completed rewarded video. It is cleared before each display and
 * consumed on close, so a view grants at most once.
 */
final class ChartboostListener extends ChartboostDelegate {
	final ArmActivity activity;

	ChartboostListener(ArmActivity activity) {
		this.activity = activity;
	}

	public final void didCloseRewardedVideo(String location) {
		activity.onResume();
		if (activity.videoRewardEarned) {
			BaseScene.gameData.grantVideoReward();
			activity.videoRewardEarned = false;
		}
	}

	public final void didCompleteRewardedVideo(String location, int reward) {
		activity.videoRewardEarned = true;
	}

	/**
	 * Dismissal only resumes and grants nothing.
	 */
	public final void didDismissRewardedVideo(String location) {
		activity.onResume();
	}

	public final boolean shouldDisplayRewardedVideo(String location) {
		activity.onPause();
		activity.videoRewardEarned = false;
		return true;
	}
}
