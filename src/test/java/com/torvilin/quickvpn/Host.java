package com.torvilin.quickvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.vpn.VpnManager;

/** What the tests need of the host: the main looper, the service's intents, what the screen and the log show. */
final class Host {
    private static ServiceController<QuickVpnService> service;
    /** The status codes VpnManager broadcast since reset(). */
    static final List<Integer> statuses = new ArrayList<>();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Static state outlives a test: VpnManager back to DISCONNECTED and no service yet. */
    static void reset() {
        service = null;
        statuses.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("com.torvilin.quickvpn.STATUS", -1));
            }
        }, new IntentFilter("com.torvilin.quickvpn.BROADCAST"));
        VpnManager.instance.onConnectFailed(Robolectric.buildService(QuickVpnService.class).get());
        shadowOf(Looper.getMainLooper()).idle();
        statuses.clear();
    }

    /** Hands the next intent the app started to QuickVpnService, as the system would. */
    static QuickVpnService deliver() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(QuickVpnService.class, intent).create();
        }
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /** Reads one packet from the device's end of the tun, or fails after 10 s. */
    static byte[] readTun(SocketChannel device) throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(2000);
        FutureTask<Integer> read = new FutureTask<>(() -> device.read(packet));
        new Thread(read).start();
        return Arrays.copyOf(packet.array(), read.get(10, TimeUnit.SECONDS));
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static int fabIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.fab)).getDrawable())
                .getCreatedFromResId();
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    static SharedPreferences profile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }
}
