/*
 * Forwards the ads SDK's initialization-complete callback to MainActivity.logAdapterStatuses,
 * passing along the activity captured at construction.
 */
package app.vpn;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.torvilin.quickvpn.MainActivity;

public final class ActivityCallbackForwarder implements OnInitializationCompleteListener {
    /**
     * Held so the static handler knows which activity to act on.
     */
    public final MainActivity activity;

    public ActivityCallbackForwarder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        MainActivity.logAdapterStatuses(activity, status);
    }
}
