// Stand-in for androidx.core.app.NotificationCompat (AndroidX Core, Google Maven only): the
// Builder NotificationHelper uses, under the minified method names it calls, each mapped onto the
// platform android.app.Notification.Builder:
// t = setPriority, v = setSmallIcon, l = custom content view, i = setContentIntent,
// j = setContentText, b = build.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** setPriority (2 = Notification.PRIORITY_MAX). */
        public Builder t(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setSmallIcon. */
        public Builder v(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Custom content view. */
        public Builder l(RemoteViews contentView) {
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setCustomContentView(contentView);
            } else {
                builder.setContent(contentView);
            }
            return this;
        }

        /** setContentIntent. */
        public Builder i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setContentText. */
        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** build. */
        public Notification b() {
            return builder.build();
        }
    }
}
