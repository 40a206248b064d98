package com.torvilin.quickvpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        try (VpnServer server = new VpnServer(8000, VpnServer.CONFIG).start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            android.content.SharedPreferences profile = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
            long deadline = System.currentTimeMillis() + 20000;
            for (ServerRoundTripTime s : VpnManager.instance.getServers()) {
                while (!profile.contains(s.getLocation()) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.findViewById(R.id.list_view);
            list.invalidateViews();
            shadowOf(Looper.getMainLooper()).idle();
            Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
            System.out.println("Action bar: " + bar.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                int icon = shadowOf(((ImageView) row.findViewById(R.id.speed)).getDrawable()).getCreatedFromResId();
                System.out.println((list.isItemChecked(i) ? "[x] " : "[ ] ")
                        + ((TextView) row.findViewById(R.id.flag)).getText() + " "
                        + ((TextView) row.findViewById(R.id.server)).getText() + "  "
                        + activity.getResources().getResourceEntryName(icon)
                        + " (" + profile.getLong(VpnManager.instance.getServers().get(i).getLocation(), 0) + " ms)");
            }
            int fab = shadowOf(((ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
            System.out.println("Connect button: " + activity.getResources().getResourceEntryName(fab));
        }
    }
}
