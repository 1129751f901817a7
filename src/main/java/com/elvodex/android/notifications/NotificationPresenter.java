package com.elvodex.android.notifications;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Holds the notifications of the status bar as the lock screen sees them: every notification
 * (except group children nested in their summary) in the global list, and the ones to show, as
 * the notifies_* settings allow, in the local list. All changes run on the main thread; the
 * listeners hear each change of the local list.
 */
public class NotificationPresenter implements NotificationList.Callback {

    /**
     * Flag of a post that replays an already active notification.
     */
    public static final int FLAG_SILENCE = 1;

    /**
     * The whole list changed; sent without a notification.
     */
    public static final int EVENT_BATH = 0;
    public static final int EVENT_POSTED = 1;
    public static final int EVENT_CHANGED = 2;
    /**
     * Re-posted with the same content.
     */
    public static final int EVENT_CHANGED_SPAM = 3;
    public static final int EVENT_REMOVED = 4;

    private static NotificationPresenter sInstance;

    public interface OnNotificationListChangedListener {
        /**
         * @param n                     the notification concerned, null for {@link #EVENT_BATH}
         * @param event                 one of the EVENT_* codes
         * @param isLastEventInSequence false while more events of the same change follow
         */
        void onNotificationListChanged(@NonNull NotificationPresenter np, @Nullable OpenNotification n,
                                       int event, boolean isLastEventInSequence);
    }

    @NonNull
    private final NotificationList mGList = new NotificationList();
    @NonNull
    private final NotificationList mLList = new NotificationList(this);
    /**
     * Group keys whose summary is in the global list; children of these groups live in the
     * summary's group list.
     */
    @NonNull
    private final Set<String> mGroupsWithSummaries = new HashSet<>();
    @NonNull
    private final List<OnNotificationListChangedListener> mListeners = new ArrayList<>();
    /**
     * Events of the change being made, sent together once it is done.
     */
    @NonNull
    private final List<Event> mPendingEvents = new ArrayList<>();
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * While true the list callbacks record nothing (bulk changes send one EVENT_BATH).
     */
    private boolean mBulk;

    @NonNull
    private final CfgBase.OnConfigChangedListener mCfgListener =
            new CfgBase.UiThreadedConfigChangedListener(Looper.getMainLooper()) {
                @Override
                public boolean onKeyCheck(@NonNull String key) {
                    switch (key) {
                        case Cfg.KEY_NOTIFIES_ENABLED:
                        case Cfg.KEY_NOTIFIES_SHOW_PRIVATE:
                        case Cfg.KEY_NOTIFIES_SHOW_LOW_PRIORITY:
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction t,
                                                      @NonNull CfgBase.Option option) {
                    Timber.d("Notification option %s changed, filtering again", option.key);
                    refilter();
                }
            };

    @NonNull
    public synchronized static NotificationPresenter getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationPresenter();
        }
        return sInstance;
    }

    private NotificationPresenter() {
        Cfg.getInstance().registerListener(mCfgListener);
    }

    // Listeners -----------------------------------------------------------------------------------

    public void registerListener(@NonNull OnNotificationListChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(@NonNull OnNotificationListChangedListener listener) {
        mListeners.remove(listener);
    }

    public void unregisterAllListeners() {
        mListeners.clear();
    }

    // Model ---------------------------------------------------------------------------------------

    /**
     * The notifications to show, oldest first. Read it on the main thread.
     */
    @NonNull
    public NotificationList getList() {
        return mLList;
    }

    /**
     * Replaces everything with the given active notifications (null means none) and sends one
     * {@link #EVENT_BATH}.
     */
    public void init(@NonNull final Context context, @Nullable final StatusBarNotification[] active) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBulk = true;
                try {
                    mGroupsWithSummaries.clear();
                    mGList.clear();
                    mLList.clear();
                    if (active != null) {
                        for (StatusBarNotification sbn : active) {
                            if (sbn != null) {
                                postNotification(appContext, OpenNotification.newInstance(sbn), FLAG_SILENCE);
                            }
                        }
                    }
                } finally {
                    mBulk = false;
                }
                mPendingEvents.clear();
                mPendingEvents.add(new Event(null, EVENT_BATH));
                flushEvents();
            }
        });
    }

    public void postNotificationFromMain(@NonNull final Context context,
                                         @NonNull final OpenNotification n, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                postNotification(context, n, flags);
                flushEvents();
            }
        });
    }

    public void removeNotificationFromMain(@NonNull final OpenNotification n, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeNotification(n, flags);
                flushEvents();
            }
        });
    }

    private void postNotification(@NonNull Context context, @NonNull OpenNotification n, int flags) {
        Timber.d("postNotification %s flags=%d", n, flags);
        // The previous copy leaves its group first, so a re-posted child does not stay there.
        final int index = mGList.indexOfNotification(n);
        if (index != -1) {
            final OpenNotification prev = mGList.get(index);
            handleNotificationRemoval(prev);
            // A re-posted summary keeps the children nested in its previous copy.
            if (prev.isGroupSummary() && n.isGroupSummary() && prev != n) {
                //noinspection ConstantConditions
                n.getGroupNotifications().addAll(prev.getGroupNotifications());
            }
        }

        n.load(context);

        boolean attached = false;
        final String groupKey = n.getGroupKey();
        if (n.isGroupSummary()) {
            mGroupsWithSummaries.add(groupKey);
            // The children already listed move into the summary.
            for (int i = mGList.size() - 1; i >= 0; --i) {
                final OpenNotification child = mGList.get(i);
                if (child.isGroupChild() && groupKey.equals(child.getGroupKey())) {
                    //noinspection ConstantConditions
                    n.getGroupNotifications().add(0, child);
                    mGList.removeNotification(child);
                    mLList.removeNotification(child);
                }
            }
        } else if (n.isGroupChild() && mGroupsWithSummaries.contains(groupKey)) {
            final OpenNotification summary = findSummary(groupKey);
            if (summary != null) {
                attached = true;
                //noinspection ConstantConditions
                ((NotificationList) summary.getGroupNotifications()).pushNotification(n);
                if (mLList.indexOfNotification(summary) != -1) {
                    addEvent(summary, EVENT_CHANGED);
                }
            } else {
                // The summary is gone, so the child stands on its own.
                mGroupsWithSummaries.remove(groupKey);
            }
        }

        final boolean globalValid = !attached;
        final boolean localValid = globalValid && isValidForLocal(n);
        mGList.pushOrRemoveNotification(n, globalValid);
        mLList.pushOrRemoveNotification(n, localValid);
    }

    private void removeNotification(@NonNull OpenNotification n, int flags) {
        Timber.d("removeNotification %s flags=%d", n, flags);
        handleNotificationRemoval(n);

        final int index = mGList.indexOfNotification(n);
        if (index != -1) {
            final OpenNotification old = mGList.remove(index);
            mLList.removeNotification(n);
            old.recycle();
        }
    }

    /**
     * Takes a notification out of the group state: a summary unregisters its group, a nested child
     * leaves its summary.
     */
    private void handleNotificationRemoval(@NonNull OpenNotification n) {
        final String groupKey = n.getGroupKey();
        if (n.isGroupSummary()) {
            mGroupsWithSummaries.remove(groupKey);
        } else if (n.isGroupChild() && mGroupsWithSummaries.contains(groupKey)) {
            final OpenNotification summary = findSummary(groupKey);
            if (summary != null) {
                //noinspection ConstantConditions
                final NotificationList children = (NotificationList) summary.getGroupNotifications();
                if (children.indexOfNotification(n) != -1) {
                    children.removeNotification(n);
                    if (mLList.indexOfNotification(summary) != -1) {
                        addEvent(summary, EVENT_CHANGED);
                    }
                }
            } else {
                mGroupsWithSummaries.remove(groupKey);
            }
        }
    }

    @Nullable
    private OpenNotification findSummary(@NonNull String groupKey) {
        for (OpenNotification n : mGList) {
            if (n.isGroupSummary() && groupKey.equals(n.getGroupKey())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Builds the local list again from the global one, after the settings changed.
     */
    private void refilter() {
        mBulk = true;
        try {
            mLList.clear();
            for (OpenNotification n : mGList) {
                if (isValidForLocal(n)) {
                    mLList.pushNotification(n);
                }
            }
        } finally {
            mBulk = false;
        }
        mPendingEvents.clear();
        mPendingEvents.add(new Event(null, EVENT_BATH));
        flushEvents();
    }

    /**
     * The lock screen shows a notification when notifications are on, it has some text, and the
     * settings allow it: min and low priority ones (and ongoing ones, which cannot be cleared)
     * need notifies_low_priority, private and secret ones need notifies_private.
     */
    private boolean isValidForLocal(@NonNull OpenNotification n) {
        final Cfg cfg = Cfg.getInstance();
        if (!cfg.isNotifiesEnabled()) {
            return false;
        }
        final boolean showLowPriority = cfg.getBoolean(Cfg.KEY_NOTIFIES_SHOW_LOW_PRIORITY);
        final boolean showPrivate = cfg.getBoolean(Cfg.KEY_NOTIFIES_SHOW_PRIVATE);

        final int priority = n.getPriority();
        if (priority < cfg.getNotifyMinPriority() || priority > cfg.getNotifyMaxPriority()) {
            return false;
        }
        if (!showLowPriority && (priority <= cfg.getNotifyLowPriority() || !n.isClearable())) {
            return false;
        }
        if (!showPrivate && isPrivate(n)) {
            return false;
        }
        return n.hasText();
    }

    private static boolean isPrivate(@NonNull OpenNotification n) {
        final int visibility = n.getVisibility();
        return visibility == android.app.Notification.VISIBILITY_PRIVATE
                || visibility == android.app.Notification.VISIBILITY_SECRET;
    }

    // NotificationList.Callback of the local list ------------------------------------------------

    @Override
    public void onNotificationAdded(@NonNull OpenNotification n) {
        addEvent(n, EVENT_POSTED);
    }

    @Override
    public void onNotificationChanged(@NonNull OpenNotification n, @NonNull OpenNotification old) {
        // A change of the count or of a visible text is an update, and so is every notification of
        // this app; anything else is a resend.
        if (n.getNumber() != old.getNumber()
                || !TextUtils.equals(n.titleText, old.titleText)
                || !TextUtils.equals(n.titleBigText, old.titleBigText)
                || !TextUtils.equals(n.messageText, old.messageText)
                || !TextUtils.equals(n.messageBigText, old.messageBigText)
                || !TextUtils.equals(n.infoText, old.infoText)
                || n.isMine()) {
            addEvent(n, EVENT_CHANGED);
        } else {
            // A resend with the same content keeps its read state.
            n.setRead(old.isRead());
            addEvent(n, EVENT_CHANGED_SPAM);
        }
    }

    @Override
    public void onNotificationRemoved(@NonNull OpenNotification n) {
        addEvent(n, EVENT_REMOVED);
    }

    // Events --------------------------------------------------------------------------------------

    private void addEvent(@Nullable OpenNotification n, int event) {
        if (!mBulk) {
            mPendingEvents.add(new Event(n, event));
        }
    }

    private void flushEvents() {
        if (mPendingEvents.isEmpty()) {
            return;
        }
        final List<Event> events = new ArrayList<>(mPendingEvents);
        mPendingEvents.clear();
        final int size = events.size();
        for (int i = 0; i < size; i++) {
            final Event e = events.get(i);
            final boolean last = i == size - 1;
            // A copy, so a listener may unregister itself.
            for (OnNotificationListChangedListener l : new ArrayList<>(mListeners)) {
                l.onNotificationListChanged(this, e.notification, e.event, last);
            }
        }
    }

    private static final class Event {
        @Nullable
        final OpenNotification notification;
        final int event;

        Event(@Nullable OpenNotification notification, int event) {
            this.notification = notification;
            this.event = event;
        }
    }
}
