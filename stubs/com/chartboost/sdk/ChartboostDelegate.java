// Stand-in for the Chartboost SDK's delegate (com.chartboost.sdk.ChartboostDelegate): the
// rewarded-video callbacks the game overrides, doing nothing by default.
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
	public boolean shouldDisplayRewardedVideo(String location) {
		return true;
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}

	public void didCloseRewardedVideo(String location) {
	}

	public void didDismissRewardedVideo(String location) {
	}
}
