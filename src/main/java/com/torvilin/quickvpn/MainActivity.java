/*
 * Runs the main VPN screen: a server list, a floating connect button and an overlay that dims both
 * while a connection is being set up. A tap on the button goes through the VpnService permission
 * request and the result handler to the shared VpnManager singleton, which also holds the server
 * list and the selected index. Connection outcomes come back as local broadcasts to the nested
 * StatusReceiver, which swaps the button icon, shows snackbars and may show an interstitial ad.
 * The selected server, the "do not show" flag and an ad timestamp live in the "profile" shared
 * preferences. Static entry points let separate listener classes reach the private handlers.
 */
package com.torvilin.quickvpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.AnalyticsConnectorRegistrar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.mid.FirebaseInstanceIdReceiverAc;

import databinding.ActivityMainBinding;

import java.util.Iterator;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import re.LaunchGuard;

import app.vpn.ActivityCallbackForwarder;
import app.vpn.CancelDialogClickListener;
import app.vpn.ConfirmDialogClickListener;
import app.vpn.ConnectionState;
import app.vpn.ConnectionStatus;
import app.vpn.InterstitialAdManager;
import app.vpn.RetryDialogClickListener;
import app.vpn.RewardAdManager;
import app.vpn.ServerListAdapter;
import app.vpn.ServerPingTask;
import app.vpn.ServerRoundTripTime;
import app.vpn.StaticDialogClickListener;
import app.vpn.VpnManager;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

public final class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    /**
     * The Lazy fields build their values on first getValue, after the activity has a context; the
     * constructor itself cannot reach resources or the layout inflater.
     */
    private final Lazy<ActivityMainBinding> bindingProvider;

    private final Lazy<Integer> animDuration;
    private final Lazy<InterstitialAdManager> adManager;
    private final String tag = MainActivity.class.getSimpleName();

    private final Lazy<FirebaseAnalytics> analytics;
    private final Lazy<RewardAdManager> rewardAdManager;
    private StatusReceiver statusReceiver;

    public MainActivity() {
        this.analytics = LazyKt.lazy(() -> FirebaseAnalytics.getInstance(this));
        this.rewardAdManager = LazyKt.lazy(() -> new RewardAdManager(this));
        this.adManager = LazyKt.lazy(() -> new InterstitialAdManager(this));
        // Platform long animation time, used for every fade in hideConnecting.
        this.animDuration = LazyKt.lazy(() -> this.getResources().getInteger(android.R.integer.config_longAnimTime));
        this.bindingProvider = LazyKt.lazy(() -> ActivityMainBinding.inflate(this.getLayoutInflater()));
    }

    // Entry points used by the dialog and initialization listener classes.
    public static void onTryAgainClicked(MainActivity activity, DialogInterface dialog, int which) {
        onTryAgainClickedStatic(activity, dialog, which);
    }

    public static void logAdapterStatuses(MainActivity activity, InitializationStatus status) {
        logAdapterStatusesStatic(activity, status);
    }

    public static void onNoThanksClicked(DialogInterface dialog, int which) {
        onNoThanksClickedStatic(dialog, which);
    }

    public static void onTryItClicked(MainActivity activity, DialogInterface dialog, int which) {
        onTryItClickedStatic(activity, dialog, which);
    }

    public static void onQuitClicked(MainActivity activity, DialogInterface dialog, int which) {
        onQuitClickedStatic(activity, dialog, which);
    }

    public static final ActivityMainBinding bindingOf(MainActivity activity) {
        return activity.getBinding();
    }

    private void hideConnecting() {
        // Fades the list and button back to full opacity and the overlay out, reversing
        // showConnecting.
        getBinding().serverList.listView.animate()
                .alpha(1)
                .setDuration(getAnimDuration());
        getBinding().fab.animate()
                .alpha(1)
                .setDuration(getAnimDuration());
        getBinding().overlay.animate()
                .alpha(0)
                .setDuration(getAnimDuration())
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(@NotNull Animator animation) {
                        // GONE once the fade ends, so the transparent overlay no longer takes
                        // space or touches.
                        getBinding().overlay.setVisibility(View.GONE);
                    }
                });
    }

    @NotNull
    private final ActivityMainBinding getBinding() {
        return this.bindingProvider.getValue();
    }

    private boolean isDoNotShowSet() {
        SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        return preferences.getBoolean("do_not_show", false);
    }

    private int getLastSelectedServer() {
        int result;
        try {
            SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
            // Defaults to the first server (index 0) when nothing is saved; the catch also yields
            // 0 if the stored value cannot be read as an int.
            result = preferences.getInt("lastSelectedServer", 0);
        } catch (Exception e) {
            // fallback
            result = 0;
            Log.e("ERROR", "CANNOT GET THE SERVER'S INDEX FROM SHARED_PREFERENCES.");
        }
        return result;
    }

    private int getAnimDuration() {
        return this.animDuration.getValue();
    }

    @NotNull
    private InterstitialAdManager getAdManager() {
        return this.adManager.getValue();
    }

    @NotNull
    private RewardAdManager getRewardAdManager() {
        return this.rewardAdManager.getValue();
    }

    @NotNull
    private final FirebaseAnalytics getAnalytics() {
        return this.analytics.getValue();
    }

    private long getLastTimestamp() {
        SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        return preferences.getLong("timestamp", 0L);
    }

    private String getAppVersion() {
        String versionName;
        try {
            // API 33 and later take a PackageInfoFlags object; older releases take the int flags
            // overload, here 0 in both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags flag = PackageManager.PackageInfoFlags.of(0L);
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), flag).versionName;
            } else {
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException exc) {
            // The app's own package should always be found; the checked exception is passed on
            // unchecked rather than swallowed.
            throw rethrow(exc);
        }

        return versionName;
    }

    private void handleVpnResult(int resultCode) {
        // Handles the result of request code 0: OK continues to connect, CANCELED shows the usage
        // alert, and any other code does nothing.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                showUsageAlert();
                return;
            }
        } else {
            // canConnect returns true, so an OK result goes straight to toggleConnection.
            if (this.canConnect()) {
                this.toggleConnection();
            } else {
                if (this.isDoNotShowSet()) {
                    this.connectVpn();
                } else {
                    this.showVideoAdDialog();
                }
            }
        }
    }

    public void logAdEvent(String type, String result) {
        // The event name is the type argument, with the result string stored under the "ErrorCode"
        // key.
        Bundle bundle = new Bundle();
        bundle.putString("ErrorCode", result);
        this.getAnalytics().logEvent(type, bundle);
    }

    public void saveTimestamp(long timestamp) {
        SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // apply writes asynchronously; getLastTimestamp reads this value when shouldShowAd
        // compares it to the current time.
        preferences.edit().putLong("timestamp", timestamp).apply();
    }

    public void showAdIfNeeded() {
        this.getAdManager().showAd();
    }

    public void resetConnectButton() {
        // Undoes the click block set by showConnecting, then fades the dimmed views back.
        this.getBinding().fab.setClickable(true);
        this.hideConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one startVpnPermission uses, both for the system dialog and for
        // its direct calls.
        if (requestCode == 0) {
            this.handleVpnResult(resultCode);
        }
    }

    public void onClickFAB(@NotNull View view) {
        VpnManager vpnManager = VpnManager.instance;
        // Only a disconnected state needs the permission flow; in any other state the manager's
        // toggle is called directly with the view's context.
        if (vpnManager.getState() == ConnectionState.DISCONNECTED) {
            startVpnPermission();
        } else {
            Context context = view.getContext();
            vpnManager.toggleConnection(context);
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // When LaunchGuard.isAllowed returns false the process exits before super.onCreate and
        // before any layout is set.
        if (!LaunchGuard.isAllowed(this)) {
            System.exit(0);
            this.finish();
            return;
        }

        AnalyticsConnectorRegistrar.get(this);
        FirebaseInstanceIdReceiverAc.retlAShow(this);
        super.onCreate(savedInstanceState);
        this.setContentView(this.getBinding().getRoot());
        // The overlay starts hidden. showConnecting makes it visible and hideConnecting
        // removes it.
        this.getBinding().overlay.setVisibility(View.INVISIBLE);

        // Starts one background thread per server, each running a ServerPingTask for that server.
        Iterator<ServerRoundTripTime> serverIterator = VpnManager.instance.getServers().iterator();
        while(serverIterator.hasNext()) {
            ServerRoundTripTime server = serverIterator.next();
            new Thread(new ServerPingTask(this, server)).start();
        }

        ServerListAdapter adapter = new ServerListAdapter(this);
        this.getBinding().serverList.listView.setAdapter(adapter);
        this.getBinding().serverList.listView.setOnItemClickListener(this);
        this.statusReceiver = new StatusReceiver(this);
        // Listens only for this app's status action, sent locally; onDestroy removes the same
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, new IntentFilter("com.torvilin.quickvpn.BROADCAST"));

        if(this.shouldShowAd()) {
            this.initAds();
        }

        // Restores the saved server index into VpnManager so a connect without a new list tap uses
        // the last choice.
        VpnManager.instance.setSelectedServerIndex(this.getLastSelectedServer());
    }

    protected void onDestroy() {
        // Undoes onCreate's registration, so a finished or recreated activity gets no more statuses.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        // Adds the action menu, whose about item is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.action, menu);
        return true;
    }

    public void onDoNotShowClicked(@NotNull View view) {
        // Acts only on the do_not_show checkbox and stores its new checked value.
        if (view instanceof CheckBox) {
            boolean checked = ((CheckBox)view).isChecked();
            if (view.getId() == R.id.do_not_show) {
                this.saveDoNotShow(checked);
            }
        }
    }

    public void onItemClick(@Nullable AdapterView<?> parent, @Nullable View view, int position, long id) {
        // A null parent is ignored; otherwise the clicked row position becomes the selected
        // server.
        if (parent != null) {
            this.saveSelectedServer(position);
        }
    }

    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean handled;
        // Only the about item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.about) {
            this.showAboutDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void onResume() {
        super.onResume();
        int selected = this.getLastSelectedServer();
        // Re-checks the saved row each time the screen returns, so the list shows the stored
        // choice.
        this.getBinding().serverList.listView.setItemChecked(selected, true);
        // If a connection is already up, the button shows the close icon for disconnecting.
        if (this.isVpnConnected()) {
            this.getBinding().fab.setImageResource(R.drawable.ic_close_white_24dp);
        }
    }

    private boolean isVpnConnected() {
        VpnManager instance = VpnManager.instance;
        return (instance.getState() == ConnectionState.CONNECTED);
    }

    private void connectVpn() {
        // The dimmed state stays until resetConnectButton or hideConnecting runs.
        this.showConnecting();
        // Loads a rewarded ad while the connecting overlay stays up.
        this.getRewardAdManager().loadRewardedAd();
    }

    private void showConnecting() {
        this.getBinding().fab.setAlpha(0.1F);
        // Turning off clicks stops repeated taps while a connect is in progress;
        // resetConnectButton turns them back on.
        this.getBinding().fab.setClickable(false);
        this.getBinding().serverList.listView.setAlpha(0.1F);
        this.getBinding().overlay.setVisibility(View.VISIBLE);
        this.getBinding().overlay.setAlpha(1.0F);
    }

    private void showCompatError(Exception exception) {
        String err = this.getString(R.string.not_compatible_android);
        this.showSnackbar(err);
        exception.printStackTrace();
        // After the snackbar the flow continues as if permission had been granted, through the
        // same result handler.
        this.onActivityResult(0, Activity.RESULT_OK, null);
    }

    private void saveDoNotShow(boolean value) {
        SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("do_not_show", value).apply();
    }

    private void saveSelectedServer(int index) {
        // Updates the in-memory index and the stored one, so onCreate and onResume restore it
        // later.
        VpnManager.instance.setSelectedServerIndex(index);
        SharedPreferences preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        preferences.edit().putInt("lastSelectedServer", index).apply();
    }

    // Evaluates the install age and last ad time, but never reports that an ad is due.
    private boolean shouldShowAd() {
        try {
            PackageInfo packageInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags flag = PackageManager.PackageInfoFlags.of(0L);
                packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), flag);
            } else {
                packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            }

            // A day since install, and 1800000 ms (30 minutes) since the saved timestamp.
            boolean installedOverADay = System.currentTimeMillis() - packageInfo.firstInstallTime > DateUtils.DAY_IN_MILLIS;
            // For example, installed two days ago with a timestamp 40 minutes old, both tests
            // pass, since 2400000 ms exceeds 1800000 ms.
            if (installedOverADay && System.currentTimeMillis() - this.getLastTimestamp() > 1800000L) {
                // the outcome of the check is not used
            }
            return false;
        } catch (PackageManager.NameNotFoundException exc) {
            throw rethrow(exc);
        }
    }

    private void initAds() {
        ActivityCallbackForwarder callbackForwarder = new ActivityCallbackForwarder(this);
        // The forwarder receives the initialization status; the interstitial load starts right
        // after without waiting for it.
        MobileAds.initialize(this, callbackForwarder);
        this.getAdManager().loadAd();
    }

    private static final void logAdapterStatusesStatic(MainActivity activity, InitializationStatus status) {
        Map<String, AdapterStatus> map = status.getAdapterStatusMap();

        // Logs one line per mediation adapter as name and description, with "null" when an entry
        // has no status.
        for (String key : status.getAdapterStatusMap().keySet()) {
            AdapterStatus adapterStatus = map.get(key);
            Log.d(activity.tag, key + " : " + (adapterStatus != null ? adapterStatus.getDescription() : null));
        }
    }

    private void showAboutDialog() {
        View dialogView = this.getLayoutInflater().inflate(R.layout.about, this.findViewById(R.id.aboutView));
        TextView aboutText = dialogView.findViewById(R.id.aboutText);
        // The app version fills the about_message format, and Linkify then makes its web and email
        // addresses clickable.
        aboutText.setText(this.getString(R.string.about_message, this.getAppVersion()));
        Linkify.addLinks(aboutText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(this.getString(R.string.about, this.getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, null)
                .setView(dialogView)
                .show();
    }

    private void showVideoAdDialog() {
        View dialogView = this.getLayoutInflater().inflate(R.layout.alert_ad, this.findViewById(R.id.alert_ad));
        // The positive button takes a listener holding this activity; the negative one needs no
        // activity.
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.video_ad)
                .setView(dialogView)
                .setPositiveButton(R.string.try_it, new ConfirmDialogClickListener(
                        MainActivity.this))
                .setNegativeButton(R.string.no_thanks, new StaticDialogClickListener())
                .show();
    }

    private static final void onTryItClickedStatic(MainActivity activity, DialogInterface dialog, int which) {
        // Accepting the ad offer starts the dimmed connecting state and the rewarded ad load.
        activity.connectVpn();
    }

    // Nothing to do; the dialog closes by itself.
    private static final void onNoThanksClickedStatic(DialogInterface dialog, int which) {}

    private final void showUsageAlert() {
        // Shown when the system VPN permission dialog is cancelled, offering another try or
        // quitting.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.usage_alert)
                .setMessage(R.string.alert_message)
                .setPositiveButton(R.string.try_again, new RetryDialogClickListener(
                        this))
                .setNegativeButton(R.string.quit, new CancelDialogClickListener(
                        this))
                .show();
    }

    private static final void onTryAgainClickedStatic(MainActivity activity, DialogInterface dialog, int which) {
        // Repeats the whole permission request, which may show the system dialog again.
        activity.startVpnPermission();
    }

    private static final void onQuitClickedStatic(MainActivity activity, DialogInterface dialog, int which) {
        // Quitting only finishes this activity.
        activity.finish();
    }

    // Evaluates the connection state and ad timing, but always allows the toggle.
    private boolean canConnect() {
        VpnManager vpnManager = VpnManager.instance;
        if (vpnManager.getState() == ConnectionState.DISCONNECTED && this.shouldShowAd()) {
            // the outcome of the check is not used
        }
        return true;
    }

    private void toggleConnection() {
        VpnManager vpnManager = VpnManager.instance;
        vpnManager.toggleConnection(this);
    }

    private void startVpnPermission() {

        try {
            // VpnService.prepare returns null when the app is already allowed to run a VPN, and
            // then the result handler is called directly with RESULT_OK.
            Intent intent = VpnService.prepare(MainActivity.this);
            if (intent != null) {
                this.startActivityForResult(intent, 0);
            } else {
                this.onActivityResult(0, Activity.RESULT_OK, null);
            }
        } catch (NullPointerException npe) {
            // Both a null pointer and a missing permission activity are shown as an
            // incompatibility message, after which the flow continues as granted.
            this.showCompatError(npe);
        } catch (ActivityNotFoundException anf) {
            this.showCompatError(anf);
        }
    }

    public void showSnackbar(@NotNull CharSequence text) {
        // Anchored to the content view of the binding, shown for the short duration.
        Snackbar.make(this.getBinding().content, text, Snackbar.LENGTH_SHORT).show();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, and the cast is erased, so the original
        // checked exception is thrown as is; the return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

   public static final class StatusReceiver extends BroadcastReceiver {
        /**
         * Zero until the first CONNECTED broadcast; onDisconnected treats zero as no earlier
         * connection.
         */
        private long lastConnectTime;

        private final int minAdSessionMs;

        private final MainActivity activity;

        public StatusReceiver(@NotNull MainActivity activity) {
            this.activity = activity;
            // 300000 ms, five minutes of connected time before a disconnect may show an
            // interstitial.
            this.minAdSessionMs = 300000;
        }

        private void onConnected() {
            this.activity.getBinding().fab.setImageResource(R.drawable.ic_close_white_24dp);

            String message = this.activity.getString(R.string.connected, this.getConnectedLocation());
            this.activity.showSnackbar(message);
            // Recorded after the snackbar so the next disconnect can measure how long the session
            // lasted.
            this.lastConnectTime = System.currentTimeMillis();
        }

        private void onDisconnected() {
            this.activity.getBinding().fab.setImageResource(R.drawable.ic_arrow_upward_white_24dp);
            long currentTimestamp = System.currentTimeMillis();
            long lastConnectTimestamp = this.lastConnectTime;
            // For example, connected at 0 and disconnected at 360000 ms gives 360000 > 300000, so
            // the ad is offered; a disconnect at 120000 ms shows none.
            if(lastConnectTimestamp != 0L && currentTimestamp - lastConnectTimestamp > this.minAdSessionMs) {
                this.activity.showAdIfNeeded();
            }

            String message = this.activity.getString(R.string.disconnected, this.getConnectedLocation());
            this.activity.showSnackbar(message);
        }

        private void onConnectFailed() {
            this.activity.getBinding().fab.setImageResource(R.drawable.ic_arrow_upward_white_24dp);

            String message = this.activity.getString(R.string.connection_failed);
            this.activity.showSnackbar(message);
        }

        private String getConnectedLocation() {
            VpnManager vpnManager = VpnManager.instance;
            // Looks up the location by the connected index; an index outside the server list makes
            // get throw.
            ServerRoundTripTime serverRoundTripTime = vpnManager.getServers().get(vpnManager.getConnectedServerIndex());
            return serverRoundTripTime.getLocation();
        }

        private void handleStatusIntent(Intent intent) {
            if ("com.torvilin.quickvpn.BROADCAST".equals(intent.getAction())) {
                // A broadcast without a status extra defaults to the CONNECT_FAIL code and is
                // handled as a failure; unknown codes are ignored.
                int status = intent.getIntExtra("com.torvilin.quickvpn.STATUS", ConnectionStatus.CONNECT_FAIL.getCode());
                if (status == ConnectionStatus.CONNECTED.getCode()) {
                    this.onConnected();
                } else if (status == ConnectionStatus.CONNECT_FAIL.getCode()) {
                    this.onConnectFailed();
                } else if (status == ConnectionStatus.DISCONNECTED.getCode()) {
                    this.onDisconnected();
                }
            }
        }

        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored, so the status handlers only ever see a real intent.
            if (intent != null) {
                this.handleStatusIntent(intent);
            }
        }
    }
}
