/*
 * Routes feed operations to one of several backend managers and keeps the current hot item. The
 * delegate mFeedsManager is chosen by onStreamChanged from the stream id and whether a stream
 * account is connected, chosen again when the stream_current config key changes, and corrected by
 * checkStream before cached loads and updates. save and like dispatch each item by its own stream
 * ordinal instead of the delegate. getHotFeedsIO, run by updateHot on subscription, reads recent
 * items, filters them with filterMagazine and records the head as mHotFeed, which getHot and
 * unlockHot use afterwards.
 */
package com.lantaro.core.api;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.Binfo;
import com.lantaro.core.api.ads.avocarrot.AvocarrotManager;
import com.lantaro.core.api.feedly.FeedlyManager;
import com.lantaro.core.api.feedly.MixFeedlyManager;
import com.lantaro.core.api.insta.InstaManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.ListUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.lantaro.core.utils.network.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class StreamManager implements IStreamManager {

    public static final int pageCount = 30;
    public static final int loadCount = 60;
    public static final int maxOldFeeds = 350;
    private static StreamManager sInstance = null;
    /**
     * Current delegate; replaced by onStreamChanged and checkStream.
     */
    IStreamManager mFeedsManager;
    /**
     * Head of the last list built by getHotFeedsIO; null before the first run or when that list
     * was empty.
     */
    private IContent mHotFeed;

    public static StreamManager getInstance() {
        if (sInstance == null) {
            sInstance = new StreamManager();
        }
        return sInstance;
    }

    private StreamManager() {
        // Field initializers run before this body, so mConfigListener already exists here;
        // onStreamChanged then gives mFeedsManager its first value and throws if a connected
        // account has an unknown id.
        Cfg.getInstance().registerListener(mConfigListener);
        onStreamChanged(Cfg.getInstance().getStreamId());
    }

    @NonNull
    private final CfgBase.OnConfigChangedListener mConfigListener = new CfgBase.UiThreadedConfigChangedListener(Looper.myLooper()) {

        @Override
        public boolean onKeyCheck(@NonNull String key) {
            // Only stream_current passes this filter; every other key is ignored.
            switch (key) {
                case "stream_current":
                    return true;
            }
            return false;
        }

        @Override
        public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction txn, @NonNull CfgBase.Option option) {
            final String msg = "Received a config change: key=" + option.key + " with value=" + option.getValue()
                    + " at " + new Date();
            Timber.i(msg);

            switch (option.key) {
                case "stream_current":
                    // The cast requires stream_current to hold an Integer; any other type throws
                    // ClassCastException here.
                    final int streamId = (Integer) option.getValue();
                    onStreamChanged(streamId);
                    break;
            }
        }
    };

    /**
     * With a connected account, id 0 selects FeedlyManager, 1 selects InstaManager and any other
     * id throws; with none connected the mixed manager is used whatever the id, so id 5 then
     * selects MixFeedlyManager without error.
     */
    public void onStreamChanged(int streemId) {
        if (Cfg.getInstance().isStreamConnected()) {
            if (0 == streemId) {
                mFeedsManager = FeedlyManager.getInstance();
            } else if (1 == streemId) {
                mFeedsManager = InstaManager.getInstance();
            } else {
                throw new IllegalArgumentException("cacheFeed wrong stream id=" + streemId);
            }
        } else {
            mFeedsManager = MixFeedlyManager.getInstance();
        }
    }

    @Override
    public Observable<List<IContent>> getCached() {
        checkStream();
        return mFeedsManager.getCached();
    }

    /**
     * Both checks run in order: an InstaManager with no Instagram user becomes FeedlyManager, and
     * if Feedly is not signed in either, the second check turns it back into InstaManager.
     * MixFeedlyManager is never changed here.
     */
    private void checkStream() {
        if (mFeedsManager instanceof InstaManager && !Cfg.getInstance().isInstaUserSignedIn()) {
            mFeedsManager = FeedlyManager.getInstance();
        }

        if (mFeedsManager instanceof FeedlyManager && !Cfg.getInstance().isFeedlyUserSignedIn()) {
            mFeedsManager = InstaManager.getInstance();
        }
    }

    @Override
    public Observable<List<IContent>> update(Subscriber<List<IContent>> subscriber) {
        checkStream();
        return mFeedsManager.update(subscriber);
    }

    public Observable<List<IContent>> autoUpdate() {
        return autoUpdate(false);
    }

    public Observable<List<IContent>> autoUpdate(boolean force) {
        final Context context = Appz.getAppContext();
        // force skips only the Wi-Fi test; isAutoUpdate must still pass. The returned Observable
        // is always empty, since the refresh itself runs in the started service.
        if (isAutoUpdate() && (force || NetworkDetector.getInstance(context).isWiFi())) {
            Timber.d("start autoUpdate");
            context.startService(NetworkApiService.autoUpdateFeedsIntent(context));
        }

        return Observable.empty();
    }

    @Override
    public void unlockHot() {
        // No-op until getHotFeedsIO has found a hot item.
        if (mHotFeed != null) {
            setUnlocked(mHotFeed);
        }
    }

    @Override
    public IContent getHot() {
        return mHotFeed;
    }

    @Override
    public Observable<List<IContent>> updateHot() {
        // getHotFeedsIO runs once per subscription, on the subscribing thread unless a scheduler
        // is applied, and replaces mHotFeed each time.
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> sub) {
                final List<IContent> res = getHotFeedsIO();
                Timber.d("updateHot[%s]", res);
                sub.onNext(res);
                sub.onCompleted();
            }
        });
    }

    @Override
    public void save(IContent content) {
        // Uses the item's own stream rather than the current delegate, so items of any stream, ads
        // included, reach their own manager; an unknown stream is only logged.
        if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
            InstaManager.getInstance().save(content);
        } else if (content.getStream() == ContentStream.MIX.ordinal()) {
            MixFeedlyManager.getInstance().save(content);
        } else if (content.getStream() == ContentStream.FEEDLY.ordinal()) {
            FeedlyManager.getInstance().save(content);
        } else if (content.getStream() == ContentStream.ADS.ordinal()) {
            AvocarrotManager.getInstance().save(content);
        } else {
            Timber.w("save wrong content type content");
        }
    }

    @Override
    public long getNewFeedCount() {
        // Unlike getCached and update, this and quickLoad use the delegate without checkStream.
        return mFeedsManager.getNewFeedCount();
    }

    @Override
    public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> subscriber) {
        return mFeedsManager.quickLoad(subscriber);
    }

    /**
     * Puts the first item that is NOT_SEEN and has an image at the front, keeps the rest in order,
     * and drops SEEN items unless Binfo.SHOW_ALL is set. Example: [A seen, B not seen without
     * image, C not seen with image, D unlocked] gives [C, B, D]; B is not promoted because it has
     * no image. At most one item is promoted, and an empty input gives an empty list.
     */
    public List<IContent> filterMagazine(List<IContent> contents) {
        final int size = contents.size();
        int firstNotSeen = -1;
        final List<IContent> filtered = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final IContent content = contents.get(i);
            // The first unseen item with an image goes to the top.
            if (firstNotSeen < 0 && content.getSeen() == SeenType.NOT_SEEN.ordinal() && content.hasImage()) {
                filtered.add(0, content);
                firstNotSeen = i;
            } else {
                if (Binfo.SHOW_ALL || content.getSeen() != SeenType.SEEN.ordinal()) {
                    filtered.add(content);
                }
            }
        }
        Timber.d("filterMagazine firstNotSeen:[%d], filtered:[%s], contents[%s]", firstNotSeen, filtered, contents);
        return filtered;
    }

    private boolean isAutoUpdate() {
        final Context context = Appz.getAppContext();

        final long time = System.currentTimeMillis();
        final long lastUpdateTime = Cfg.getInstance().getLastUpdateTime();
        final long period = Cfg.getInstance().getAutoUpdatePeriod();
        // A prepared lock counts as logged in even with no stream account connected.
        final boolean isLogedIn = Cfg.getInstance().isStreamConnected() || Cfg.getInstance().getLockPrepared();
        // Due when no update was recorded (0) or over 95% of the period has passed; with a
        // 3,600,000 ms period an update is due after 3,420,000 ms. The log divides period by 60000
        // to show minutes.
        final boolean isTime = lastUpdateTime == 0 || ((time - lastUpdateTime) > period * .95f);
        final boolean isNetwork = NetworkUtil.isNetworkAvailable(context);
        final String msg = String.format("[now:%s, last:%s, period:%d]", DateUtils.getTimeOrDate(new Date(), context),
                DateUtils.getTimeOrDate(new Date(lastUpdateTime), context), period / 60000);

        Timber.d("isAutoUpdate: time=%b, online=%b, logedIn=%b. %s", isTime, isNetwork, isLogedIn, msg);

        return isTime && isNetwork && isLogedIn;
    }

    public void setSeen(IContent content) {
        Timber.d("setSeen [%s]", content);
        // Saves only when the state actually changes, so repeated calls write nothing.
        if (content.getSeen() != SeenType.SEEN.ordinal()) {
            content.setSeen(SeenType.SEEN.ordinal());
            save(content);
        }
    }

    public void setUnlocked(IContent content) {
        Timber.d("setUnlocked [%s]", content);
        // Advances NOT_SEEN to UNLOCKED and UNLOCKED to SEEN, saving after each step; SEEN stays.
        // Two unlockHot calls on a fresh hot item therefore end at SEEN.
        if (content.getSeen() == SeenType.NOT_SEEN.ordinal()) {
            content.setSeen(SeenType.UNLOCKED.ordinal());
            save(content);
        } else if (content.getSeen() == SeenType.UNLOCKED.ordinal()) {
            content.setSeen(SeenType.SEEN.ordinal());
            save(content);
        }
    }

    public Observable<Response> like(IContent content, boolean like) {
        // Only Instagram items send a like; others get an empty Observable and no request.
        if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
            return InstaManager.getInstance().like(content, like);
        } else {
            return Observable.empty();
        }
    }

    public boolean hasNewFeed() {
        // Reselects the delegate from config first, undoing any switch made by checkStream.
        onStreamChanged(Cfg.getInstance().getStreamId());
        return getNewFeedCount() > 0;
    }

    /**
     * Signs out of the given stream; if it was the current one and the other service still has a
     * signed-in user, current becomes that service, otherwise current is left unchanged. The
     * result is stored in stream_current before the delegate is reselected.
     */
    public void singOut(int streamId) {
        int currentStream = Cfg.getInstance().getStreamId();
        if (streamId == Cfg.STREAM_ID_FEEDLY) {
            FeedlyManager.getInstance().singOut();
            if (currentStream == streamId && Cfg.getInstance().isInstaUserSignedIn()) {
                currentStream = Cfg.STREAM_ID_INSTA;
            }
        } else if (streamId == Cfg.STREAM_ID_INSTA) {
            InstaManager.getInstance().singOut();
            if (currentStream == streamId && Cfg.getInstance().isFeedlyUserSignedIn()) {
                currentStream = Cfg.STREAM_ID_FEEDLY;
            }
        }
        Cfg.getInstance().put(Appz.getAppContext(), "stream_current", currentStream);

        onStreamChanged(currentStream);
    }

    /**
     * Marks the service signed in, signs the mixed source out, and stores the stream id; resetting
     * the last update time to 0 makes the next isAutoUpdate check find an update due at once.
     */
    public void signIn(int streamId) {
        switch (streamId) {
            case Cfg.STREAM_ID_FEEDLY:
                FeedlyManager.getInstance().signedIn();
                break;
            case Cfg.STREAM_ID_INSTA:
                InstaManager.getInstance().signedIn();
                break;
        }
        MixFeedlyManager.getInstance().singOut();
        Cfg.getInstance().put(Appz.getAppContext(), "stream_current", streamId);

        onStreamChanged(streamId);
        Appz.rescheduleNextAlarmManager();
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
        Cfg.getInstance().setFirstLoginTime(System.currentTimeMillis());
        AnalyticsManager.getInstance().trackEvent("App", "feedly_auth", "ok",
                "Feedly_Login", 0);
    }

    /**
     * When connected, reads up to Binfo.HOT_MAX recent items from both the Instagram and Feedly
     * stores, filters each, and compares the two heads by getDate; a tie goes to Feedly. The whole
     * list of the winning stream is returned, or an empty list when both are empty. Otherwise the
     * mixed store is read with 0 as the cutoff.
     */
    public List<IContent> getHotFeedsIO() {
        IContent hotFeed;
        ArrayList<IContent> res = new ArrayList<>();
        // Only feeds from the last 10 hours count as hot.
        final long notLonger = System.currentTimeMillis() - Binfo.HOT_NOT_OLDER_THAN;
        if (Cfg.getInstance().isStreamConnected()) {
            final int source = 0;
            final int from = 0;
            // These casts hold because filterMagazine returns an ArrayList.
            final ArrayList<IContent> instaRes = (ArrayList<IContent>) filterMagazine(ContentManager.getInstance().instaFeed().getFeeds(source, Binfo.HOT_MAX, from, notLonger, true));
            final ArrayList<IContent> feedlyRes = (ArrayList<IContent>) filterMagazine(ContentManager.getInstance().feedlyFeed().getFeeds(source, Binfo.HOT_MAX, from, notLonger, true));

            final IContent instaHot = getItem(instaRes, 0);
            final IContent feedlyHot = getItem(feedlyRes, 0);
            if (instaHot == null) {
                hotFeed = feedlyHot;
            } else if (feedlyHot == null) {
                hotFeed = instaHot;
            } else if (instaHot.getDate() > feedlyHot.getDate()) {
                hotFeed = instaHot;
            } else {
                hotFeed = feedlyHot;
            }
            if (hotFeed != null) {
                // Chosen by the head's stream field, so a Feedly head returns the Feedly list.
                if (hotFeed.getStream() == ContentStream.INSTAGRAM.ordinal()) {
                    res = instaRes;
                } else {
                    res = feedlyRes;
                }
            }
        } else {
            res = (ArrayList<IContent>) filterMagazine(ContentManager.getInstance().mixFeedlyFeed().getFeeds(0, Binfo.HOT_MAX, 0, 0, true));
            hotFeed = getItem(res, 0);
        }
        // Set on every run, so an empty result clears the hot item.
        mHotFeed = hotFeed;
        return res;
    }

    private IContent getItem(ArrayList<IContent> list, int num) {
        return (IContent) ListUtils.getItem(list, num);
    }

    public Observable<List<AdContent>> getAds(Context context) {
        // Ads come straight from the ad manager, whichever delegate is current.
        return AvocarrotManager.getInstance().getAds(context);
    }
}
