/*
 * Stand-in for a class of androidx.core (minified) that buildNotification calls; androidx.core is
 * not served here. Only the called members, each handing on to the framework method it stands for.
 */
package r;

import android.content.Context;
import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

public final class b_2 {
    public static Icon c(IconCompat icon, Context context) {
        return Icon.createWithResource(context, icon.c());
    }
}
