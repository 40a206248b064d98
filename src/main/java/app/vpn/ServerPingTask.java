/*
 * Measures one server's round-trip time with a single UDP datagram to port 8000. The result goes
 * into the private "profile" preferences, keyed by the server's location. It connects with up to
 * eleven tries a second apart, logging DNS failures to analytics, then sends a one-byte packet and
 * waits up to five seconds for a reply. The measured milliseconds are also set on the shared
 * server object; a failed connect or any exception during the exchange stores -1 instead.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;

public final class ServerPingTask implements Runnable {
    private final Context context;
    private final ServerRoundTripTime server;

    public ServerPingTask(Context context, ServerRoundTripTime serverRtt) {
        this.context = context;
        this.server = serverRtt;
    }

    private boolean tryConnect(DatagramChannel channel, String serverName, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(serverName, port);
        try {
            channel.connect(address);
        } catch (UnresolvedAddressException e) {
            Log.e("DNS LOOKUP FAIL", serverName);
            e.printStackTrace();
            FirebaseAnalytics firebaseAnalytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
            ParametersBuilder params = new ParametersBuilder();
            // Falls back to "None" when the exception has no message.
            params.param("reason", e.getMessage() != null ? e.getMessage() : "None");
            firebaseAnalytics.logEvent("DNS LOOKUP FAIL", params.getBundle());
            return false;
        }
        return true;
    }

    private void saveLatency(String city, long milliseconds) {
        context.getSharedPreferences("profile", Context.MODE_PRIVATE)
                .edit()
                .putLong(city, milliseconds)
                .apply();
    }

    @Override
    public void run() {
        final DatagramChannel channel;
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(true);
            channel.socket().setSoTimeout(5000);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        try {
            int attemptCount = 0;
            // tryConnect runs before the count check, giving eleven attempts with ten one-second
            // sleeps, about ten seconds in all.
            while ((!tryConnect(channel, server.getServerName(), 8000)) &&
                    attemptCount < 10) {
                Thread.sleep(1000);
                ++attemptCount;
            }
            // Only DNS failures make tryConnect return false; other connect errors throw to the
            // catch below, which also records -1.
            if (!channel.isConnected()) {
                channel.close();
                saveLatency(server.getLocation(), -1);
                return;
            }
            ByteBuffer packet = ByteBuffer.allocate(1);
            // rewind moves the position back to 0 so write sends the single zero byte just put.
            packet.put((byte) 0).rewind();
            long beginTimestamp = System.currentTimeMillis();
            channel.write(packet);
            // Unlike channel.read, the socket's receive gives up after its 5 s timeout.
            DatagramPacket answer = new DatagramPacket(packet.array(), packet.capacity());
            channel.socket().receive(answer);
            // An empty reply leaves the stored latency unchanged.
            if (answer.getLength() > 0) {
                long endTimestamp = System.currentTimeMillis();
                server.setMilliSec(endTimestamp - beginTimestamp);
                saveLatency(server.getLocation(), server.getMilliSec());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception here, including the receive timeout, records -1, the same value as a
            // failed connect.
            saveLatency(server.getLocation(), -1);
        }
        try {
            // Reached after both success and caught failures; the unconnected path already closed
            // the channel and returned.
            channel.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
