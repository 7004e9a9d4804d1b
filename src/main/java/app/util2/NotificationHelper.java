/*
 * Makes notification builders for book downloads and hands out the NotificationManager looked up
 * once at construction; callers build with createBuilder, then post through
 * getNotificationManager.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import org.cambridge.he.spiral.R;

/** Builds the download service's notifications on the app's "channelId" channel. */
public class NotificationHelper {

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        // Looked up once and kept in a final field, so every getNotificationManager call returns
        // this same manager.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A builder for one book's download notification: the book name as title, its cover as large icon. */
    @SuppressWarnings("deprecation")
    public Notification.Builder createBuilder(String bookId, Bitmap icon, String bookName) {
        Notification.Builder builder;
        // Notification channels exist from API 26; older releases fall back to the context-only
        // constructor, which the deprecation suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "channelId");
        } else {
            builder = new Notification.Builder(context);
        }
        // setOnlyAlertOnce keeps re-posts of the same notification from alerting again after the
        // first, and setAutoCancel removes it when the user taps it.
        builder.setContentTitle(bookName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        // A null cover leaves the large icon unset instead of passing null on.
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        return builder;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
