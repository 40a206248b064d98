package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.torvilin.quickvpn.R;

/**
 * View binding for layout/server_list, included in activity_main as server_list.
 */
public final class ServerListBinding {
    private final FrameLayout rootView;

    public final ListView listView;

    private ServerListBinding(FrameLayout rootView, ListView listView) {
        this.rootView = rootView;
        this.listView = listView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ServerListBinding bind(View rootView) {
        return new ServerListBinding((FrameLayout) rootView, rootView.findViewById(R.id.list_view));
    }
}
