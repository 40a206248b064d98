/* Stand-in for Firebase Analytics, which no registry here serves: a local sink that writes each event to android.util.Log. */
package com.google.firebase.analytics.ktx;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.ktx.Firebase;

public final class AnalyticsKt {
    public static FirebaseAnalytics getAnalytics(Firebase firebase) {
        return FirebaseAnalytics.getInstance(null);
    }
}
