/*
 * VK entry at index 2 of Stream.STREAMS, matching config id 2. It supplies card resources but
 * reports itself unsupported and never connected, and returns null for both intents and the
 * manager.
 */
package com.elvodex.android.streams;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.api.IStreamManager;
import com.elvodex.android.R;

public class VKStream extends Stream{

    VKStream(){

    }

    @Override
    public int getCfgId() {
        return 2;
    }

    @Override
    public int getResourceTitle() {
        return R.string.feed_card_services_vk_title;
    }

    @Override
    public int getResourceSummary() {
        return R.string.feed_card_services_vk_summary;
    }

    @Override
    public int getResourceIconLight() {
        return R.drawable.ic_vk_white_24dp;
    }

    @Override
    public int getResourceIconDark() {
        return R.drawable.ic_vk_white_24dp;
    }

    @Override
    public int getResourceBackground() {
        return R.drawable.bg_card_vk;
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
        // Always false, so Stream.getConnectedStreams never includes this stream even though it is
        // in STREAMS.
        return false;
    }

    @Override
    public Intent getLoginIntent(@NonNull Context context) {
        // Null, so this stream must not be passed to Stream.startLoginActivity, which uses the
        // intent directly.
        return null;
    }

    @Override
    public IStreamManager getStreamManager() {
        return null;
    }

    @Override
    public Intent getMainIntent(@NonNull Context context) {
        return null;
    }
}
