/*
 * Creates the notification channel object for the VPN status notification.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of the foreground notification. Low importance: the status updates make no sound.
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    public static NotificationChannel createVpnChannel() {
        // Notifications must post to the id "vpn". A new object is returned on every call, and it
        // is not registered with the NotificationManager here.
        return new NotificationChannel("vpn", "VPN 连接状态", NotificationManager.IMPORTANCE_LOW);
    }
}
