/*
 * Stand-in for the device's VPN facility, part two: VpnService.Builder keeps the configuration it
 * is given where a run can read it (Robolectric's can't parse address strings), and establish()
 * hands out a tun stand-in. The tun is one end of a connected Unix socket pair: like a tun, a read
 * blocks until a packet arrives; a run holds the other end (device()) to put outgoing packets in
 * and to read what the app wrote. Closing the tun closes both ends, which ends a blocked read.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    private static VpnBuilderShadow lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public boolean blocking;
    private SocketChannel device;

    /** The builder whose establish() ran last, or null. */
    public static VpnBuilderShadow lastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    /** The device's end of the tun: what is written here the app reads from its tun, and back. */
    public SocketChannel device() {
        return device;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("socket"));
        SocketChannel app;
        try (ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            listener.bind(address);
            app = SocketChannel.open(address);
            device = listener.accept();
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.delete(dir);
        }
        Field fd = app.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        lastEstablished = this;
        return new ParcelFileDescriptor((FileDescriptor) fd.get(app)) {
            @Override
            public void close() throws IOException {
                device.close();
                app.close();
            }
        };
    }
}
