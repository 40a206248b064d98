/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    // With no ad network behind it there are no adapters to report.
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus(Collections.emptyMap()));
    }
}
