/*
 * Keeps every posted notification in a global list and the ones the user should see in a local
 * list, and reports each change to Observable observers as an Integer event code. postNotification
 * and removeNotification update both lists under the shared monitor. Group summaries absorb their
 * children into a nested list, and mGroupsWithSummaries records which group keys currently have a
 * summary. The NotificationList callbacks below turn list changes into events. The *FromMain, init
 * and clearFromMain methods run their work on the main looper.
 */
package com.elvodex.android.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvodex.android.base.utils.Device;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.listeners.OnLowMemoryListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

public class NotificationsPresenter extends Observable implements NotificationList.OnNotificationListChangedListener,
        OnLowMemoryListener {
    public static final int FLAG_SILENCE = 1;
    public static final int EVENT_BATH = 0;
    public static final int EVENT_POSTED = 1;
    public static final int EVENT_CHANGED = 2;
    public static final int EVENT_REMOVED = 4;
    public static final int EVENT_CHANGED_SPAM = 3;
    public static final int FLAG_IMMEDIATELY = 2;
    private static final int RESULT_SPAM = -1;
    private static final int RESULT_SUCCESS = 1;
    private static final String TAG = "NotificationPresenter";

    private static NotificationsPresenter sNotificationsPresenter;
	/**
	 * Lock that guards both lists and the group-key set; every public mutator and reader takes it.
	 */
	final Object monitor = new Object();

	private final NotificationList mGList = new NotificationList(this),  // global
			mLList = new NotificationList(this);  // local (shows to user)
	/**
	 * Group keys whose summary was posted; a child is only attached to a group whose key is here.
	 */
	private final Set<String> mGroupsWithSummaries = new HashSet<String>();
    private volatile OnNotificationPostedListener mMainListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private NotificationsPresenter() {
        // Before the JellyBean MR2 API level, both lists are capped at 5 entries.
        if (!Device.hasJellyBeanMR2Api()) {
            mGList.setMaximumSize(5);
            mLList.setMaximumSize(5);
        }
	}

    public void setOnNotificationPostedListener(@Nullable OnNotificationPostedListener listener) {
        mMainListener = listener;
    }

    /**
     * Lazily created singleton; the static synchronized method keeps two threads from each
     * creating an instance.
     */
    @NonNull
	public synchronized static NotificationsPresenter getInstance() {
		if (sNotificationsPresenter == null) {
            sNotificationsPresenter = new NotificationsPresenter();
        }
		return sNotificationsPresenter;
	}

    @Override
    public void onLowMemory() {
		mGList.onLowMemory();
    }

    public interface OnNotificationPostedListener {
		void onNotificationPosted(@NonNull Context context, @NonNull OpenNotification n, int flags);
	}

    public void postNotificationFromMain(@NonNull final Context context, @NonNull final OpenNotification n, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                postNotification(context, n, flags);
            }
        });
    }

    void postNotification(@NonNull final Context context, @NonNull final OpenNotification n, final int flags) {
        synchronized (monitor) {
            boolean attached = false;  // attached to group
            boolean localValid = false;

            {
                // A re-post of a notification already held first undoes the old copy's group
                // bookkeeping, so a child is not left nested twice.
                int index = mGList.indexOfNotification(n);
                if (index != -1) {
                    final OpenNotification prev = mGList.get(index);
                    handleNotificationRemoval(prev);
                    // A re-posted summary keeps the children nested in its previous copy.
                    if (prev.isGroupSummary() && n.isGroupSummary() && prev != n) {
                        n.getGroupNotifications().addAll(prev.getGroupNotifications());
                    }
                }
            }

            // isValidForGlobal always returns true, so only grouping and the pre-MR2 rule below
            // can keep a notification out of the global list.
            boolean globalValid = isValidForGlobal(n);
            if (globalValid) {
                n.load(context);

                // post notification to group
                if (n.isGroupSummary()) {
                    final String groupKey = n.getGroupKey();
                    assert groupKey != null;
                    // register group
                    mGroupsWithSummaries.add(groupKey);
                    // remove all children from global and local lists
                    final int self = mGList.indexOfNotification(n);
                    // Walking backwards keeps the not-yet-visited lower indices valid while
                    // matching children are removed.
                    for (int i = mGList.size() - 1; i >= 0; --i) {
                        final OpenNotification n2 = mGList.get(i);
                        if (i != self && groupKey.equals(n2.getGroupKey())) {
                            assert n.getGroupNotifications() != null;
                            n.getGroupNotifications().add(n2);  // add to group
                            mGList.removeNotification(n2);  // remove from list
                            mLList.removeNotification(n2);
                        }
                    }
                } else if (n.isGroupChild() && mGroupsWithSummaries.contains(n.getGroupKey())) {
                    final String groupKey = n.getGroupKey();
                    assert groupKey != null;
                    // The first global entry with the same key is taken as the group's holder, and
                    // the child is pushed into its nested list.
                    for (final OpenNotification n2 : mGList) {
                        if (groupKey.equals(n2.getGroupKey())) {
                            attached = true;
                            assert n2.getGroupNotifications() != null;
                            ((NotificationList) n2.getGroupNotifications()).pushNotification(n);
                            notifyListeners(n2, EVENT_CHANGED);
                            break;
                        }
                    }
                    // No holder was found, so the stale key is dropped and later children of that
                    // group stay standalone.
                    if (!attached) {
                        mGroupsWithSummaries.remove(groupKey);
                    }
                }

                // An attached child lives only inside its summary, so it is removed from the
                // global list and never shown on its own.
                if (attached) {
                    globalValid = false;
                } else {
                    // check notification should be shown
                    localValid = isValidForLocal(n);
                    if (!Device.hasJellyBeanMR2Api()) {
                        // Before the MR2 API level, the global list mirrors the local one.
                        globalValid = localValid;
                    }
                }
            }

            // update lists
            mGList.pushOrRemoveNotification(n, globalValid);
            final int result = mLList.pushOrRemoveNotification(n, localValid);

            // The main listener is told only when the notification is shown locally, the local
            // push returned RESULT_SUCCESS and a listener is set.
            if (localValid && result == RESULT_SUCCESS && mMainListener != null) {
                mMainListener.onNotificationPosted(context, n, flags);
            }
        }
    }

    public void removeNotificationFromMain(@NonNull final OpenNotification n, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeNotification(n, flags);
            }
        });
    }

    /**
     * Removes the notification from its summary's group if it is nested there; if it is in the
     * global list, it is recycled and removed from both lists.
     */
    public void removeNotification(@NonNull final OpenNotification n, final int flags) {
        synchronized (monitor) {
            handleNotificationRemoval(n);

            final NotificationList list = mGList;

            final int i = list.indexOfNotification(n);
            if (i != -1) {
                n.recycle();
                list.remove(i);
                mLList.removeNotification(n);
            }
        }
    }

    private void handleNotificationRemoval(@NonNull final OpenNotification n) {
        // Removing a summary only unregisters its key; the children already nested in it stay
        // there.
        if (n.isGroupSummary()) {
            final String groupKey = n.getGroupKey();
            assert groupKey != null;
            mGroupsWithSummaries.remove(groupKey);
        } else if (n.isGroupChild() && mGroupsWithSummaries.contains(n.getGroupKey())) {
            final String groupKey = n.getGroupKey();
            assert groupKey != null;
            for (final OpenNotification n2 : mGList) {
                if (groupKey.equals(n2.getGroupKey())) {
                    assert n2.getGroupNotifications() != null;
                    final NotificationList list = (NotificationList) n2.getGroupNotifications();

                    final int i = list.indexOfNotification(n);
                    if (i != -1) {
                        n.recycle();
                        list.remove(i);
                    }

                    return;
                }
            }

            // group was not found
            mGroupsWithSummaries.remove(groupKey);
        }
    }

    @NonNull
	public ArrayList<OpenNotification> getList() {
        synchronized (monitor) {
            return mLList;
        }
	}

	public int size() {
        synchronized (monitor) {
            return mLList.size();
        }
	}

    public boolean isEmpty() {
        synchronized (monitor) {
            return mLList.isEmpty();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
	// listener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int onNotificationAdded(@NonNull final OpenNotification n) {
        notifyListeners(n, EVENT_POSTED);
		return RESULT_SUCCESS;
	}

	@Override
	public int onNotificationChanged(@NonNull final OpenNotification n, @NonNull final OpenNotification old) {
        // A re-post counts as a real change if the count, any of the four texts, or isMine
        // differs. For example, an identical re-post of the same title, message, info and number
        // keeps its read state and yields EVENT_CHANGED_SPAM with RESULT_SPAM.
        if (n.getNumber() != old.getNumber()
                || !TextUtils.equals(n.titleText, old.titleText)
                || !TextUtils.equals(n.titleBigText, old.titleBigText)
                || !TextUtils.equals(n.messageText, old.messageText)
                || !TextUtils.equals(n.infoText, old.infoText)
				|| n.isMine()
                ) {
            notifyListeners(n, EVENT_CHANGED);
            return RESULT_SUCCESS;
        } else {
            n.setRead(old.isRead());
            notifyListeners(n, EVENT_CHANGED_SPAM);
            return RESULT_SPAM;
        }
	}

	@Override
	public int onNotificationRemoved(@NonNull final OpenNotification n) {
        notifyListeners(n, EVENT_REMOVED);
		return RESULT_SUCCESS;
	}

    private boolean isValidForLocal(@NonNull OpenNotification notification) {
        // A notification is shown only if notifications are enabled, has some text or lines, and
        // passes two gates unless low-priority display is on: it must be clearable and above
        // PRIORITY_MIN. For example, a PRIORITY_MIN notification with low-priority display off is
        // rejected.
        return SettingsUtils.isShowNotifications() &&

				// ongoing
                (notification.isClearable() || SettingsUtils.isShowLowPriority()) &&

				// low priority
                (notification.getNotification().priority > Notification.PRIORITY_MIN || SettingsUtils.isShowLowPriority()) &&

				// empty
                (!TextUtils.isEmpty(notification.titleText) || !TextUtils.isEmpty(notification.titleBigText)
                        || !TextUtils.isEmpty(notification.messageText) || !TextUtils.isEmpty(notification.messageBigText)
                        || notification.messageTextLines != null);
    }

    @SuppressLint("NewApi")
    private boolean isValidForGlobal(@NonNull OpenNotification notification) {
		return true;
    }

    void init(@NonNull final Context context, @NonNull final StatusBarNotification[] activeNotifications) {
        // On the main thread, the state is rebuilt from the active status bar notifications. Each
        // one is posted with FLAG_SILENCE, and observers get a single EVENT_BATH at the end
        // instead of per-item updates.
        mHandler.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                clear(false);

                for (final StatusBarNotification sbn : activeNotifications) {
                    final OpenNotification n = OpenNotification.newInstance(sbn);
                    postNotification(context, n, FLAG_SILENCE);
                }

                notifyListeners(null, EVENT_BATH);
            }
        });
    }

    void clearFromMain(final boolean notifyListeners) {
        mHandler.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                clear(notifyListeners);
            }
        });
    }

    /**
     * Clears group keys, the global list and the local list.
     */
    public void clear(boolean notifyListeners) {
        synchronized (monitor) {
            mGroupsWithSummaries.clear();
            mGList.clear();
            mLList.clear();

            if (notifyListeners) {
                notifyListeners(null, EVENT_BATH);
            }
        }
    }

    /**
     * The notification argument is not passed on; observers receive only the event Integer.
     * setChanged is required, because Observable.notifyObservers does nothing unless the changed
     * flag is set.
     */
    private void notifyListeners(@Nullable OpenNotification n, int event) {
        setChanged();
        notifyObservers(event);
    }
}
