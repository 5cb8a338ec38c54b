/*
 * Stand-in for a class of androidx.core (minified) that buildNotification calls; androidx.core is
 * not served here. Only the called members, each handing on to the framework method it stands for.
 */
package n;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/** A notification action (NotificationCompat.Action): the stop action, titled 断开. */
public final class c_2 {
    public final Bundle a = new Bundle();
    public final IconCompat b = null;
    public final boolean c = true;
    public final boolean d = true;
    public final CharSequence e = "断开";
    public final PendingIntent f;

    public c_2(PendingIntent intent) {
        this.f = intent;
    }
}
