/*
 * Stand-in for a class of androidx.core that buildNotification calls; androidx.core is not served
 * here. Only the called members, each handing on to the framework method it stands for.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

/** An icon given by a drawable resource. */
public final class IconCompat {
    private final int resId;

    /**
     * androidx makes resource icons through createWithResource, not through a public constructor.
     */
    public IconCompat(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    public Icon toIcon(Context context) {
        return Icon.createWithResource(context, resId);
    }
}
