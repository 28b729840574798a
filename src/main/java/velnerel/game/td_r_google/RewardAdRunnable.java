/*
 * Shows a rewarded video from one of two ad networks. It alternates which network is tried first
 * on each run and falls back to the other. When no ad may be shown, it shows a toast instead.
 */
package velnerel.game.td_r_google;

import com.chartboost.sdk.Chartboost;
import com.unity3d.ads.android.UnityAds;

import velnerel.lib.GameView;

final class RewardAdRunnable implements Runnable {

	final StageScreen scene;
	
	RewardAdRunnable(StageScreen scene) {
		this.scene = scene;
	}

	@Override
	public final void run()
	{
		if(!StageScreen.canShowAd())
		{
			GameView.showToast("더 이상 시청할 수 있는 동영상 광고가 없습니다.");
		}
		else
		{
			scene.adRotation++;
			for(int i = 0; i < 2; ++i)
			{
				// After the increment, adRotation 1 tries Chartboost first and Unity Ads second,
				// and adRotation 2 reverses that. Setting i to 2 ends the loop once one ad is
				// shown.
				switch((scene.adRotation + i)  % 2)
				{
				case 0: if(UnityAds.canShow()) {
					UnityAds.setZone("rewardedVideoZone");
					UnityAds.show();
					i = 2;
				}
				break;
				case 1: if(Chartboost.hasRewardedVideo("IAP Store")) {
					Chartboost.showRewardedVideo("IAP Store");
					Chartboost.cacheRewardedVideo("IAP Store");
					i = 2;
				}
				break;
				default:
				}
			}
		}
		
	}	
}
