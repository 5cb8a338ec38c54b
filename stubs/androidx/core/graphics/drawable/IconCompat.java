/*
 * Stand-in for a class of androidx.core (minified) that buildNotification calls; androidx.core is
 * not served here. Only the called members, each handing on to the framework method it stands for.
 */
package androidx.core.graphics.drawable;

/** An icon given by a drawable resource. */
public final class IconCompat {
    private final int resId;

    public IconCompat(int resId) {
        this.resId = resId;
    }

    /** The resource id. */
    public int c() {
        return resId;
    }
}
