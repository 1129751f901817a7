/*
 * Null-object MediaController2 for use when there is no real media source: media actions and seeks
 * are ignored, and queries return sentinel values.
 */
package com.elvodex.android.media;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

// Media controller that does nothing and reports no playback state.
class MediaController2Empty extends MediaController2 {

    protected MediaController2Empty(@NonNull Context context) {
        super(context);
    }

    @Override
    public void sendMediaAction(int mediaAction) {
    }

    @Override
    public void seekTo(long milliseconds) {
    }

    @Override
    public long getPlaybackBufferedPosition() {
        // Returns -1 rather than 0, so callers can tell an unknown position from the start of a
        // track.
        return -1;
    }

    @Override
    public long getPlaybackPosition() {
        return -1;
    }

    @Nullable
    @Override
    public String getPackageName() {
        // No package is behind this controller, so the name is null.
        return null;
    }
}
