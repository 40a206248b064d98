/* Stand-in for an SDK entry point that no registry here serves: it lets MainActivity.onCreate go on. */
package com.google.ads.mediation;

import android.content.Context;

public final class AnalyticsConnectorRegistrar {
    public static void get(Context context) {
    }
}
