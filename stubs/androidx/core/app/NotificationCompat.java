/*
 * Stand-in for a class of androidx.core that buildNotification calls; androidx.core is not served
 * here. Only the called members.
 */
package androidx.core.app;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationCompat {

    private NotificationCompat() {
    }

    /** A notification action: the icon, title and intent of one button. */
    public static class Action {
        public CharSequence title;
        public PendingIntent actionIntent;
        private final Bundle extras = new Bundle();
        private final IconCompat icon;

        /** Icon 0 means no icon. */
        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon == 0 ? null : new IconCompat(icon);
            this.title = title;
            this.actionIntent = intent;
        }

        public Bundle getExtras() {
            return extras;
        }

        public IconCompat getIconCompat() {
            return icon;
        }

        /**
         * Fixed at true, which matches the real Action made by this constructor; there a Builder
         * can also set the value.
         */
        public boolean getAllowGeneratedReplies() {
            return true;
        }

        public boolean getShowsUserInterface() {
            return true;
        }
    }
}
