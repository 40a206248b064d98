/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public static final LoadAdError NO_FILL = new LoadAdError("No ad is available");

    private LoadAdError(String message) {
        super(message);
    }
}
