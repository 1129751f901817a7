/*
 * Instagram entry at index 1 of Stream.STREAMS, matching config id 1. It supplies card resources
 * and reads its connection state from config, but reports itself unsupported and returns null for
 * both intents and the manager.
 */
package com.elvodex.android.streams;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.api.IStreamManager;
import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;

public class InstagramStream extends Stream{

    InstagramStream(){

    }

    @Override
    public int getCfgId() {
        return 1;
    }

    @Override
    public int getResourceTitle() {
        return R.string.feed_card_services_instagram_title;
    }

    @Override
    public int getResourceSummary() {
        return R.string.feed_card_services_instagram_summary;
    }

    @Override
    public int getResourceIconLight() {
        return R.drawable.ic_instagram_grey600_24dp;
    }

    @Override
    public int getResourceIconDark() {
        return R.drawable.ic_instagram_white_24dp;
    }

    @Override
    public int getResourceBackground() {
        return R.drawable.bg_card_instagram;
    }

    @Override
    public int getResourceId() {
        return R.id.instagram;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isConnected() {
        // Unlike the other unsupported streams, connection is read from the config's Instagram
        // sign-in flag, so this stream can appear in Stream.getConnectedStreams even though
        // isSupported returns false.
        return Cfg.getInstance().isInstaUserSignedIn();
    }

    @Override
    public Intent getLoginIntent(@NonNull Context context) {
        // Null: there is no login screen, so this stream must not be passed to
        // Stream.startLoginActivity.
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
