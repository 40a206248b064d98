/*
 * Stand-in for the device's VPN facility, part one: Robolectric's VpnService can't protect a
 * DatagramSocket (that needs an Android-only file descriptor accessor). Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    // Nothing routes through a tun here, so there is nothing to keep the socket out of.
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
