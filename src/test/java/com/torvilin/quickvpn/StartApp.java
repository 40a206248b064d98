/*
 * Starts the loopback UDP server on port 8000 with its fixed configuration, then builds
 * MainActivity through its full lifecycle. It waits through waitFor until profile() holds a key
 * for every server location, and only then reads the views. Finally it prints each adapter row and
 * the connect button's icon name.
 */
package com.torvilin.quickvpn;

import static com.torvilin.quickvpn.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.vpn.ServerRoundTripTime;
import app.vpn.VpnManager;
import vpnserver.VpnServer;

/**
 * The start: launches MainActivity in Robolectric, the app's host here, with the VPN server
 * stand-in running, waits until every server's ping is stored and prints what the screen shows.
 * Run alone: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // close() shuts the socket and joins the server thread, so the server also stops when the
        // test throws.
        try (VpnServer server = new VpnServer(8000, VpnServer.CONFIG).start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            List<ServerRoundTripTime> servers = VpnManager.instance.getServers();
            // Reading the rows earlier would print getLong's default of 0 ms for each location not
            // yet stored.
            waitFor(() -> servers.stream().allMatch(s -> profile().contains(s.getLocation())));
            Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
            System.out.println("Action bar: " + bar.getTitle());
            ListView list = activity.findViewById(R.id.list_view);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh row for each index, so no row
                // has to be laid out on screen.
                View row = list.getAdapter().getView(i, null, list);
                int icon = shadowOf(((ImageView) row.findViewById(R.id.speed)).getDrawable()).getCreatedFromResId();
                // Row i is paired with servers.get(i), so the adapter must keep getServers()
                // order.
                System.out.println((list.isItemChecked(i) ? "[x] " : "[ ] ")
                        + ((TextView) row.findViewById(R.id.flag)).getText() + " "
                        + ((TextView) row.findViewById(R.id.server)).getText() + "  "
                        + activity.getResources().getResourceEntryName(icon)
                        + " (" + profile().getLong(servers.get(i).getLocation(), 0) + " ms)");
            }
            System.out.println("Connect button: " + activity.getResources().getResourceEntryName(fabIcon(activity)));
        }
    }
}
