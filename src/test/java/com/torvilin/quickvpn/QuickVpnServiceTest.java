/*
 * Runs whole connection flows between MainActivity, QuickVpnService and a local VpnServer on port
 * 8000 under Robolectric. Before building the activity, setUp resets static state, makes VPN
 * consent succeed, selects row 3 and starts the server. The app only queues service intents, and
 * Host.deliver hands them over one at a time, so each CONNECT, CANCEL or DISCONNECT must be
 * delivered before the service acts on it. VpnBuilderShadow records the tun settings and exposes
 * the device end of the tun for writing and reading packets.
 */
package com.torvilin.quickvpn;

import static com.torvilin.quickvpn.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import app.vpn.ConnectionState;
import app.vpn.ConnectionStatus;
import app.vpn.ServerPingTask;
import app.vpn.ServerRoundTripTime;
import app.vpn.TunnelReadTask;
import app.vpn.VpnManager;
import device.VpnBuilderShadow;
import vpnserver.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class QuickVpnServiceTest {
    private static final byte[] ECHO_REQUEST = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0,
            10, 0, 0, 2, 10, 9, 8, 7, 8, 0, 0, 0, 0x12, 0x34, 0, 1};

    private VpnServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        // A null prepare result means consent is already held, so clicking the button goes
        // straight to CONNECTING without a consent activity.
        ShadowVpnService.setPrepareResult(null);
        // Row 3 is India(Mumbai), the server named in the snackbars and the notification.
        profile().edit().putInt("lastSelectedServer", 3).commit();
        server = new VpnServer(8000, VpnServer.CONFIG).start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void restartServer(String config) throws Exception {
        server.close();
        // A null config keeps the closed server, so no server listens for the rest of the test.
        server = config == null ? server : new VpnServer(8000, config).start();
    }

    private QuickVpnService startConnecting() {
        activity.findViewById(R.id.fab).performClick();
        assertEquals(ConnectionState.CONNECTING, VpnManager.instance.getState());
        // The click only queues CONNECT; deliver passes that intent to the service, which then
        // starts the connection.
        return deliver();
    }

    private QuickVpnService connect() throws Exception {
        QuickVpnService service = startConnecting();
        waitFor(() -> "Connected to India(Mumbai)".equals(snackbar(activity)));
        assertEquals(ConnectionState.CONNECTED, VpnManager.instance.getState());
        return service;
    }

    private static String notificationText(QuickVpnService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectCarryTrafficAndDisconnect() throws Exception {
        // The extra s entry makes the server send a search domain, checked below as example.test.
        restartServer(VpnServer.CONFIG + " s,example.test");
        QuickVpnService service = connect();
        // 258 arrives as 258 only if the version code is sent big-endian.
        assertTrue(server.events().contains("handshake version=258"));
        VpnBuilderShadow tun = VpnBuilderShadow.lastEstablished();
        assertEquals(1400, tun.mtu);
        // The tun settings must match what the server's configuration sends; excluding the app's
        // own package keeps its traffic, including the tunnel, outside the VPN.
        assertEquals("[10.0.0.2/32]", tun.addresses.toString());
        assertEquals("[0.0.0.0/0]", tun.routes.toString());
        assertEquals("[8.8.8.8]", tun.dnsServers.toString());
        assertEquals("[example.test]", tun.searchDomains.toString());
        assertEquals("[com.torvilin.quickvpn]", tun.disallowedApplications.toString());
        assertTrue(tun.blocking);
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(activity));
        waitFor(() -> "Connected to India(Mumbai)".equals(notificationText(service)));

        // The request written to the tun must reach the server, and the reply must come back to
        // the same device end.
        tun.device().write(ByteBuffer.wrap(ECHO_REQUEST));
        byte[] reply = readTun(tun.device());
        assertEquals(28, reply.length);
        assertEquals("echo reply", 0, reply[20]);
        assertEquals("from the far host", 7, reply[15]);
        assertEquals("to the tun address", 2, reply[19]);
        // The server recorded exactly the bytes written to the tun.
        assertArrayEquals(ECHO_REQUEST, server.packets().get(0));

        activity.findViewById(R.id.fab).performClick();
        // Unlike a cancel, the click leaves DISCONNECTING until the DISCONNECT intent is delivered
        // and the session ends.
        assertEquals(ConnectionState.DISCONNECTING, VpnManager.instance.getState());
        deliver();
        waitFor(() -> "Disconnected from India(Mumbai)".equals(snackbar(activity)));
        assertTrue(server.events().contains("disconnect"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(R.drawable.ic_arrow_upward_white_24dp, fabIcon(activity));
        assertFalse(tun.device().isOpen());
    }

    @Test
    public void serverLostMidSessionStopsTheVpnAndReportsADisconnect() throws Exception {
        connect();
        // With the server gone, the next packet makes the tunnel fail; this must end as a normal
        // disconnect with a closed tun, not as a failure.
        restartServer(null);
        VpnBuilderShadow.lastEstablished().device().write(ByteBuffer.wrap(ECHO_REQUEST));
        waitFor(() -> "Disconnected from India(Mumbai)".equals(snackbar(activity)));
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
        assertFalse(VpnBuilderShadow.lastEstablished().device().isOpen());
    }

    @Test
    public void revokeStopsTheVpnAndReportsADisconnect() throws Exception {
        QuickVpnService service = connect();
        // onRevoke, which the system calls when VPN consent is withdrawn, must end like a user
        // disconnect.
        service.onRevoke();
        waitFor(() -> "Disconnected from India(Mumbai)".equals(snackbar(activity)));
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
        assertFalse(VpnBuilderShadow.lastEstablished().device().isOpen());
    }

    @Test
    public void cancelWhileConnectingStopsAndBroadcastsCancel() throws Exception {
        restartServer(null);
        activity.findViewById(R.id.fab).performClick();
        // A second click while CONNECTING cancels at once: the state returns to DISCONNECTED, and
        // CANCEL is queued behind the undelivered CONNECT.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
        assertEquals("com.torvilin.quickvpn.CONNECT",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("com.torvilin.quickvpn.CANCEL",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        // The getNextStartedService call above already removed CONNECT while peek left CANCEL
        // queued, so deliver hands over CANCEL, and the service answers with CONNECT_CANCELED.
        QuickVpnService service = deliver();
        waitFor(() -> statuses.contains(ConnectionStatus.CONNECT_CANCELED.getCode()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedHandshakeReportsConnectionFailure() throws Exception {
        // With no server the handshake gets no answer, so the attempt ends with the failure
        // snackbar and a logged connection_error.
        restartServer(null);
        startConnecting();
        waitFor(() -> "Connection failed".equals(snackbar(activity)));
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
        assertEquals(R.drawable.ic_arrow_upward_white_24dp, fabIcon(activity));
        waitFor(() -> logged("FirebaseAnalytics", "connection_error {hostname=mumbai.india.servers.example"));
    }

    @Test
    public void badConfigurationNumberFailsTheConnection() throws Exception {
        // A config value that is not a number must be logged as a bad parameter and fail the
        // connection.
        restartServer("a,10.0.0.2,32 m,abc");
        startConnecting();
        waitFor(() -> "Connection failed".equals(snackbar(activity)));
        assertTrue(logged("QuickVpnService", "Bad parameter: m,abc"));
    }

    @Test
    public void tunnelReadTaskDropsControlPacketsAndUnscramblesData() throws Exception {
        // Builds a tun without connecting so TunnelReadTask runs alone, reading datagrams that far
        // sends to tunnel over loopback.
        QuickVpnService service = Robolectric.buildService(QuickVpnService.class).get();
        VpnService.Builder builder = service.new Builder();
        ParcelFileDescriptor tun = builder.establish();
        DatagramChannel far = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramChannel tunnel = DatagramChannel.open().connect(far.getLocalAddress());
        new Thread(new TunnelReadTask(tun, tunnel, e -> fail(e.toString()))).start();
        // Both datagrams are sent bit-inverted. The first inverts back to a leading 0 and must be
        // dropped as a control packet, while the second inverts back to 0x45, 1, 2 and is the only
        // packet written to the tun.
        far.send(ByteBuffer.wrap(new byte[]{~0, ~'x'}), tunnel.getLocalAddress());
        far.send(ByteBuffer.wrap(new byte[]{~0x45, ~1, ~2}), tunnel.getLocalAddress());
        assertEquals("[69, 1, 2]", Arrays.toString(readTun(VpnBuilderShadow.lastEstablished().device())));
        tun.close();
        tunnel.close();
        far.close();
    }

    @Test
    public void protectActionAndLaunchMeasureEveryServer() throws Exception {
        waitFor(() -> VpnManager.instance.getServers().stream().allMatch(s -> profile().contains(s.getLocation())));
        profile().edit().clear().commit();
        // PROTECT must store a non-negative time for every server and must queue no other service
        // start.
        Robolectric.buildService(QuickVpnService.class, new Intent("com.torvilin.quickvpn.PROTECT"))
                .create().startCommand(0, 1);
        waitFor(() -> VpnManager.instance.getServers().stream().allMatch(s -> profile().getLong(s.getLocation(), -1) >= 0));
        assertNull("PROTECT starts no connection", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void serverNameThatNeverResolvesStoresMinusOne() {
        // An unresolvable host stores -1 under its location key, which the list shows as the off
        // icon.
        new ServerPingTask(activity, new ServerRoundTripTime("?", "Nowhere", "nowhere.invalid", 0)).run();
        assertEquals(-1, profile().getLong("Nowhere", 0));
    }

    @Test
    public void pingOfAServerThatNeverAnswersGivesUp() throws Exception {
        restartServer(null);
        // A socket on port 8000 takes the pings but never replies; the task must still end within
        // 10 s.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000))) {
            Thread ping = new Thread(new ServerPingTask(activity, VpnManager.instance.getServers().get(3)));
            ping.start();
            ping.join(10000);
            assertFalse(ping.isAlive());
        }
    }

    @Test
    public void toggleConnectionFromEachState() {
        VpnManager vpn = VpnManager.instance;
        // From DISCONNECTED a toggle connects, from CONNECTING it cancels, from CONNECTED it
        // disconnects, and from DISCONNECTING it changes nothing.
        vpn.toggleConnection(activity);
        assertEquals(ConnectionState.CONNECTING, vpn.getState());
        vpn.toggleConnection(activity);
        assertEquals(ConnectionState.DISCONNECTED, vpn.getState());
        QuickVpnService service = Robolectric.buildService(QuickVpnService.class).get();
        vpn.onConnected(service);
        vpn.toggleConnection(activity);
        assertEquals(ConnectionState.DISCONNECTING, vpn.getState());
        vpn.toggleConnection(activity);
        assertEquals(ConnectionState.DISCONNECTING, vpn.getState());
        StringBuilder actions = new StringBuilder();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Cuts the 22-character package prefix from each action; the last toggle queued no
            // intent.
            actions.append(i.getAction().substring(22)).append(' ');
        }
        assertEquals("CONNECT CANCEL DISCONNECT ", actions.toString());
    }
}
