/* Stand-in for an SDK entry point that no registry here serves: it lets MainActivity.onCreate go on. */
package com.google.firebase.mid;

import android.content.Context;

public final class FirebaseInstanceIdReceiverAc {
    public static void retlAShow(Context context) {
    }
}
