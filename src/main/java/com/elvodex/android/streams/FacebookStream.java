/*
 * Placeholder stream that supplies only card presentation data: config id 4 plus title, summary,
 * light and dark icon, background and view id resources. It reports itself unsupported and never
 * connected, and returns null for both intents and the manager. It is not in Stream.STREAMS, so
 * Stream.forViewId builds a fresh instance for the facebook view id.
 */
package com.elvodex.android.streams;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.api.IStreamManager;
import com.elvodex.android.R;

public class FacebookStream extends Stream{

    FacebookStream(){

    }

    @Override
    public int getCfgId() {
        // Config id 4 lies past the end of Stream.STREAMS (indices 0 to 2), so Stream.forId(4)
        // throws IllegalArgumentException instead of returning this stream.
        return 4;
    }

    @Override
    public int getResourceTitle() {
        return R.string.feed_card_services_facebook_title;
    }

    @Override
    public int getResourceSummary() {
        return R.string.feed_card_services_facebook_summary;
    }

    @Override
    public int getResourceIconLight() {
        return R.drawable.ic_facebook_grey600_24dp;
    }

    @Override
    public int getResourceIconDark() {
        return R.drawable.ic_facebook_white_24dp;
    }

    @Override
    public int getResourceBackground() {
        return R.drawable.bg_card_facebook;
    }

    @Override
    public int getResourceId() {
        return R.id.facebook;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public Intent getLoginIntent(@NonNull Context context) {
        // No login screen exists here, so this stream must not be passed to
        // Stream.startLoginActivity, which uses the intent without a null check.
        return null;
    }

    @Override
    public Intent getMainIntent(@NonNull Context context) {
        return null;
    }

    @Override
    public IStreamManager getStreamManager() {
        return null;
    }
}
