/*
 * Feedly entry in the stream registry, and the only one of these stream classes that reports
 * itself supported and provides real login and main intents and a manager. It sits at index 0 of
 * Stream.STREAMS, matching its config id 0, so Stream.forId(0), Stream.forContentStream for FEEDLY
 * and Stream.forViewId for R.id.feedly all return this same instance.
 */
package com.elvodex.android.streams;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.api.IStreamManager;
import com.lantaro.core.api.feedly.FeedlyManager;
import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.activities.FeedlyActivity;
import com.elvodex.android.activities.auth.LoginFeedlyActivity;

public class FeedlyStream extends Stream {

    FeedlyStream() {
    }

    @Override
    public int getCfgId() {
        return 0;
    }

    @Override
    public int getResourceTitle() {
        return R.string.feed_card_services_feedly_title;
    }

    @Override
    public int getResourceSummary() {
        return R.string.feed_card_services_feedly_summary;
    }

    @Override
    public int getResourceIconLight() {
        return R.drawable.ic_feedly_grey600_24dp;
    }

    @Override
    public int getResourceIconDark() {
        return R.drawable.ic_feedly_white_24dp;
    }

    @Override
    public int getResourceBackground() {
        return R.drawable.bg_card_feedly;
    }

    @Override
    public int getResourceId() {
        return R.id.feedly;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Connection state comes from the config's Feedly sign-in flag; Stream.getConnectedStreams
        // reads it and caches the result until Stream.streamsUpdated is called.
        return Cfg.getInstance().isFeedlyUserSignedIn();
    }

    @Override
    public Intent getLoginIntent(@NonNull Context context) {
        // Stream.startLoginActivity adds FLAG_ACTIVITY_NEW_TASK to this intent when the given
        // context is not an Activity.
        return new Intent(context, LoginFeedlyActivity.class);
    }

    @Override
    public Intent getMainIntent(@NonNull Context context) {
        return new Intent(context, FeedlyActivity.class);
    }

    @Override
    public IStreamManager getStreamManager() {
        return FeedlyManager.getInstance();
    }
}
