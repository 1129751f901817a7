package com.elvodex.android.notifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.services.LockService;

import java.util.List;

import timber.log.Timber;

/**
 * A notification of the status bar (or a bare {@link Notification}) together with the texts taken
 * from its extras by {@link #load(Context)}.
 */
public class OpenNotification {

    @Nullable
    private final StatusBarNotification mStatusBarNotification;
    @NonNull
    private final Notification mNotification;

    @Nullable
    private NotificationList mGroupNotifications;
    private boolean mRead;
    private boolean mMine;

    @Nullable
    public CharSequence titleText;
    @Nullable
    public CharSequence titleBigText;
    @Nullable
    public CharSequence messageText;
    @Nullable
    public CharSequence messageBigText;
    @Nullable
    public CharSequence[] messageTextLines;
    @Nullable
    public CharSequence infoText;
    @Nullable
    public CharSequence subText;

    @NonNull
    public static OpenNotification newInstance(@NonNull StatusBarNotification sbn) {
        return new OpenNotification(sbn, sbn.getNotification());
    }

    private OpenNotification(@NonNull StatusBarNotification sbn, @NonNull Notification n) {
        mStatusBarNotification = sbn;
        mNotification = n;
        // A summary collects the children of its group.
        if (isGroupSummary()) {
            mGroupNotifications = new NotificationList();
        }
    }

    @NonNull
    public Notification getNotification() {
        return mNotification;
    }

    @NonNull
    public StatusBarNotification getStatusBarNotification() {
        return mStatusBarNotification;
    }

    public String getPackageName() {
        return mStatusBarNotification.getPackageName();
    }

    public int getId() {
        return mStatusBarNotification.getId();
    }

    @Nullable
    public String getTag() {
        return mStatusBarNotification.getTag();
    }

    /**
     * Time of the notification: its own "when", or the time it was posted.
     */
    public long getTime() {
        if (mNotification.when > 0) {
            return mNotification.when;
        }
        return mStatusBarNotification.getPostTime();
    }

    public int getNumber() {
        return mNotification.number;
    }

    @Nullable
    public String getGroupKey() {
        return NotificationCompat.getGroup(mNotification);
    }

    /**
     * The children of this group summary; null for other notifications.
     */
    @Nullable
    public List<OpenNotification> getGroupNotifications() {
        return mGroupNotifications;
    }

    public boolean isGroupSummary() {
        return getGroupKey() != null && NotificationCompat.isGroupSummary(mNotification);
    }

    public boolean isGroupChild() {
        return getGroupKey() != null && !NotificationCompat.isGroupSummary(mNotification);
    }

    /**
     * Ongoing and no-clear notifications are not clearable.
     */
    public boolean isClearable() {
        return mStatusBarNotification.isClearable();
    }

    /**
     * True if the user may swipe it away.
     */
    public boolean isDismissible() {
        return isClearable();
    }

    /**
     * True if posted by this app; known after {@link #load(Context)}.
     */
    public boolean isMine() {
        return mMine;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public int getPriority() {
        //noinspection deprecation
        return mNotification.priority;
    }

    /**
     * Lock screen visibility (API 21+); earlier notifications count as public.
     */
    @SuppressLint("NewApi")
    public int getVisibility() {
        return Device.hasLollipopApi() ? mNotification.visibility : Notification.VISIBILITY_PUBLIC;
    }

    /**
     * True for a media playback notification, which carries its media session.
     */
    public boolean isMedia() {
        final Bundle extras = NotificationCompat.getExtras(mNotification);
        return extras != null && extras.containsKey(NotificationCompat.EXTRA_MEDIA_SESSION);
    }

    /**
     * Reads the texts of the notification from its extras.
     */
    public void load(@NonNull Context context) {
        mMine = context.getPackageName().equals(getPackageName());

        final Bundle extras = NotificationCompat.getExtras(mNotification);
        if (extras != null) {
            titleText = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
            titleBigText = extras.getCharSequence(NotificationCompat.EXTRA_TITLE_BIG);
            messageText = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            messageBigText = extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
            infoText = extras.getCharSequence(NotificationCompat.EXTRA_INFO_TEXT);
            subText = extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT);
            final CharSequence[] lines = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
            messageTextLines = lines != null && lines.length > 0 ? lines : null;
        }
        // Notifications without extras have a ticker at least.
        if (TextUtils.isEmpty(titleText) && TextUtils.isEmpty(messageText)
                && !TextUtils.isEmpty(mNotification.tickerText)) {
            messageText = mNotification.tickerText;
        }
    }

    /**
     * True if there is some text to show.
     */
    public boolean hasText() {
        return !TextUtils.isEmpty(titleText) || !TextUtils.isEmpty(titleBigText)
                || !TextUtils.isEmpty(messageText) || !TextUtils.isEmpty(messageBigText)
                || messageTextLines != null;
    }

    /**
     * Forgets the group children of a summary that left the lists.
     */
    public void recycle() {
        if (mGroupNotifications != null) {
            mGroupNotifications.clear();
        }
    }

    /**
     * Asks the notification listener to cancel this notification. When the listener is not bound
     * it is only taken out of the presenter.
     */
    public void dismiss() {
        final LockService service = LockService.sService;
        final boolean canceled = service != null && service.cancelNotification(mStatusBarNotification);
        if (!canceled) {
            NotificationPresenter.getInstance().removeNotificationFromMain(this, 0);
        }
    }

    /**
     * Small icon of the notification, loaded from the package that posted it.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    public Drawable getSmallIcon(@NonNull Context context) {
        try {
            if (Device.hasMarshmallowApi()) {
                final Icon icon = mNotification.getSmallIcon();
                if (icon != null) {
                    return icon.loadDrawable(context);
                }
            }
            //noinspection deprecation
            final int res = mNotification.icon;
            final String pkg = getPackageName();
            if (res != 0) {
                final Context pkgContext = pkg == null || pkg.equals(context.getPackageName())
                        ? context : context.createPackageContext(pkg, 0);
                return ContextCompat.getDrawable(pkgContext, res);
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to load the small icon of %s", this);
        }
        return null;
    }

    /**
     * Large icon of the notification, or null.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    public Drawable getLargeIcon(@NonNull Context context) {
        try {
            if (Device.hasMarshmallowApi()) {
                final Icon icon = mNotification.getLargeIcon();
                if (icon != null) {
                    return icon.loadDrawable(context);
                }
            }
            //noinspection deprecation
            Bitmap bitmap = mNotification.largeIcon;
            if (bitmap == null) {
                final Bundle extras = NotificationCompat.getExtras(mNotification);
                final Parcelable p = extras != null ? extras.getParcelable(NotificationCompat.EXTRA_LARGE_ICON) : null;
                if (p instanceof Bitmap) {
                    bitmap = (Bitmap) p;
                }
            }
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to load the large icon of %s", this);
        }
        return null;
    }

    @Override
    public String toString() {
        return "OpenNotification[pkg=" + getPackageName() + " id=" + getId() + " tag=" + getTag()
                + " title=" + titleText + "]";
    }
}
