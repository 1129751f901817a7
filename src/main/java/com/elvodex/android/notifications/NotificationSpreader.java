package com.elvodex.android.notifications;

import android.app.Notification;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;

/**
 * Decides where a notification goes while the notification stack is collapsed. When expanded,
 * every notification gets a card.
 */
public class NotificationSpreader {

    public enum Destiny {
        /**
         * A card of its own (when the collapsed stack has a free slot, the heap otherwise).
         */
        CARD,
        /**
         * Only an icon in the heap.
         */
        HEAP,
        /**
         * Not shown at all; the media card stands for a media playback notification.
         */
        NONE
    }

    @NonNull
    public static Destiny determineDestiny(@NonNull OpenNotification n) {
        if (n.isMedia() && Cfg.getInstance().getBoolean(Cfg.KEY_UI_MEDIA_WIDGET)) {
            return Destiny.NONE;
        }
        // Ongoing and quiet notifications are not worth a card.
        if (!n.isClearable() || n.getPriority() < Notification.PRIORITY_DEFAULT) {
            return Destiny.HEAP;
        }
        return Destiny.CARD;
    }

    public static boolean isNone(@NonNull OpenNotification n) {
        return determineDestiny(n) == Destiny.NONE;
    }
}
