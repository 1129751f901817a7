/*
 * Builds and posts system notifications for a Context held only through a WeakReference, so both
 * methods do nothing once that Context is collected. The notification id picks the layout. The GCM
 * and auto-update ids get a fixed title at minimum priority and show the message only when it is
 * non-empty. The app-running id shows a localized text. Any other id uses the message as both
 * title and text, at high priority with auto-cancel. sendNotification posts under the same id, so
 * a later call replaces a shown notification with that id.
 */
package com.lantaro.core.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lantaro.core.R;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class NotificationsSender {
    /**
     * These fixed ids choose layouts in buildNotification and are also the ids passed to
     * NotificationManager.notify.
     */
    public static final int NOTIFICATION_GCM_ID = 230;
    public static final int NOTIFICATION_AUTOUPDATE_ID = 231;
    public static final int NOTIFICATION_APP_RUNNING_ID = 232;
    /**
     * The weak reference does not keep the Context from being collected. Each method re-reads it
     * and stops when it is gone.
     */
    private WeakReference<Context> mContext;

    public NotificationsSender(@NonNull Context context) {
        mContext = new WeakReference<>(context);
    }

    @Nullable
    public Notification buildNotification(int id, @Nullable String msg, @DrawableRes int icon, @Nullable PendingIntent contentIntent) {
        Context context = mContext.get();
        if (context == null) {
            return null;
        }

        NotificationCompat.Builder builder;

        switch (id) {
            case NOTIFICATION_GCM_ID:
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle("GCM")
                        .setPriority(Notification.PRIORITY_MIN)
                ;
                // A null or empty msg leaves only the title.
                if (!TextUtils.isEmpty(msg)) {
                    builder.setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    ;
                }
                break;
            case NOTIFICATION_AUTOUPDATE_ID:
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle("AutoUpdate")
                        .setPriority(Notification.PRIORITY_MIN)
                ;
                if (!TextUtils.isEmpty(msg)) {
                    builder.setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    ;
                }
                break;
            case NOTIFICATION_APP_RUNNING_ID:
                // msg is ignored for this id. The string resource is both the collapsed and the
                // expanded text, and setAutoCancel(false) keeps the notification after a tap.
                String detailsText = context.getString(R.string.core_app_is_running_push_notification);
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle("Corgi")
                        .setContentText(context.getString(R.string.core_app_is_running_push_notification))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(detailsText))
                        .setPriority(Notification.PRIORITY_MIN)
                        .setAutoCancel(false);
                break;
            default:
                // msg is used without checks here, so a null msg gives a notification with no
                // title or text.
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle(msg)
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)
                ;
        }
        // With a null contentIntent, tapping the notification opens nothing.
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    public void sendNotification(int id, @Nullable String msg, @DrawableRes int icon, @Nullable PendingIntent intent) {
        Timber.d("sendNotification %d - %s", id, msg);
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        // buildNotification returns null only when the weak reference has been cleared. The assert
        // is checked only when Java assertions are enabled.
        Notification n = buildNotification(id, msg, icon, intent);
        assert n != null;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }

}
