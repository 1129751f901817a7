package com.elvodex.android.notifications;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * List of notifications in which a notification is found by its ids (package, id, tag), so a
 * re-posted notification replaces its previous copy. The callback hears additions, replacements
 * and removals.
 */
public class NotificationList extends ArrayList<OpenNotification> {

    @Nullable
    private final Callback mCallback;

    public NotificationList() {
        this(null);
    }

    public NotificationList(@Nullable Callback callback) {
        mCallback = callback;
    }

    /**
     * Adds (or replaces) the notification when push is true, removes it otherwise.
     */
    public void pushOrRemoveNotification(@NonNull OpenNotification n, boolean push) {
        if (push) {
            pushNotification(n);
        } else {
            removeNotification(n);
        }
    }

    /**
     * Adds the notification at the end, or replaces its previous copy in place.
     */
    public void pushNotification(@NonNull OpenNotification n) {
        final int index = indexOfNotification(n);
        if (index == -1) {
            add(n);
            if (mCallback != null) {
                mCallback.onNotificationAdded(n);
            }
        } else {
            final OpenNotification old = set(index, n);
            if (mCallback != null) {
                mCallback.onNotificationChanged(n, old);
            }
        }
    }

    /**
     * Removes the copy of the notification this list holds, if any.
     */
    public void removeNotification(@NonNull OpenNotification n) {
        final int index = indexOfNotification(n);
        if (index != -1) {
            final OpenNotification old = remove(index);
            if (mCallback != null) {
                mCallback.onNotificationRemoved(old);
            }
        }
    }

    /**
     * @return the index of the notification with the same ids, or -1
     */
    public int indexOfNotification(@Nullable OpenNotification n) {
        final int size = size();
        for (int i = 0; i < size; i++) {
            if (NotificationUtils.hasIdenticalIds(get(i), n)) {
                return i;
            }
        }
        return -1;
    }

    public interface Callback {
        void onNotificationAdded(@NonNull OpenNotification n);

        void onNotificationChanged(@NonNull OpenNotification n, @NonNull OpenNotification old);

        void onNotificationRemoved(@NonNull OpenNotification n);
    }
}
