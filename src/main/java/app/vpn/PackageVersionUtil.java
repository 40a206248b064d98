/*
 * Reads a package's version code as a long through PackageInfo.getLongVersionCode.
 */
package app.vpn;

import android.content.pm.PackageInfo;

public final class PackageVersionUtil {
    public static long getVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
