/*
 * Holds process-wide VPN client state in a singleton: a fixed list of thirteen servers, the
 * selected and connected server indexes, and a connection state machine. toggleConnection moves
 * the state and sends a connect, disconnect or cancel action to QuickVpnService. The service later
 * reports outcomes through the on* callbacks, which settle the state and broadcast a
 * ConnectionStatus code through LocalBroadcastManager.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvilin.quickvpn.MainActivity;
import com.torvilin.quickvpn.QuickVpnService;

import java.util.List;

import static java.util.Arrays.asList;
import static app.vpn.ServerList.*;

public final class VpnManager {
    @NonNull
    public static final VpnManager instance = new VpnManager();
    /**
     * A fixed-size list from asList, so add or remove throws; the selected and connected indexes
     * point into it.
     */
    @NonNull
    private static final List<ServerRoundTripTime> servers = asList(
            getUsEastVirginia(),
            getUsEastOhio(),
            getUsWestOregon(),
            getIndiaMumbai(),
            getSouthKoreaSeoul(),
            getSingapore(),
            getAustraliaSydney(),
            getJapanTokyo(),
            getCanadaCentral(),
            getGermanyFrankfurt(),
            getIreland(),
            getUkLondon(),
            getFranceParis()
    );
    /**
     * Goes DISCONNECTED, then CONNECTING, then CONNECTED, then DISCONNECTING, then DISCONNECTED;
     * it is changed only by toggleConnection's helpers and the service callbacks.
     */
    @NonNull
    private static ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Copied from selectedServerIndex when a connection starts, so later selection changes do not
     * alter the connected server.
     */
    private static int connectedServerIndex;
    private static int selectedServerIndex;

    private VpnManager() {
    }

    @NonNull
    public List<ServerRoundTripTime> getServers() {
        return servers;
    }

    public int getSelectedServerIndex() {
        return selectedServerIndex;
    }

    /**
     * No range check here; the value must be a valid index before getServers().get uses it.
     */
    public void setSelectedServerIndex(int value) {
        selectedServerIndex = value;
    }

    @NonNull
    public ServerRoundTripTime getServer(@NonNull MainActivity activity, int index) {
        // Mutates the shared server object: milliSec becomes the stored latency for its location,
        // 0 when none is stored, or -1 as saved after a failed ping.
        ServerRoundTripTime server = servers.get(index);
        long milliSec = activity.getSharedPreferences("profile", Context.MODE_PRIVATE)
                .getLong(servers.get(index).getLocation(), 0);
        server.setMilliSec(milliSec);
        return server;
    }

    public int getServerCount() {
        return servers.size();
    }

    @NonNull
    public ConnectionState getState() {
        return state;
    }

    public int getConnectedServerIndex() {
        return connectedServerIndex;
    }

    public void onConnected(@NonNull final QuickVpnService quickVpnService) {
        state = ConnectionState.CONNECTED;
        LocalBroadcastManager.getInstance(quickVpnService)
                .sendBroadcast(new Intent("com.torvilin.quickvpn.BROADCAST")
                        .putExtra("com.torvilin.quickvpn.STATUS", ConnectionStatus.CONNECTED.getCode()));
    }

    public void onDisconnected(@NonNull final QuickVpnService quickVpnService) {
        state = ConnectionState.DISCONNECTED;
        LocalBroadcastManager.getInstance(quickVpnService)
                .sendBroadcast(new Intent("com.torvilin.quickvpn.BROADCAST")
                        .putExtra("com.torvilin.quickvpn.STATUS", ConnectionStatus.DISCONNECTED.getCode()));
    }

    public void onConnectFailed(@NonNull final QuickVpnService quickVpnService) {
        // Failure and cancel also return to DISCONNECTED so the next toggle starts a fresh
        // connect; only the broadcast code differs.
        state = ConnectionState.DISCONNECTED;
        LocalBroadcastManager.getInstance(quickVpnService)
                .sendBroadcast(new Intent("com.torvilin.quickvpn.BROADCAST")
                        .putExtra("com.torvilin.quickvpn.STATUS", ConnectionStatus.CONNECT_FAIL.getCode()));
    }

    public void onConnectCanceled(@NonNull final QuickVpnService quickVpnService) {
        state = ConnectionState.DISCONNECTED;
        LocalBroadcastManager.getInstance(quickVpnService)
                .sendBroadcast(new Intent("com.torvilin.quickvpn.BROADCAST")
                        .putExtra("com.torvilin.quickvpn.STATUS", ConnectionStatus.CONNECT_CANCELED.getCode()));
    }

    public void toggleConnection(@NonNull Context context) {
        // Disconnected connects, connected disconnects, connecting cancels.
        switch (state) {
            case DISCONNECTED:
                startConnection(context);
                break;
            case CONNECTED:
                startDisconnect(context);
                break;
            case CONNECTING:
                cancelConnection(context);
                break;
            // DISCONNECTING lands here, so toggling while a disconnect is pending does nothing.
            default:
                break;
        }
    }

    private void startConnection(@NonNull Context context) {
        connectedServerIndex = selectedServerIndex;
        state = ConnectionState.CONNECTING;
        startServiceCompat(context, "com.torvilin.quickvpn.CONNECT");
    }

    private void startServiceCompat(@NonNull Context context, @NonNull String action) {
        Intent service = createServiceIntent(context, action);
        // From Android O on, starting a service from the background needs startForegroundService,
        // after which the service must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    private void startDisconnect(@NonNull Context context) {
        state = ConnectionState.DISCONNECTING;
        context.startService(createServiceIntent(context, "com.torvilin.quickvpn.DISCONNECT"));
    }

    private void cancelConnection(@NonNull Context context) {
        // Set at once rather than waiting for onConnectCanceled, so a quick second toggle starts a
        // new connect.
        state = ConnectionState.DISCONNECTED;
        context.startService(createServiceIntent(context, "com.torvilin.quickvpn.CANCEL"));
    }

    @NonNull
    private Intent createServiceIntent(@NonNull Context context, @NonNull String action) {
        Intent intent = new Intent(context, QuickVpnService.class);
        intent.setAction(action);
        return intent;
    }
}
