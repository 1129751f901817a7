/*
 * Status bar contract that adds show and hide, immersive mode, background, message and clock
 * visibility, and notification shade control to expand and collapse.
 */
package com.elvodex.android.interfaces;

import android.support.annotation.Nullable;

public interface IStatusBar extends IExpandable {

    void setImmersive(boolean immersive);

    void show();

    void hide();

    void setBackgroundShown(boolean shown);

    void setMessageShown(boolean shown);

    /**
     * The annotation lets callers pass null as the message text.
     */
    void setMessageText(@Nullable CharSequence text);

    void setClockShown(boolean shown);

    void collapseNotifications();

    void requestSharedNotificationsLocation(int x, int y);
}
