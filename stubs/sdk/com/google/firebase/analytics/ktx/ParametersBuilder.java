/* Stand-in for Firebase Analytics, which no registry here serves: a local sink that writes each event to android.util.Log. */
package com.google.firebase.analytics.ktx;

import android.os.Bundle;

public final class ParametersBuilder {
    private final Bundle bundle = new Bundle();

    public void param(String key, String value) {
        bundle.putString(key, value);
    }

    public Bundle getBundle() {
        return bundle;
    }
}
