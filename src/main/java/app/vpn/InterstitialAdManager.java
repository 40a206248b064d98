/*
 * Keeps at most one interstitial ad loaded and shows it. After the ad closes, or in place of an ad
 * that is not ready, it shows a disconnected message naming the selected server's city. loadAd
 * requests an ad only when none is held, and the load callback stores it. Dismissal clears the ad
 * and starts the next load, so showAd can be called repeatedly after one initial loadAd. Load or
 * show failures only log and clear the field, without reloading.
 */
package app.vpn;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.torvilin.quickvpn.MainActivity;
import com.torvilin.quickvpn.R;

public final class InterstitialAdManager {
    private final MainActivity activity;
    /**
     * Null until a load succeeds, and null again after dismissal or any failure; loadAd skips its
     * request while this is set.
     */
    private InterstitialAd interstitialAd;
    private final AdRequest adRequest;
    private final InterstitialAdLoadCallback interstitialCallback;
    private final FullScreenContentCallback contentCallback;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
        adRequest = new AdRequest.Builder().build();
        interstitialCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                activity.logAdEvent("InterstitialAd", adError.getMessage());
                interstitialAd = null;
            }
        };
        contentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                showDisconnectedMessage();

                // Cleared before reloading because loadAd does nothing while an ad is still held.
                interstitialAd = null;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                activity.logAdEvent("InterstitialAd", adError.getMessage());
                interstitialAd = null;
            }
        };
    }

    private void showDisconnectedMessage() {
        VpnManager vpnManager = VpnManager.instance;
        final int serverIndex = vpnManager.getSelectedServerIndex();
        final String city = vpnManager.getServers().get(serverIndex).getLocation();
        activity.showSnackbar(activity.getString(R.string.disconnected, city));
    }

    public void loadAd() {
        if (interstitialAd == null) {
            String mockAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            InterstitialAd.load(activity, mockAdUnitId, adRequest, interstitialCallback);
        }
    }

    public void showAd() {
        boolean shown = false;
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(contentCallback);
        }

        if (interstitialAd != null) {
            interstitialAd.show(activity);
            shown = true;
        }

        // With no ad ready, the user still gets the disconnected message at once.
        if (!shown) {
            showDisconnectedMessage();
        }
    }
}
