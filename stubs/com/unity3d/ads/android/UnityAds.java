// Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android.UnityAds). No video is played: once
// init has been given a listener an ad can show, and show() reports a whole, unskipped view
// through that listener (onShow, onVideoStarted, onVideoCompleted, onHide).
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {
	static IUnityAdsListener listener;
	static String zone = "";

	public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		// Fetch completes at once; the real SDK fetches ads in the background.
		listener.onFetchCompleted();
	}

	public static boolean canShow() {
		return listener != null;
	}

	public static boolean setZone(String zoneId) {
		zone = zoneId;
		return true;
	}

	public static boolean show() {
		if (!canShow()) {
			return false;
		}
		listener.onShow();
		listener.onVideoStarted();
		listener.onVideoCompleted(zone, false);
		listener.onHide();
		return true;
	}
}
