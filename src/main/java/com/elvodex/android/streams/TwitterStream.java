/*
 * Placeholder stream with config id 3 that supplies card resources and the twitter view id,
 * reports itself unsupported and never connected, and returns null for both intents and the
 * manager.
 */
package com.elvodex.android.streams;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.api.IStreamManager;
import com.elvodex.android.R;

public class TwitterStream extends Stream{

    TwitterStream(){

    }

    @Override
    public int getCfgId() {
        // Config id 3 is past the end of Stream.STREAMS, so Stream.forId(3) throws
        // IllegalArgumentException, and none of the Stream lookups returns an instance of this
        // class.
        return 3;
    }

    @Override
    public int getResourceTitle() {
        return R.string.feed_card_services_twitter_title;
    }

    @Override
    public int getResourceSummary() {
        return R.string.feed_card_services_twitter_summary;
    }

    @Override
    public int getResourceIconLight() {
        return R.drawable.ic_twitter_grey600_24dp;
    }

    @Override
    public int getResourceIconDark() {
        return R.drawable.ic_twitter_white_24dp;
    }

    @Override
    public int getResourceBackground() {
        return R.drawable.bg_card_twitter;
    }

    @Override
    public int getResourceId() {
        return R.id.twitter;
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
        // Null login intent, so this stream must not be passed to Stream.startLoginActivity.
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
