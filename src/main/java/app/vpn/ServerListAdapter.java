/*
 * Supplies rows for an Android list of servers, reading the count and each entry from
 * VpnManager.instance on every call instead of keeping its own copy. getView inflates
 * server_status only when no recycled row is given, fills in the flag and location text, and picks
 * a signal icon from the server's round-trip time.
 */
package app.vpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.torvilin.quickvpn.MainActivity;
import com.torvilin.quickvpn.R;

public final class ServerListAdapter extends BaseAdapter {
    private final MainActivity activity;

    public ServerListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return VpnManager.instance.getServerCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Maps a round-trip time in ms to an icon in 100 ms bands: -1 means no signal, 0 to 99 four
     * bars, down to 300 to 399 one bar; 400 and above, and other negative values, get zero bars.
     * E.g. 250 gives two bars.
     */
    private @DrawableRes int signalIconFor(long rtt) {
        @DrawableRes int icon;

        if (rtt == -1)
            icon = R.drawable.ic_signal_cellular_off_black_24dp;
        else if (0 <= rtt && rtt < 100)
            icon = R.drawable.ic_signal_cellular_4_bar_black_24dp;
        else if (100 <= rtt && rtt < 200)
            icon = R.drawable.ic_signal_cellular_3_bar_black_24dp;
        else if (200 <= rtt && rtt < 300)
            icon = R.drawable.ic_signal_cellular_2_bar_black_24dp;
        else if (300 <= rtt && rtt < 400)
            icon = R.drawable.ic_signal_cellular_1_bar_black_24dp;
        else
            icon = R.drawable.ic_signal_cellular_0_bar_black_24dp;

        return icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerRoundTripTime server = VpnManager.instance.getServer(activity, position);

        // Reuses a recycled row when given; attachToRoot is false so the list view attaches the
        // row itself.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.server_status, parent, false);

        ((TextView) convertView.findViewById(R.id.flag)).setText(server.getFlag());
        ((TextView) convertView.findViewById(R.id.server)).setText(server.getLocation());

        ImageView icon = convertView.findViewById(R.id.speed);
        @DrawableRes int drawable = this.signalIconFor(server.getMilliSec());
        icon.setImageResource(drawable);

        return convertView;
    }
}
