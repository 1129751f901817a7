package com.elvodex.android.notifications;

import android.annotation.SuppressLint;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lantaro.core.base.utils.Device;

import java.util.ArrayList;

public class NotificationUtils {

    /**
     * True if both are the same notification of the status bar: the same package, id, tag and
     * user; null is identical to nothing.
     */
    @SuppressLint("NewApi")
    public static boolean hasIdenticalIds(@Nullable OpenNotification a, @Nullable OpenNotification b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        final StatusBarNotification sa = a.getStatusBarNotification();
        final StatusBarNotification sb = b.getStatusBarNotification();
        return sa.getId() == sb.getId()
                && TextUtils.equals(sa.getPackageName(), sb.getPackageName())
                && TextUtils.equals(sa.getTag(), sb.getTag())
                && (!Device.hasJellyBeanMR2Api() || sa.getUserId() == sb.getUserId());
    }

    /**
     * Dismisses every notification shown that the user may clear.
     */
    public static void dismissAllNotifications() {
        // A copy, since dismissing changes the list.
        final ArrayList<OpenNotification> list =
                new ArrayList<>(NotificationPresenter.getInstance().getList());
        for (OpenNotification n : list) {
            if (n.isDismissible()) {
                n.dismiss();
            }
        }
    }
}
