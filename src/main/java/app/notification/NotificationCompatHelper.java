package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationCompatHelper {
    // Registers the channel; registering an existing channel again only updates it.
    public static void createChannel(NotificationManager manager, NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }
}
