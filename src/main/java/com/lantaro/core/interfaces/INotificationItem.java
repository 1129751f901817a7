package com.lantaro.core.interfaces;

/**
 * Items that may react to a double tap on a notification.
 */
public interface INotificationItem {
    /**
     * Perform double tap.
     * @return true if notification was handled, and false otherwise.
     */
    boolean performDoubleTap();
}
