/*
 * Drives MainActivity under Robolectric using the Host helpers. Each test starts from a reset
 * VpnManager, row 2 stored as the selection and every launch ping finished. The tests then check
 * the server list, the signal icons, the permission and ad dialogs, the about box, and how
 * StatusReceiver turns status broadcasts into snackbars, button icons and the interstitial path.
 * Private members are reached by reflection, so renaming showVideoAdDialog, initAds, adManager or
 * lastConnectTime breaks these tests.
 */
package com.torvilin.quickvpn;

import static com.torvilin.quickvpn.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.vpn.ConnectionState;
import app.vpn.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // reset must come before the activity is built, because VpnManager.instance and the status
        // list are static and would keep the previous test's state.
        reset();
        // Stored before the activity is created so that launch restores row 2 as the selection.
        profile().edit().putInt("lastSelectedServer", 2).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No server runs here: each launch ping stores -1 first.
        waitFor(() -> VpnManager.instance.getServers().stream().allMatch(s -> profile().contains(s.getLocation())));
        // Written only after the wait, since a ping finishing later would replace it; 250 ms for
        // row 2's location is what gives the two-bar icon in the launch test.
        profile().edit().putLong("US West(Oregon)", 250).commit();
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * Builds a fresh row from the adapter on every call, so the icon follows whatever round-trip
     * time is stored at that moment.
     */
    private int signalIcon(int position) {
        View row = list().getAdapter().getView(position, null, list());
        return shadowOf(((ImageView) row.findViewById(R.id.speed)).getDrawable()).getCreatedFromResId();
    }

    private Object call(String method) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(activity);
    }

    @Test
    public void launchShowsServersAndRestoresTheSelection() {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals("QuickVpn", bar.getTitle().toString());
        assertNotNull(bar.getMenu().findItem(R.id.about));
        // Thirteen servers are listed; row 2 is US West(Oregon), whose 250 ms from setUp maps to
        // two bars.
        assertEquals(13, list().getAdapter().getCount());
        View row = list().getAdapter().getView(2, null, list());
        assertEquals("🇺🇸", ((TextView) row.findViewById(R.id.flag)).getText().toString());
        assertEquals("US West(Oregon)", ((TextView) row.findViewById(R.id.server)).getText().toString());
        assertEquals(R.drawable.ic_signal_cellular_2_bar_black_24dp, signalIcon(2));
        assertTrue(list().isItemChecked(2));
        assertEquals(2, VpnManager.instance.getSelectedServerIndex());
        assertEquals(R.drawable.ic_arrow_upward_white_24dp, fabIcon(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void signalIconsFollowTheStoredRoundTripTime() {
        // Stored times paired with the expected icons: -1 gives the off icon, 0 and 99 give four
        // bars, 100 gives three, 399 gives one, and 400 or another negative value such as -5 gives
        // zero bars.
        long[] times = {-1, 0, 99, 100, 399, 400, -5};
        int[] icons = {R.drawable.ic_signal_cellular_off_black_24dp, R.drawable.ic_signal_cellular_4_bar_black_24dp,
                R.drawable.ic_signal_cellular_4_bar_black_24dp, R.drawable.ic_signal_cellular_3_bar_black_24dp,
                R.drawable.ic_signal_cellular_1_bar_black_24dp, R.drawable.ic_signal_cellular_0_bar_black_24dp,
                R.drawable.ic_signal_cellular_0_bar_black_24dp};
        for (int i = 0; i < times.length; i++) {
            // Each time goes under row i's location key, the key the launch ping writes, and the
            // row is rebuilt right after.
            profile().edit().putLong(VpnManager.instance.getServers().get(i).getLocation(), times[i]).commit();
            assertEquals("at " + times[i] + " ms", icons[i], signalIcon(i));
        }
    }

    @Test
    public void tappedRowIsStoredAndChecked() {
        shadowOf(list()).performItemClick(5);
        assertEquals(5, VpnManager.instance.getSelectedServerIndex());
        assertEquals(5, profile().getInt("lastSelectedServer", 0));
        assertTrue(list().isItemChecked(5));
        assertFalse(list().isItemChecked(2));
        assertTrue(((android.widget.Checkable) list().getChildAt(5)).isChecked());
    }

    @Test
    public void refusedPermissionShowsTheUsageAlert() {
        activity.findViewById(R.id.fab).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the system consent opens the usage alert. Its positive button asks for
        // consent again, and its negative button finishes the activity while the state stays
        // DISCONNECTED.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN permission needed", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull("asks again", shadowOf(activity).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
    }

    @Test
    public void permissionGrantedInTheSystemDialogConnects() {
        activity.findViewById(R.id.fab).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granted consent moves VpnManager to CONNECTING at once and queues a service start with
        // the CONNECT action, which is not delivered here.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(ConnectionState.CONNECTING, VpnManager.instance.getState());
        assertEquals("com.torvilin.quickvpn.CONNECT",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void aboutDialogShowsVersionAndLinks() {
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About QuickVpn", shadowOf(about).getTitle().toString());
        TextView text = about.findViewById(R.id.aboutText);
        assertTrue(text.getText().toString().contains("1.2.58"));
        // Both links in the about text must be URLSpans, not plain text.
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void videoAdDialogTryItFallsBackToConnectingWithoutAnAd() throws Exception {
        call("showVideoAdDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox doNotShow = dialog.findViewById(R.id.do_not_show);
        // Ticking the box saves do_not_show to the profile at once, before any button is pressed.
        doNotShow.performClick();
        assertTrue(profile().getBoolean("do_not_show", false));
        // No ad can load under test, so choosing to try it falls back to connecting directly, logs
        // the reward ad error and leaves the button clickable.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ConnectionState.CONNECTING, VpnManager.instance.getState());
        assertTrue(activity.findViewById(R.id.fab).isClickable());
        assertTrue(logged("FirebaseAnalytics", "RewardAd {ErrorCode=No ad is available}"));

        call("showVideoAdDialog");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initAdsLogsTheFailedInterstitialLoad() throws Exception {
        call("initAds");
        assertTrue(logged("FirebaseAnalytics", "InterstitialAd {ErrorCode=No ad is available}"));
    }

    /**
     * adManager is a kotlin Lazy; once it is initialized, the interstitial path has run, and no
     * real ad is needed to see that.
     */
    private boolean interstitialPathRan() throws Exception {
        Field adManager = MainActivity.class.getDeclaredField("adManager");
        adManager.setAccessible(true);
        return ((kotlin.Lazy<?>) adManager.get(activity)).isInitialized();
    }

    @Test
    public void recreatedActivityLeavesTheStatusToTheNewOne() {
        // The old instance must stop reacting to status broadcasts after recreate, so only the new
        // activity switches to the close icon for status 0.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        controller.recreate();
        // sendBroadcastSync delivers to every registered receiver before it returns, so the icons
        // can be checked right away.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                new Intent("com.torvilin.quickvpn.BROADCAST").putExtra("com.torvilin.quickvpn.STATUS", 0));
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(controller.get()));
        assertEquals(R.drawable.ic_arrow_upward_white_24dp, fabIcon(old));
    }

    @Test
    public void statusReceiverRules() throws Exception {
        MainActivity.StatusReceiver receiver = new MainActivity.StatusReceiver(activity);
        Intent status = new Intent("com.torvilin.quickvpn.BROADCAST");
        // Code 3 matches no status and leaves no snackbar.
        receiver.onReceive(activity, new Intent(status).putExtra("com.torvilin.quickvpn.STATUS", 3));
        idle();
        assertNull("an unknown code is ignored", snackbar(activity));

        // An intent without any status extra ends as a connection failure.
        receiver.onReceive(activity, status);
        waitFor(() -> "Connection failed".equals(snackbar(activity)));

        // Code 0 reports the connection and switches the button to the close icon; code 2 then
        // reports the disconnect.
        receiver.onReceive(activity, new Intent(status).putExtra("com.torvilin.quickvpn.STATUS", 0));
        waitFor(() -> snackbar(activity).startsWith("Connected to"));
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(activity));
        receiver.onReceive(activity, new Intent(status).putExtra("com.torvilin.quickvpn.STATUS", 2));
        waitFor(() -> snackbar(activity).startsWith("Disconnected from"));
        // The session from the status 0 just above lasted far less than five minutes, so adManager
        // stays uninitialized.
        assertFalse("a short session shows no interstitial", interstitialPathRan());

        Field since = MainActivity.StatusReceiver.class.getDeclaredField("lastConnectTime");
        since.setAccessible(true);
        // Backdating by 300001 ms, one millisecond past five minutes, makes the next disconnect
        // count as a long session.
        since.setLong(receiver, System.currentTimeMillis() - 300001);
        receiver.onReceive(activity, new Intent(status).putExtra("com.torvilin.quickvpn.STATUS", 2));
        assertTrue("over 5 minutes the interstitial path runs", interstitialPathRan());
    }
}
