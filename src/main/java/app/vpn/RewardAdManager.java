/*
 * Loads a rewarded ad on request, shows it as soon as it arrives, and uses the VPN toggle as the
 * payoff. The toggle runs when the user earns the reward, which also saves the current time
 * through the activity. It also runs when the ad fails to load or to show, so a failed ad still
 * lets the connection change go through. The connect button is reset once loading ends, whether it
 * succeeded or not.
 */
package app.vpn;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.torvilin.quickvpn.MainActivity;

public final class RewardAdManager {
    private final MainActivity activity;
    private final FullScreenContentCallback fullScreenCallback;
    private final RewardedAdLoadCallback rewardCallback;

    public RewardAdManager(MainActivity activity) {
        this.activity = activity;
        fullScreenCallback = new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                // A show failure toggles without saving a timestamp, unlike the reward path.
                VpnManager.instance.toggleConnection(activity);
                activity.logAdEvent("RewardAd", error.getMessage());
            }
        };
        rewardCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedVideoAd) {
                showRewardedAd(rewardedVideoAd);
                activity.resetConnectButton();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                VpnManager.instance.toggleConnection(activity);
                activity.resetConnectButton();
                activity.logAdEvent("RewardAd", error.getMessage());
            }
        };
    }

    private void showRewardedAd(RewardedAd rewardedAd) {
        rewardedAd.setFullScreenContentCallback(fullScreenCallback);
        // If the ad is closed before the reward is earned, nothing here toggles the connection.
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(final RewardItem reward) {
                VpnManager.instance.toggleConnection(activity);
                activity.saveTimestamp(System.currentTimeMillis());
            }
        });
    }

    public void loadRewardedAd() {
        final String mockAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
        RewardedAd.load(activity, mockAdUnitId, new AdRequest.Builder().build(), rewardCallback);
    }

}
