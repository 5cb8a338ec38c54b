/*
 * Stand-in for a class of androidx.core (minified) that buildNotification calls; androidx.core is
 * not served here. Only the called members, each handing on to the framework method it stands for.
 */
package n;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public final class f_2 {
    public static Notification.Action.Builder a(Icon icon, CharSequence title, PendingIntent intent) {
        return new Notification.Action.Builder(icon, title, intent);
    }

    public static void b(Notification.Builder builder, Icon largeIcon) {
        builder.setLargeIcon(largeIcon);
    }
}
