/*
 * Abstract description of a content stream (presentation resources, support and connection state,
 * login and main intents, a manager) plus a static registry of shared instances. STREAMS holds the
 * Feedly, Instagram and VK streams at indices 0 to 2, and the static lookups map a config id, a
 * ContentStream ordinal or a view id onto those entries. getConnectedStreams builds and caches the
 * connected subset until streamsUpdated clears it.
 */
package com.elvodex.android.streams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lantaro.core.api.IStreamManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.ContentStream;
import com.elvodex.android.R;

import timber.log.Timber;

public abstract class Stream {

    /**
     * Cached result of getConnectedStreams; null means it must be rebuilt on the next call.
     */
    private static Stream[] sConnectedStreams;

    /**
     * Index order matters: forId treats the index as the config id, and forContentStream and
     * forViewId hard-code indices 0 to 2.
     */
    @NonNull
    public static final Stream[] STREAMS = new Stream[]{
            new FeedlyStream(),
            new InstagramStream(),
            new VKStream()
    };

    @IdRes
    public abstract int getResourceId();

    @StringRes
    public abstract int getResourceTitle();

    @StringRes
    public abstract int getResourceSummary();

    @DrawableRes
    public abstract int getResourceIconLight();

    @DrawableRes
    public abstract int getResourceIconDark();

    @DrawableRes
    public abstract int getResourceBackground();

    public abstract boolean isSupported();

    public abstract boolean isConnected();

    public abstract int getCfgId();

    public abstract Intent getLoginIntent(@NonNull Context context);

    public abstract Intent getMainIntent(@NonNull Context context);

    public abstract IStreamManager getStreamManager();

    /**
     * Fetches the subclass's login intent and starts it; the intent must be non-null, since
     * setFlags and startActivity use it without a check.
     */
    public void startLoginActivity(@NonNull Context context) {
        Intent loginIntent = getLoginIntent(context);
        boolean noActivity = !(context instanceof Activity);
        if (noActivity) {
            // Starting an activity from a non-activity context needs a new task.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Timber.d("FeedlyStream startLoginActivity context[%s], noActivity[%b]", context, noActivity);
        context.startActivity(loginIntent);
    }

    /**
     * The config id equals the array index: forId(0) gives the Feedly stream, while forId(3) hits
     * ArrayIndexOutOfBoundsException, which is logged and rethrown as IllegalArgumentException.
     */
    @NonNull
    public static Stream forId(int streamCfgId) {
        try {
            return STREAMS[streamCfgId];
        } catch (Exception e) {
            Timber.e(e, "Unknown stream id [%d]", streamCfgId);
            throw new IllegalArgumentException("Unknown stream id.");
        }
    }

    /**
     * Maps the FEEDLY ordinal to index 0 and the INSTAGRAM ordinal to index 1; any other value
     * logs a warning and yields null, so callers must check the result.
     */
    @NonNull
    public static Stream forContentStream(int contentStream) {
        try {
            if (contentStream == ContentStream.FEEDLY.ordinal()) {
                return STREAMS[0];
            } else if (contentStream == ContentStream.INSTAGRAM.ordinal()) {
                return STREAMS[1];
            }
        } catch (Exception e) {
            Timber.e(e, "Unknown stream id [%s]", contentStream);
        }
        Timber.w("Unknown stream id.");
        return null;
    }

    @NonNull
    public static Stream forViewId(int streamId) {
        switch (streamId) {
            case R.id.feedly:
                return STREAMS[0];
            case R.id.instagram:
                return STREAMS[1];
            case R.id.twitter:
                return STREAMS[2];
            case R.id.facebook:
                // Facebook is not in STREAMS: its view id gets the placeholder stream.
                return new FacebookStream();
            default:
                throw new IllegalArgumentException("Unknown stream id.");
        }
    }

    /**
     * Call after any sign-in change so the next getConnectedStreams call rebuilds the list from
     * current state.
     */
    public static void streamsUpdated() {
        sConnectedStreams = null;
    }

    public static Stream[] getConnectedStreams() {
        if (sConnectedStreams == null) {
            // The array is sized from the config's count, not from isConnected, so the two must
            // agree: if config reports 2 while only Feedly is connected, slot 1 stays null, and if
            // it reports fewer than the connected streams, the index runs past the end.
            int count = Cfg.getInstance().getConnectedStreamsCount();
            Stream[] streams = new Stream[count];
            int index = 0;
            for (Stream s : STREAMS) {
                if (s.isConnected()) {
                    streams[index++] = s;
                }
            }
            // The array itself is stored and returned, so every caller shares this one array until
            // streamsUpdated clears it.
            sConnectedStreams = streams;
        }
        return sConnectedStreams;
    }
}
