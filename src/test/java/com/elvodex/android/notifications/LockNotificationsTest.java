package com.elvodex.android.notifications;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.views.notifications.NotificationHeap;
import com.elvodex.android.views.notifications.NotificationStackView;
import com.elvodex.android.views.notifications.NotificationView;
import com.lantaro.core.cfg.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LockNotificationsTest {

    private final LockHost host = new LockHost();

    private StatusBarNotification post(int id, String title, int visibility, int priority) {
        Notification n = new Notification.Builder(host.app, "chats")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText("text")
                .setVisibility(visibility)
                .setPriority(priority)
                .build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat",
                id, null, 10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
        host.media.get().onNotificationPosted(sbn);
        LockHost.idle();
        return sbn;
    }

    private NotificationStackView showLock() {
        host.send("corgi_service:show");
        return (NotificationStackView) host.overlay().findViewById(R.id.stack);
    }

    /** Titles of the cards in the stack, and how many notifications sit in its heap. */
    private static String shown(NotificationStackView stack) {
        Set<String> cards = new TreeSet<>();
        for (int i = 0; i < stack.getChildCount(); i++) {
            View v = stack.getChildAt(i);
            if (v instanceof NotificationView) {
                cards.add(String.valueOf(((NotificationView) v).getNotification().titleText));
            }
        }
        NotificationHeap heap = (NotificationHeap) stack.findViewById(R.id.notification_heap);
        return cards + " heap=" + heap.getNotificationCount();
    }

    private void set(String key, boolean value) {
        Cfg.getInstance().put(host.app, key, value);
        LockHost.idle();
    }

    @Test
    public void postedNotificationShowsInTheStackAndRemovalTakesItOut() {
        NotificationStackView stack = showLock();

        post(1, "Hello", Notification.VISIBILITY_PUBLIC, Notification.PRIORITY_DEFAULT);
        assertEquals("[Hello] heap=0", shown(stack));

        StatusBarNotification again = post(1, "Hello again", Notification.VISIBILITY_PUBLIC,
                Notification.PRIORITY_DEFAULT);
        assertEquals("[Hello again] heap=0", shown(stack));

        host.media.get().onNotificationRemoved(again);
        LockHost.idle();
        assertEquals("[] heap=0", shown(stack));
    }

    @Test
    public void privateAndLowPriorityNotificationsFollowTheNotifiesSettings() {
        NotificationStackView stack = showLock();
        post(1, "Public", Notification.VISIBILITY_PUBLIC, Notification.PRIORITY_DEFAULT);
        post(2, "Secret", Notification.VISIBILITY_SECRET, Notification.PRIORITY_HIGH);
        post(3, "Quiet", Notification.VISIBILITY_PUBLIC, Notification.PRIORITY_LOW);
        // Defaults: private ones shown, low priority ones not.
        assertEquals("[Public, Secret] heap=0", shown(stack));

        set(Cfg.KEY_NOTIFIES_SHOW_LOW_PRIORITY, true);
        assertEquals("[Public, Secret] heap=1", shown(stack));

        set(Cfg.KEY_NOTIFIES_SHOW_PRIVATE, false);
        assertEquals("[Public] heap=1", shown(stack));

        set(Cfg.KEY_NOTIFIES_ENABLED, false);
        assertEquals("[] heap=0", shown(stack));
    }
}
