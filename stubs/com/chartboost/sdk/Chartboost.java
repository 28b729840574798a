// Stand-in for the static Chartboost SDK API (com.chartboost.sdk.Chartboost). No video is played:
// once a delegate is set a rewarded video is always cached, and showRewardedVideo reports a whole
// view through the delegate (shouldDisplay, then complete, close and dismiss).
package com.chartboost.sdk;

public class Chartboost {
	static ChartboostDelegate delegate;

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	/**
	 * Ignores location; the real SDK checks its cache for that location.
	 */
	public static boolean hasRewardedVideo(String location) {
		return delegate != null;
	}

	public static void cacheRewardedVideo(String location) {
	}

	public static void showRewardedVideo(String location) {
		if (delegate != null && delegate.shouldDisplayRewardedVideo(location)) {
			delegate.didCompleteRewardedVideo(location, 1);
			delegate.didCloseRewardedVideo(location);
			delegate.didDismissRewardedVideo(location);
		}
	}
}
