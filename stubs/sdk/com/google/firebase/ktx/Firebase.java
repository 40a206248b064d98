/* Stand-in for Firebase Analytics, which no registry here serves: a local sink that writes each event to android.util.Log. */
package com.google.firebase.ktx;

public final class Firebase {
    public static final Firebase INSTANCE = new Firebase();

    private Firebase() {
    }
}
