/*
 * Sets up a VPN tunnel to one server. It opens a UDP channel protected from the VPN and connects
 * with up to eleven tries a second apart. A helper thread then repeatedly sends a scrambled packet
 * of a zero byte plus the version code, while this thread waits for a scrambled reply starting
 * with 0. That reply's text becomes VpnService.Builder settings, and the established descriptor
 * and the connected channel go to service.startTunnel. Failures close the channel and call
 * service.onTunnelError; those caught in run also log a connection_error analytics event.
 */
package app.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;
import com.torvilin.quickvpn.QuickVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;

import static kotlin.text.Charsets.UTF_8;
import static kotlin.text.StringsKt.split;
import static kotlin.text.StringsKt.trim;

public final class VpnTunnelTask implements Runnable {
    private final int port;
    private final int serverIndex;
    private final byte[] versionCode;
    private final QuickVpnService service;

    public VpnTunnelTask(QuickVpnService service, int serverIndex, int port, byte[] versionCode) {
        this.service = service;
        this.serverIndex = serverIndex;
        this.port = port;
        this.versionCode = versionCode;
    }

    private ParcelFileDescriptor configureTunnel(String configString)
            throws PackageManager.NameNotFoundException {
        VpnService.Builder builder = service.new Builder();
        // Config entries are separated by spaces, with comma-separated fields keyed by the first
        // one: a and r take address and prefix length, d a DNS server, s a search domain, m the
        // MTU. For example, "m,1400" gives fields ["m","1400"] and sets the MTU to 1400; unknown
        // keys are ignored.
        for (String line : split(configString, new String[]{" "}, false, 0)) {
            List<String> fields = split(line, new String[]{","}, false, 0);
            try {
                switch (fields.get(0)) {
                    case "a":
                        builder.addAddress(fields.get(1), Integer.parseInt(fields.get(2)));
                        break;
                    case "r":
                        builder.addRoute(fields.get(1), Integer.parseInt(fields.get(2)));
                        break;
                    case "d":
                        builder.addDnsServer(fields.get(1));
                        break;
                    case "s":
                        builder.addSearchDomain(fields.get(1));
                        break;
                    case "m":
                        builder.setMtu(Integer.parseInt(fields.get(1)));
                        break;
                }
                builder.setBlocking(true);
            } catch (NumberFormatException e) {
                // Only number parsing errors are rewrapped; a missing field throws
                // IndexOutOfBoundsException, which reaches run's catch.
                throw new IllegalArgumentException("Bad parameter: " + line);
            }
        }
        builder.addDisallowedApplication(service.getPackageName());
        // establish returns null when the app is not prepared as the VPN, which run turns into an
        // error.
        return builder.establish();
    }

    private boolean tryConnect(DatagramChannel channel, String serverName, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(serverName, port);
        try {
            channel.connect(address);
        } catch (UnresolvedAddressException e) {
            Log.e("DNS LOOKUP FAIL", serverName);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void closeOnError(DatagramChannel channel, Exception error) {
        if (channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException exception) {
                throw sneakyThrow(exception);
            }
        }
        service.onTunnelError(error);
    }

    // Resends the handshake with a doubling delay until interrupted. The lock keeps the interrupt
    // out of channel.write, where it would close the channel.
    private void sendHandshake(DatagramChannel channel) {
        // Scrambling covers the first 9 bytes: the zero marker plus the first 8 bytes after it.
        ByteBuffer handshake = ByteBuffer.allocate(1024);
        handshake.put((byte) 0).put(versionCode);
        PacketScrambler.scramble(handshake, 9);
        // flip sets the limit to the bytes written, so write sends only the handshake and not the
        // whole 1024-byte buffer.
        handshake.flip();
        try {
            long idleDuration = 100;
            do {
                synchronized (this) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    channel.write(handshake);
                }
                // Delays run 100, 200, 400, 800 ms and so on, with no cap, until the interrupt
                // arrives.
                Thread.sleep(idleDuration);
                idleDuration *= 2;
                handshake.position(0);
            } while (true);
        } catch (InterruptedException exception) {
            // Interruption is the normal end, triggered by waitForConfig once the config arrives.
            Log.d("RECEIVED", "Get a parameter from the server.");
        } catch (Exception exception) {
            exception.printStackTrace();
            closeOnError(channel, exception);
        }
    }

    private ParcelFileDescriptor waitForConfig(DatagramChannel channel)
            throws PackageManager.NameNotFoundException, IOException {
        final Thread threadSendHandshake = new Thread(() -> sendHandshake(channel));
        threadSendHandshake.start();
        ByteBuffer packet = ByteBuffer.allocate(1024);
        while (true) {
            // Blocking read with no timeout; it waits until a packet comes or the channel is
            // closed.
            int length = channel.read(packet);
            // Bit inversion is its own inverse, so this decodes the reply in place.
            PacketScrambler.scramble(packet, length);
            if (length > 0 && packet.get(0) == (byte) 0) {
                synchronized (this) {
                    threadSendHandshake.interrupt();
                }
                // Skips the marker byte at index 0 and decodes the remaining length - 1 bytes as
                // UTF-8, trimmed.
                String configString = trim(new String(packet.array(), 1, length - 1, UTF_8)).toString();
                return configureTunnel(configString);
            } else {
                Log.e("WEIRD", "get a wrong packet from server");
                packet.position(0);
            }
        }
    }

    private void reportConnectionError(String serverName, Exception error) {
        error.printStackTrace();
        FirebaseAnalytics firebaseAnalytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
        ParametersBuilder params = new ParametersBuilder();
        params.param("hostname", serverName);
        Throwable cause = error.getCause();
        String message = cause != null ? cause.getMessage() : null;
        params.param("message", message != null ? message : "None");
        firebaseAnalytics.logEvent("connection_error", params.getBundle());
    }

    @Override
    public void run() {
        final String serverName = VpnManager.instance.getServers().get(serverIndex).getServerName();

        DatagramChannel tunnel;
        try {
            tunnel = DatagramChannel.open();

            // protect keeps this channel's own traffic from being routed back into the VPN
            // interface.
            service.protect(tunnel.socket());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        int attemptCount = 0;
        try {
            // tryConnect runs before the count check: eleven tries with ten one-second sleeps.
            while ((!tryConnect(tunnel, serverName, port)) &&
                    attemptCount < 10) {
                Thread.sleep(1000);
                ++attemptCount;
            }
            if (!tunnel.isConnected()) {
                // This exception has no cause, so reportConnectionError logs "None" as its
                // message.
                throw new Exception();
            }

            tunnel.configureBlocking(true);

            ParcelFileDescriptor configured = waitForConfig(tunnel);
            // A null descriptor skips reportConnectionError, unlike failures thrown into the
            // catch.
            if (configured == null) {
                Exception error = new Exception("VpnService.Builder error");
                closeOnError(tunnel, error);
                return;
            }
            service.startTunnel(configured, tunnel);
        } catch (Exception exception) {
            closeOnError(tunnel, exception);
            reportConnectionError(serverName, exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
