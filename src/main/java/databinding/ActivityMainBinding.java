/*
 * Gives typed access to the views of the activity_main layout. inflate builds the view tree
 * without a parent, looks up the floating button and the overlay by id, and binds the included
 * server_list through ServerListBinding. getRoot returns the same CoordinatorLayout that is stored
 * as content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvilin.quickvpn.R;

/**
 * View binding for layout/activity_main, written the way Android's view binding generates it.
 */
public final class ActivityMainBinding {
    public final CoordinatorLayout content;

    public final FloatingActionButton fab;

    public final View overlay;

    public final ServerListBinding serverList;

    private ActivityMainBinding(CoordinatorLayout rootView, FloatingActionButton fab, View overlay,
                                ServerListBinding serverList) {
        this.content = rootView;
        this.fab = fab;
        this.overlay = overlay;
        this.serverList = serverList;
    }

    public CoordinatorLayout getRoot() {
        return content;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // The cast assumes the layout's root is a CoordinatorLayout and throws ClassCastException
        // otherwise; each lookup yields null if its id is absent.
        return new ActivityMainBinding((CoordinatorLayout) root, root.findViewById(R.id.fab),
                root.findViewById(R.id.overlay),
                ServerListBinding.bind(root.findViewById(R.id.server_list)));
    }
}
