/*
 * Wraps the included server_list view and finds its ListView by the id list_view; bind does no
 * check, so a missing id leaves listView null.
 */
package databinding;

import android.view.View;
import android.widget.ListView;

import com.torvilin.quickvpn.R;

/**
 * View binding for layout/server_list, included in activity_main as server_list.
 */
public final class ServerListBinding {
    public final ListView listView;

    private ServerListBinding(ListView listView) {
        this.listView = listView;
    }

    public static ServerListBinding bind(View rootView) {
        return new ServerListBinding(rootView.findViewById(R.id.list_view));
    }
}
