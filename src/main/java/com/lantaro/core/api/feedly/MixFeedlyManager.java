/*
 * Keeps a Feedly-backed content stream. It fetches entry ids or mixed entries over the network,
 * converts them to IContent with a converter, stores them through a feeds DAO, and uses in-memory
 * lists to skip items it already holds. One lazily created instance owns the client, both DAOs,
 * the converter and the shared state: the continuation token, the cached, new and old lists, and
 * the running subscriptions. getCached loads mCached from the database, and the duplicate checks
 * in updateOld and nextPage depend on it; quickLoad and loadQuickNews fetch the first items.
 * Preferences are fetched, parsed and saved through the same client, and sign-in or sign-out
 * cancels the subscriptions and clears both DAOs.
 */
package com.lantaro.core.api.feedly;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lantaro.core.Appz;
import com.lantaro.core.api.IStreamManager;
import com.lantaro.core.api.NetworkApiService;
import com.lantaro.core.api.feedly.models.FeedFeedly;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.MixResponse;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.converters.ContentConverter;
import com.lantaro.core.models.converters.MixFeedlyContentConverter;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IFeedsDAO;
import com.lantaro.core.provider.IUserDAO;
import com.lantaro.core.utils.network.NetworkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Most loading methods return Observable.empty() when the device is offline, so callers get an
 * immediate completion rather than an error.
 */
public class MixFeedlyManager implements IStreamManager {

    public static final String tag = "MixFeedlyManager";
    /**
     * nextPage returns empty once mCached holds more than this many items, which caps paging at
     * about 350 entries in memory.
     */
    public static final int maxOldFeeds = 350;
    /**
     * Number of ids requested per nextPage call.
     */
    public static final int pageCount = 30;
    /**
     * Sixty items: the id batch size for updateOld and the number of rows getCached reads from the
     * database.
     */
    public static final int loadCount = pageCount * 2;

    //Singleton implementation
    private static MixFeedlyManager sInstance = null;

    //building parts of feed
    protected int mWidth = 600;

    /**
     * Network client shared by every remote call in this manager, including the helper calls made
     * through NetworkApiService.
     */
    protected FeedlyClient mApi;
    /**
     * Replaced, not merged, each time preferences are loaded from the server.
     */
    protected FeedlyPreferences mFeedlyPreferences;

    /**
     * Store for downloaded entries, used for duplicate checks (has), inserts (add), updates and
     * the hot item.
     */
    protected IFeedsDAO mFeedsDao;
    /**
     * Store for subscription sources, filled by cacheSources and by the anonymous path of
     * loadQuickNews.
     */
    protected IUserDAO mSourcesDao;
    /**
     * Turns a FeedFeedly into IContent items; getFeed results are converted into a list.
     */
    protected ContentConverter mConverter;
    /**
     * Continuation token from the latest id response. updateOld and nextPage both overwrite it,
     * and nextPage sends it back so the server returns the following page; null requests the first
     * page.
     */
    protected String mContinuation = null;


    /**
     * Items already known in memory. getCached fills it from the database, updateOld prepends
     * newly found items, and filter checks against it.
     */
    @NonNull
    List<IContent> mCached = new ArrayList<>();
    /**
     * Items gathered by the current update run; cleared by update, updateOld and quickLoad before
     * they start.
     */
    @NonNull
    List<IContent> mNewFeed = new ArrayList<>();
    /**
     * Items gathered by nextPage calls; each nextPage completion passes this whole list to
     * cacheFeed.
     */
    @NonNull
    List<IContent> mOldFeed = new ArrayList<>();
    @NonNull
    IContent mHotFeed = null;

    /**
     * Kept so cancelAllRequests can unsubscribe the running quick load and release it.
     */
    protected Subscriber<List<IContent>> mQuickSubs;
    protected Observable<List<IContent>> mQuickObs;
    protected Subscriber<List<IContent>> mUpdateSubs;
    protected Observable<List<IContent>> mUpdateObs;

    //=============================================================================================
    //Singleton and constructor
    //=============================================================================================
    protected MixFeedlyManager() {
        // Constructor wiring: the feed and source DAOs both come from the ContentManager
        // singleton.
        mApi = new FeedlyClient();
        mFeedsDao = ContentManager.getInstance().mixFeedlyFeed();
        mSourcesDao = ContentManager.getInstance().feedlySources();
        mConverter = new MixFeedlyContentConverter();
        // Half the screen width, appended to some image URLs in decodeImageUrl; for example, a
        // 1080-pixel screen gives 540.
        mWidth = Cfg.getInstance().getScreenWidth() / 2;
        mFeedlyPreferences = new MixFeedlyPreferences();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static MixFeedlyManager getInstance() {
        if (sInstance == null) {
            sInstance = new MixFeedlyManager();
        }
        return sInstance;
    }

    //=============================================================================================
    //Content
    //=============================================================================================
    @Override
    public void save(IContent feed) {
        // Updates one item in the DAO on an io thread without blocking the caller; the result is
        // only logged, and errors go to onError as a log line.
        Observable.just(feed)
                .map(new Func1<IContent, Boolean>() {
                    @Override
                    public Boolean call(IContent content) {
                        mFeedsDao.update(content);
                        return true;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("saveFeed complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "saveFeed e");
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Timber.d("saveFeed next %b", aBoolean);
                    }
                });
    }

    @Override
    public long getNewFeedCount() {
        // Reads the count straight from the DAO on the calling thread.
        return mFeedsDao.getNewFeedsCount();
    }

    private boolean isOnline(){
        // Both connectivity helpers ask NetworkUtil with the application context, so they can be
        // used outside an Activity.
        return NetworkUtil.isNetworkAvailable(Appz.getAppContext());
    }

    private boolean isOffline(){
        return !isOnline();
    }

    @Override
    public Observable<List<IContent>> update(Subscriber<List<IContent>> sub) {
        // Offline gives an empty observable and leaves mNewFeed untouched.
        if (isOffline()){
            return Observable.empty();
        }
        mNewFeed.clear();
        // A user refresh loads 20 items, while the plain quickLoad loads 5.
        return quickLoad(sub, 20);
    }

    @Override
    public void unlockHot() {
    }

    /**
     * Builds a cold pipeline: fetch loadCount ids, fetch and convert each new id, collect unseen
     * items into mNewFeed, and on completion put them into memory and the database. Nothing runs
     * until the caller subscribes, and the caller chooses the scheduler.
     */
    public Observable<List<IContent>> updateOld() {
        if (isOffline()){
            return Observable.empty();
        }
        mNewFeed.clear();
        mUpdateObs = mApi.getFeedIdsObs(loadCount, false, null)
                .map(new Func1<IdsResponse, List<String>>() {
                    @Override
                    public List<String> call(IdsResponse idsResponse) {
                        // Only a response with at least one id counts as an update, so the
                        // last-update time is recorded and the alarm rescheduled only in that
                        // case.
                        mContinuation = idsResponse.continuation;
                        if (idsResponse.ids.size() > 0) {
                            Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), System.currentTimeMillis());
                            Appz.rescheduleNextAlarmManager();
                        }
                        return idsResponse.ids;
                    }
                })
                .flatMap(new Func1<List<String>, Observable<String>>() {
                    @Override
                    public Observable<String> call(List<String> strings) {
                        // Splits the id list so each id is filtered and fetched on its own.
                        return Observable.from(strings);
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Drops ids already in the database, in mCached or in mNewFeed.
                        return filter(s) ;
                    }
                })
                .map(new Func1<String, List<IContent>>() {
                    @Override
                    public List<IContent> call(String s) {
                        // One getFeed request per remaining id; the converted list is emitted
                        // whole even if some items were already in mNewFeed or mCached.
                        List<IContent> res = mConverter.convert(mApi.getFeed(s));
                        for (IContent content : res) {
                            if (!mNewFeed.contains(content) && !mCached.contains(content)) {
                                mNewFeed.add(content);
                            }
                            Timber.d("Try to cache %s", content);
                        }
                        return res;
                    }

                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Runs only on successful completion, so an error leaves mCached and the
                        // database unchanged. Prepending at index 0 keeps the newest batch at the
                        // front of mCached.
                        mCached.addAll(0, mNewFeed);
                        cacheFeed(mNewFeed);
                    }
                });
        return mUpdateObs;
    }

    /**
     * The id-only filterContent stands in for the entry, so the two contains checks match list
     * items through IContent's equals. The database check uses the raw id.
     */
    private Boolean filter(String s) {
        filterContent.setServerId(s);
        return !mFeedsDao.has(s) && !mCached.contains(
                filterContent) &&
                !mNewFeed.contains(
                        filterContent);
    }

    /**
     * Reused by every filter call, which overwrites its server id each time.
     */
    IContent filterContent = new Content();

    /**
     * Loads the next page of older entries using mContinuation; it returns empty when offline or
     * when mCached is above maxOldFeeds.
     */
    public Observable<List<IContent>> nextPage() {
        if (isOffline()){
            return Observable.empty();
        }
        if (mCached.size() > maxOldFeeds) {
            Timber.d("nextPage() cache=%d > %d", mCached.size(), maxOldFeeds);
            return Observable.empty();
        }
        Timber.d("nextPage() cache=%d %s", mCached.size(), mContinuation);
        long newerThan = 0;
        if (mCached.size() < 0) {
            newerThan = mCached.get(mCached.size() - 1).getDate();
        }
        // Asks for pageCount ids after the stored continuation; newerThan is passed as 0 here.
        return mApi.getFeedIdsObs(pageCount, false, newerThan, null, mContinuation)
                .map(new Func1<IdsResponse, List<String>>() {
                    @Override
                    public List<String> call(IdsResponse idsResponse) {
                        // Storing the new token here makes the next nextPage call continue from
                        // this page.
                        mContinuation = idsResponse.continuation;
                        return idsResponse.ids;
                    }
                })
                .flatMap(new Func1<List<String>, Observable<String>>() {
                    @Override
                    public Observable<String> call(List<String> strings) {
                        return Observable.from(strings);
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return filter(s);
                    }
                })
                .map(new Func1<String, List<IContent>>() {
                    @Override
                    public List<IContent> call(String s) {
                        List<IContent> res = mConverter.convert(mApi.getFeed(s));
                        for (IContent content : res) {
                            // Unlike updateOld, new items go to mOldFeed and are not added to
                            // mCached.
                            if (!mOldFeed.contains(content) && !mCached.contains(content)) {
                                mOldFeed.add(content);
                            }
                            Timber.d("Try to cache %s", content);
                        }
                        return res;
                    }

                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Persists everything in mOldFeed on completion, including items from
                        // earlier pages.
                        cacheFeed(mOldFeed);
                    }
                });
    }

    /**
     * Null or empty input does nothing. The list is copied first, so later changes to the caller's
     * list do not affect the background inserts, and each item is added to the DAO on an io
     * thread.
     */
    private void cacheFeed(
            final List<IContent> feedForCache) {
        if (feedForCache != null && feedForCache.size() > 0) {
            final List<IContent> feedsList = new ArrayList<>(feedForCache);
            Observable.from(feedsList)
                    .map(new Func1<IContent, Boolean>() {
                        @Override
                        public Boolean call(IContent feed) {
                            return mFeedsDao.add(feed);
                        }
                    }).observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                            Timber.d("cacheNewFeed complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, "cacheNewFeed e");
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            Timber.d("cacheNewFeed next %b", aBoolean);
                        }
                    });
        }
    }

    /**
     * mCached is cleared as soon as this is called, but it is refilled only when the returned
     * observable is subscribed. The read takes the first loadCount rows from offset 0 on an io
     * thread and delivers on the main thread.
     */
    @Override
    public Observable<List<IContent>> getCached() {
        mCached.clear();
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> sub) {
                final List<IContent> contents = mFeedsDao.getFeeds(0, loadCount);
                for (IContent c : contents) {
                    // Only distinct items enter mCached, yet the subscriber receives the DAO list
                    // unchanged.
                    if (!mCached.contains(c)) {
                        mCached.add(c);
                    }
                }
                sub.onNext(contents);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public IContent getHot() {
        // Returns whatever the last updateHot subscription stored; it is null until then.
        return mHotFeed;
    }

    @Override
    public Observable<List<IContent>> updateHot() {

        // No scheduler is set, so the DAO read runs on the subscribing thread; the emitted list
        // always holds exactly one element, whatever getHot returned.
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> sub) {
                mHotFeed = mFeedsDao.getHot();
                List<IContent> res = new ArrayList<>();
                res.add(mHotFeed);
                sub.onNext(res);
                sub.onCompleted();
            }
        });
    }

    /**
     * Writes sources to the DAO on an io thread. With isClear, the table is cleared inside the
     * same subscription before any add, so clearing and inserting happen in order on one thread.
     */
    public void cacheSources(final List<SubscriptionFeedly> sources, final boolean isClear) {
        Observable.create(new Observable.OnSubscribe<SubscriptionFeedly>() {
            @Override
            public void call(Subscriber<? super SubscriptionFeedly> sub) {
                if (isClear) {
                    mSourcesDao.clear();
                }
                for (SubscriptionFeedly s : sources) {
                    sub.onNext(s);
                }
                sub.onCompleted();
            }
        }).map(new Func1<SubscriptionFeedly, Boolean>() {
            @Override
            public Boolean call(SubscriptionFeedly subscriptionFeedly) {
                subscriptionFeedly.getServerId();
                mSourcesDao.add(subscriptionFeedly);
                return true;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("cacheSources complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "cacheSources e");
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Timber.d("cacheSources next %b", aBoolean);
                    }
                });
    }

    //=============================================================================================
    //Preferences
    //=============================================================================================
    public Observable<FeedlyPreferences> loadPreferences() {
        if (isOffline()){
            return Observable.empty();
        }
        // On each response, mFeedlyPreferences is replaced by a freshly parsed object and marked
        // loaded.
        return mApi.preferencesObs().map(new Func1<Response, FeedlyPreferences>() {
            @Override
            public FeedlyPreferences call(Response response) {
                mFeedlyPreferences = parsePrefs(response);
                mFeedlyPreferences.setLoaded(true);
                Timber.d("loadPreferences: onNext: prefs[%s]", mFeedlyPreferences.mPrefs);
                return mFeedlyPreferences;
            }
        });
    }

    /**
     * Same as loadPreferences but synchronous: it calls mApi.preferencesCT on the calling thread
     * and has no offline check.
     */
    public FeedlyPreferences loadPreferencesCT() {
        Response response = mApi.preferencesCT();
        mFeedlyPreferences = parsePrefs(response);
        mFeedlyPreferences.setLoaded(true);
        Timber.d("loadPreferencesCT: prefs[%s]", mFeedlyPreferences.mPrefs);
        return mFeedlyPreferences;
    }

    /**
     * Reads the raw body bytes and keeps only top-level keys starting with "feed". For example,
     * {"feedA":"x","theme":"y"} yields just feedA=x. getString returns numbers and booleans as
     * text, and a JSONException keeps the entries parsed before it. An empty body gives empty
     * preferences.
     */
    private FeedlyPreferences parsePrefs(Response response) {
        FeedlyPreferences feedlyPreferences = new FeedlyPreferences();
        String body = new String(((TypedByteArray) response.getBody()).getBytes());
        Timber.d("parsePrefs: response body[%s]", body);
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    if (key.startsWith("feed")) {
                        feedlyPreferences.mPrefs.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return feedlyPreferences;
    }

    public Observable<Response> savePreferences(FeedlyPreferences prefs) {
        if (isOffline()){
            return Observable.empty();
        }
        // Sends the whole mPrefs map of the given object; the response is only logged.
        return mApi.preferencesObs(prefs.mPrefs)
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        Timber.d("preferences: response[%s]", response);
                    }
                })
                ;
    }

    public FeedlyPreferences getFeedlyPreferences() {
        // May return preferences that have not yet been loaded from the server; FeedlyPreferences
        // has a loaded flag for that.
        Timber.d("getFeedlyPreferences[%s]", mFeedlyPreferences);
        return mFeedlyPreferences;
    }

    public void removeAllPrefs() {
        if (mFeedlyPreferences != null) {
            // removeAll runs before the save, so the server receives the removal. The local clear
            // happens only in onCompleted, so a failed save, whose error is ignored, leaves the
            // local preferences as they are.
            mFeedlyPreferences.removeAll();
            savePreferences(mFeedlyPreferences)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response>() {
                        @Override
                        public void onCompleted() {
                            mFeedlyPreferences.clear();
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Response response) {

                        }
                    });
        }
    }

    public void removeCorgiCategory(final List<SubscriptionFeedly> corgiCategorySubs) {
        // Hands the subscriptions to NetworkApiService's removal helper on an io thread; the
        // outcome is only logged.
        Observable.just(corgiCategorySubs)
                .map(new Func1<List<SubscriptionFeedly>, Boolean>() {
                    @Override
                    public Boolean call(List<SubscriptionFeedly> subs) {
                        NetworkApiService.removeSubscriptionsFromCorgi(mApi, subs);
                        return true;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("cacheNewFeed complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "cacheNewFeed e");
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Timber.d("cacheNewFeed next %b", aBoolean);
                    }
                });

    }

    //=============================================================================================
    //internal logic
    //=============================================================================================

    public void signedIn() {
        // Sign-in and sign-out do the same steps: stop running loads, then wipe stored entries and
        // sources so the other account's data is not mixed in.
        cancelAllRequests();
        mFeedsDao.clearAll();
        mSourcesDao.clear();
    }

    public void singOut() {
        Timber.d("singOut");
        cancelAllRequests();
        mFeedsDao.clearAll();
        mSourcesDao.clear();
    }

    /**
     * Unsubscribes and nulls both subscribers, then starts NetworkApiService with its cancel
     * intent so requests running in that service are stopped too.
     */
    private void cancelAllRequests() {
        Timber.d("cancelAllRequests");
        if (mQuickSubs != null) {
            mQuickSubs.unsubscribe();
            mQuickSubs = null;
        }
        if (mUpdateSubs != null) {
            mUpdateSubs.unsubscribe();
            mUpdateSubs = null;
        }
        Appz.getAppContext().startService(NetworkApiService.cancelAllRequestsIntent(Appz.getAppContext()));
    }

    //=============================================================================================
    //Loading logic
    //=============================================================================================

    @Override
    public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> sub) {

        // The interface entry point loads 5 items.
        return quickLoad(sub, 5);
    }

    /**
     * Stores sub as mQuickSubs and subscribes it at once to an io-scheduled copy, with results on
     * the main thread. The returned mQuickObs has no schedulers, so each further subscription to
     * it runs loadQuickNews again on the subscriber's thread.
     */
    public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> sub, final int count) {
        if (isOffline()){
            return Observable.empty();
        }
        mNewFeed.clear();
        mQuickSubs = sub;
        mQuickObs = Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> sub) {
                // An exception thrown here, such as the no-feeds IllegalStateException, reaches
                // the subscriber's onError through RxJava's subscribe, and onCompleted is not
                // called.
                loadQuickNews(sub, count, true);
                sub.onCompleted();
            }
        });
        mQuickObs.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mQuickSubs);
        return mQuickObs;
    }

    /**
     * Emits each saved batch to sub as it arrives and also returns them all. Signed-in users get
     * one request for count items; anonymous users get num items from each preferred source. It
     * returns null if the user signs in during the anonymous loop. total counts server items,
     * while res holds only items the DAO accepted.
     */
    public List<IContent> loadQuickNews(Subscriber<? super List<IContent>> sub, int count, boolean mix) {
        Timber.d("loadQuickNews : %d", count);
        Context c = Appz.getAppContext();
        int feedCount;
        int num;
        String sourceId;
        int total = 0;
        // Capacity is only a hint; the list grows if more items are saved.
        List<IContent> res = new ArrayList<>(count * 2);
        List<String> sources;
        MixResponse responce;
        if (!Cfg.getInstance().isFeedlyUserSignedIn()) {
            sources = mFeedlyPreferences.getSources();
            feedCount = sources.size();
            Timber.d("loadQuickNews feedsCount=%d", feedCount);
            if (feedCount <= 0) {
                throw new IllegalStateException("No feeds to load");
            }
            // Spreads count over the sources with at least one and at most three per source. For
            // example, count 20 with 4 sources gives min(3, 1+5) = 3, and count 5 with 10 sources
            // gives min(3, 1+0) = 1.
            num = Math.min(3, 1 + count / feedCount);
        } else {
            long newerThan = 0;
            if (mix) {
                // mix picks the mixed endpoint rather than the plain feed endpoint; the same
                // choice applies per source below.
                responce = mApi.getMixFeeds(count, null, false, newerThan, null);
            } else {
                responce = mApi.getFeeds(count, false, newerThan, null);
            }
            total = responce.items.size();
            List<IContent> saved = saveMixResponce(responce);
            sub.onNext(saved);
            res.addAll(saved);
            // Signed-in users get a single broadcast after their one batch.
            notifyLockServiceNewFeedsAdded(c);
            AnalyticsManager.getInstance()
                    .trackEvent("App", "load_feedly_feeds", "ok", null, res.size());
            Timber
                    .d("Feeds downloaded %d size. New added %d size.", total,
                            res.size());
            return res;
        }
        // Each check aborts the anonymous load as soon as the user signs in
        for (Iterator<String> iterator = sources.iterator(); iterator.hasNext(); ) {
            sourceId = iterator.next();

            if (Cfg.getInstance().isFeedlyUserSignedIn()) {
                return null;
            }
            // Subscription metadata is fetched only the first time a source is seen, then kept in
            // the sources DAO.
            if (!mSourcesDao.has(sourceId)) {
                Timber.d("Load sourceId %s", sourceId);
                final SubscriptionFeedly source = mApi.loadSubscription(sourceId);
                Timber.d("Load source loaded [%s]", source);
                mSourcesDao.add(source);
            }
            if (Cfg.getInstance().isFeedlyUserSignedIn()) {
                return null;
            }
            if (mix) {
                responce = mApi.getMixFeeds(num, sourceId, false, 0, null);
            } else {
                responce = mApi.getSubscriptionFeeds(num, false, sourceId);
            }
            if (Cfg.getInstance().isFeedlyUserSignedIn()) {
                return null;
            }
            if (responce != null) {
                // A response without items adds 0 to total, and saveMixResponce returns an empty
                // list for it.
                total += responce.items != null ? responce.items.size() : 0;
                List<IContent> saved = saveMixResponce(responce);

                sub.onNext(saved);
                res.addAll(saved);

                // The broadcast is sent after every source batch, even an empty one.
                notifyLockServiceNewFeedsAdded(c);
            }
            if (Cfg.getInstance().isFeedlyUserSignedIn()) {
                return null;
            }
        }
        AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "ok", null, res.size());
        Timber.d("Feeds downloaded %d size. New added %d size.", total, res.size());
        return res;
    }

    /**
     * Null response or null items give an empty list. All items in one response share one loaded
     * time, and items the DAO refuses are left out.
     */
    private List<IContent> saveMixResponce(MixResponse responce) {
        List<IContent> res;
        if (responce == null || responce.items == null){
            res = new ArrayList<IContent>(0);
        } else {
            res = new ArrayList<IContent>(responce.items.size());

        }
        IContent c = null;
        final long loadedTime = System.currentTimeMillis();
        if (responce != null && responce.items != null) {
            for (final FeedFeedly f : responce.items) {
                c = saveFeedFeedly(f, c, loadedTime);
                if (c != null) {
                    res.add(c);
                }
            }
        }
        return res;

    }

    /**
     * Converts, normalises the image URL, stamps the loaded time and inserts; it returns null when
     * mFeedsDao.add reports false.
     */
    private IContent saveFeedFeedly(FeedFeedly f, IContent c, long loadedTime) {
        IContent content = mConverter.convert(f);
        content.setImage(decodeImageUrl(content.getImage()));
        content.setLoadedDate(loadedTime);
        boolean saved = mFeedsDao.add(content);
        if (!saved) {
            content = null;
        }
        return content;
    }

    /**
     * Returns null for null, empty, "none", "null" or one fixed URL, and otherwise cuts the query
     * from the first '?' after index 0, so "a.jpg?x=1" becomes "a.jpg". URLs containing
     * "techcrunch" get "?w=" plus mWidth; with mWidth 540 that gives "a.jpg?w=540".
     */
    public String decodeImageUrl(String s) {
        try {
            if (s == null || s.length() == 0 || s.equals("none") || s.equals("null") || s
                    .equals("http://rack.3.mshcdn" +
                            ".com/assets/feed-tw-c89a30ce10c5caefd66a400b7c597235.jpg")) {
                return null;
            }
            if (s.indexOf("?") > 0) {
                s = s.substring(0, s.indexOf("?"));
            }
        } catch (Exception e) {
        }
        s = s.replace("https", "http");
        if (s.contains("techcrunch")) {
            s += "?w=" + mWidth;
        }
        return s;
    }

    /**
     * Shows a toast through Appz and sends ACTION_REFRESH_DATA as a local broadcast, so receivers
     * inside the app process refresh their data.
     */
    private static void notifyLockServiceNewFeedsAdded(Context c) {
        Appz.showToastError("Notify Lock Service");
        Timber.d("notifyLockServiceNewFeedsAdded");
        Intent localIntent = new Intent(NetworkApiService.ACTION_REFRESH_DATA);
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntent);
    }

}
