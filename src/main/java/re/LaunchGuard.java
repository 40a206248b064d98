package re;

import android.app.Activity;

public final class LaunchGuard {
    private static final String PACKAGE_NAME = "com.torvilin.quickvpn";

    // Allows the launch only when the app runs under its own package name, not as a copy
    // repackaged under another.
    public static boolean isAllowed(Activity activity) {
        return PACKAGE_NAME.equals(activity.getPackageName());
    }
}
