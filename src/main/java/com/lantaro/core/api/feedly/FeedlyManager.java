/*
 * Manages a stream of entries from the Feedly API. It fetches entry ids and entries through
 * FeedlyClient, converts them with FeedlyContentConverter, and skips ones already known to the
 * feeds DAO or held in memory. New entries are stored on the io scheduler. Three in-memory lists
 * hold what has been shown (mCached), what the latest refresh found (mNewFeed) and what paging
 * found (mOldFeed); mContinuation carries the paging position from updateOld into nextPage.
 * Preferences fetched from the server are kept in mFeedlyPreferences, and their source ids drive
 * loadQuickNews when no user is signed in. signedIn and singOut reset the local state and cancel
 * the stored subscribers.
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
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.converters.ContentConverter;
import com.lantaro.core.models.converters.FeedlyContentConverter;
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
 * The single shared stream manager; callers reach it through getInstance, since the constructor is
 * protected.
 */
public class FeedlyManager implements IStreamManager {
    public static final String tag = "FeedlyManager";

    /**
     * Holds the instance getInstance hands out; it is created on the first call and never reset.
     */
    private static FeedlyManager sInstance = null;
    /**
     * Entries already loaded for display: getCached refills it from the DAO, updateOld puts its
     * new entries at the front, nextPage stops paging once it exceeds 350 entries, and filter uses
     * it to skip known ids.
     */
    @NonNull
    List<IContent> mCached = new ArrayList<IContent>();
    /**
     * Entries found by the current refresh; update, updateOld and an online quickLoad clear it
     * before they start.
     */
    @NonNull
    List<IContent> mNewFeed = new ArrayList<IContent>();
    /**
     * Entries collected by nextPage; no method here clears it, so it grows across nextPage calls.
     */
    @NonNull
    List<IContent> mOldFeed = new ArrayList<IContent>();
    /**
     * Width hint appended to techcrunch image URLs; the constructor sets it to half the screen
     * width, e.g. a 1080 px screen gives 540.
     */
    protected int mWidth = 600;

    protected FeedlyClient mApi;
    protected IFeedsDAO mFeedsDao;
    protected IUserDAO mSourcesDao;

    protected FeedlyPreferences mFeedlyPreferences;
    protected ContentConverter mConverter;
    protected Subscriber<List<IContent>> mUpdateSubs;
    protected Observable<List<IContent>> mUpdateObs;

    protected Observable<List<IContent>> mQuickObs;
    protected Subscriber<List<IContent>> mQuickSubs;

    /**
     * Paging token from the last ids response; updateOld sets it from a fresh first page and
     * nextPage sends it back and stores the next one.
     */
    protected String mContinuation = null;

    /**
     * Wires the client, both DAOs from ContentManager and the converter; preferences start empty
     * until loadPreferences or loadPreferencesCT replaces them.
     */
    protected FeedlyManager() {
        mApi = new FeedlyClient();
        mFeedsDao = ContentManager.getInstance().feedlyFeed();
        mSourcesDao = ContentManager.getInstance().feedlySources();
        mConverter = new FeedlyContentConverter();

        mWidth = Cfg.getInstance().getScreenWidth() / 2;
        mFeedlyPreferences = new FeedlyPreferences();
    }

    public static FeedlyManager getInstance() {
        if (sInstance == null) {
            sInstance = new FeedlyManager();
        }
        return sInstance;
    }

    /**
     * Writes the changed entry through the DAO on an io thread; the call returns at once, and a
     * failure is only logged.
     */
    @Override public void save(IContent feed) {
        Observable.just(feed)
            .map(new Func1<IContent, Boolean>() {
                @Override public Boolean call(IContent feed) {
                    mFeedsDao.update(feed);
                    return true;
                }
            })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<Boolean>() {
                @Override public void onCompleted() {
                    Timber.d("saveFeed complete");
                }

                @Override public void onError(Throwable e) {
                    Timber.e(e, "saveFeed e");
                }

                @Override public void onNext(Boolean aBoolean) {
                    Timber.d("saveFeed next %b", aBoolean);
                }
            });
    }

    /**
     * Asks the DAO synchronously, on the caller's thread.
     */
    @Override public long getNewFeedCount() {
        return mFeedsDao.getNewFeedsCount();
    }

    private boolean isOffline() {
        return !NetworkUtil.isNetworkAvailable(Appz.getAppContext());
    }

    /**
     * When offline it returns an empty observable and never subscribes the given subscriber.
     * Otherwise it stores the subscriber so cancelAllRequests can unsubscribe it, and subscribes
     * it to a request made through NetworkApiService.
     */
    @Override public Observable<List<IContent>> update(Subscriber<List<IContent>> sub) {
        if (isOffline()) {
            return Observable.empty();
        }
        mNewFeed.clear();
        mUpdateSubs = sub;
        mUpdateObs = Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                // The subscriber itself is handed to NetworkApiService, so results reach the
                // caller through that service; onCompleted follows as soon as this call returns.
                NetworkApiService.feedlyListIds(Appz.getAppContext(), 0, 60, 1, mApi, null, true, sub);
                sub.onCompleted();
                mUpdateObs = null;
            }
        });
        // subscribeOn moves the request off the main thread, observeOn delivers callbacks on the
        // UI thread, and unsubscribeOn(immediate) lets cancelAllRequests tear down on its own
        // thread.
        mUpdateObs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.immediate())
            .subscribe(mUpdateSubs);
        return mUpdateObs;
    }

    /**
     * Builds but does not subscribe a pipeline: one page of 60 ids, the continuation saved, ids
     * flattened and filtered, each unknown entry fetched and converted, and unseen entries
     * collected into mNewFeed. On completion they go to the front of mCached and to the DAO. Only
     * the clearing of mNewFeed happens at call time; the rest runs when the caller subscribes.
     */
    public Observable<List<IContent>> updateOld() {
        if (isOffline()) {
            return Observable.empty();
        }
        mNewFeed.clear();
        mUpdateObs =
            mApi.getFeedIdsObs(60, false, null)
                .map(new Func1<IdsResponse, List<String>>() {
                    @Override public List<String> call(IdsResponse idsResponse) {
                        mContinuation = idsResponse.continuation;
                        // The last-update time and the next alarm change only when the server
                        // returned at least one id.
                        if (idsResponse.ids.size() > 0) {
                            Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), System.currentTimeMillis());
                            Appz.rescheduleNextAlarmManager();
                        }
                        return idsResponse.ids;
                    }
                })
                .flatMap(new Func1<List<String>, Observable<String>>() {
                    @Override public Observable<String> call(List<String> strings) {
                        return Observable.from(strings);
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override public Boolean call(String id) {
                        return filter(id);
                    }
                })
                .map(new Func1<String, List<IContent>>() {
                    @Override public List<IContent> call(String id) {
                        // getFeed is a blocking call per id, so it runs on whatever thread the
                        // caller subscribes on.
                        List<IContent> res = mConverter.convert(mApi.getFeed(id));
                        for (IContent content : res) {
                            // An entry is queued at most once and never when mCached already holds
                            // it, so ids repeated across responses add no duplicates.
                            if (!mNewFeed.contains(content) && !mCached.contains(content)) {
                                mNewFeed.add(content);
                            }
                            Timber.d("Try to cache %s", content);
                        }
                        return res;
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override public void call() {
                        // Inserting at index 0 keeps the newly found entries ahead of older ones
                        // in mCached; cacheFeed then stores a copy of mNewFeed.
                        mCached.addAll(0, mNewFeed);
                        cacheFeed(mNewFeed);
                    }
                });
        return mUpdateObs;
    }

    /**
     * Reused probe: filter overwrites its server id on each call and looks it up in the in-memory
     * lists with contains.
     */
    IContent filterContent = new Content();

    /**
     * Passes an id only if the DAO lacks it and neither mCached nor mNewFeed contains the probe;
     * mOldFeed is not checked.
     */
    private Boolean filter(String id) {
        filterContent.setServerId(id);
        return !mFeedsDao.has(id) &&
                !mCached.contains(filterContent) &&
                !mNewFeed.contains(filterContent);
    }

    /**
     * Returns an empty observable when offline or once more than 350 entries are cached, which
     * bounds how far back paging goes. Otherwise it requests 30 ids from the stored continuation
     * and builds the same fetch-and-convert chain as updateOld. That chain collects into mOldFeed,
     * leaves mCached untouched and stores mOldFeed on completion.
     */
    public Observable<List<IContent>> nextPage() {
        if (isOffline()) {
            return Observable.empty();
        } else if (mCached.size() > 350) {
            Timber.d("nextPage() cache=%d > %d", mCached.size(), 350);
            return Observable.empty();
        }

        Timber.d("nextPage() cache=%d %s", mCached.size(), mContinuation);
        long last = 0;
        if (mCached.size() < 0) {
            last = mCached.get(mCached.size() - 1).getDate();
        }
        return mApi.getFeedIdsObs(30, false, last, null, mContinuation)
                .map(new Func1<IdsResponse, List<String>>() {
                    @Override public List<String> call(IdsResponse idsResponse) {
                        // Storing the new token makes the next nextPage call continue after this
                        // page.
                        mContinuation = idsResponse.continuation;
                        return idsResponse.ids;
                    }
                })
                .flatMap(new Func1<List<String>, Observable<String>>() {
                    @Override public Observable<String> call(List<String> strings) {
                        return Observable.from(strings);
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override public Boolean call(String id) {
                        return filter(id);
                    }
                })
                .map(new Func1<String, List<IContent>>() {
                    @Override public List<IContent> call(String id) {
                        List<IContent> res = mConverter.convert(mApi.getFeed(id));
                        for (IContent content : res) {
                            if (!mOldFeed.contains(content) && !mCached.contains(content)) {
                                mOldFeed.add(content);
                            }
                            Timber.d("Try to cache %s", content);
                        }
                        return res;
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override public void call() {
                        cacheFeed(mOldFeed);
                    }
                });
    }

    /**
     * Stores each entry through the DAO on an io thread and returns at once. Null or empty input
     * does nothing, and a failure is only logged.
     */
    private void cacheFeed(List<IContent> feedForCache) {
        if (feedForCache == null || feedForCache.size() == 0) {
            return;
        }
        // The copy lets callers keep changing their list, for example by clearing mNewFeed, while
        // the io thread iterates.
        final List<IContent> feedsList = new ArrayList<IContent>(feedForCache);
        Observable.from(feedsList)
            .map(new Func1<IContent, Boolean>() {
                @Override public Boolean call(IContent feed) {
                    return mFeedsDao.add(feed);
                }
            })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<Boolean>() {
                @Override public void onCompleted() {
                    Timber.d("cacheNewFeed complete");
                }

                @Override public void onError(Throwable e) {
                    Timber.e(e, "cacheNewFeed e");
                }

                @Override public void onNext(Boolean aBoolean) {
                    Timber.d("cacheNewFeed next %b", aBoolean);
                }
            });
    }

    /**
     * mCached is cleared when this is called, not when it is subscribed. The subscription reads
     * the first 60 DAO rows on io, adds those not yet in mCached, and emits the DAO list itself on
     * the main thread.
     */
    @Override public Observable<List<IContent>> getCached() {
        mCached.clear();
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                List<IContent> contents = mFeedsDao.getFeeds(0, 60);
                for (IContent c : contents) {
                    if (!mCached.contains(c)) {
                        mCached.add(c);
                    }
                }
                sub.onNext(contents);
                sub.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Set by updateHot; null until that has run. getHot returns it.
     */
    IContent mHotFeed = null;

    @Override public IContent getHot() {
        return mHotFeed;
    }

    @Override public void unlockHot() {
    }

    /**
     * No schedulers are applied, so the DAO query runs on the subscribing thread. The result
     * always has one element, and that element is null if the DAO returns no hot entry.
     */
    @Override public Observable<List<IContent>> updateHot() {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                mHotFeed = mFeedsDao.getHot();
                List<IContent> res = new ArrayList<IContent>();
                res.add(mHotFeed);
                sub.onNext(res);
                sub.onCompleted();
            }
        });
    }

    /**
     * On an io thread it first clears the source table when isClear is set, then adds each
     * subscription in order. Clearing inside the subscription guarantees it runs before the adds.
     * Results are logged on the main thread.
     */
    public void cacheSources(final List<SubscriptionFeedly> feedlySources, final boolean isClear) {
        Observable.create(new Observable.OnSubscribe<SubscriptionFeedly>() {
            @Override public void call(Subscriber<? super SubscriptionFeedly> sub) {
                if (isClear) {
                    mSourcesDao.clear();
                }
                for (SubscriptionFeedly s : feedlySources) {
                    sub.onNext(s);
                }
                sub.onCompleted();
            }
        })
                .map(new Func1<SubscriptionFeedly, Boolean>() {
                    @Override public Boolean call(SubscriptionFeedly subscriptionFeedly) {
                        subscriptionFeedly.getServerId();
                        mSourcesDao.add(subscriptionFeedly);
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override public void onCompleted() {
                        Timber.d("cacheSources complete");
                    }

                    @Override public void onError(Throwable e) {
                        Timber.e(e, "cacheSources e");
                    }

                    @Override public void onNext(Boolean aBoolean) {
                        Timber.d("cacheSources next %b", aBoolean);
                    }
                });
    }

    /**
     * Offline gives an empty observable. Otherwise each response passes through storePrefs, which
     * makes blocking subscription requests for unknown sources on the subscribing thread, and the
     * new preferences are emitted.
     */
    public Observable<FeedlyPreferences> loadPreferences() {
        if (isOffline()) {
            return Observable.empty();
        }
        return mApi.preferencesObs().map(new Func1<Response, FeedlyPreferences>() {
            @Override public FeedlyPreferences call(Response response) {
                // This logs the preferences held before storePrefs replaces them.
                Timber.d("loadPreferences: onNext: prefs[%s]", mFeedlyPreferences.mPrefs);
                storePrefs(response);
                return mFeedlyPreferences;
            }
        });
    }

    /**
     * Replaces the held preferences first, then fetches and stores each preferred source missing
     * from the DAO, marked showOnLock and isSubsribed. setLoaded(true) runs only after every
     * source is handled, so an exception from loadSubscription leaves the new preferences in place
     * without the loaded flag.
     */
    private void storePrefs(Response response) {
        mFeedlyPreferences = parsePrefs(response);
        List<String> sources = mFeedlyPreferences.getSources();
        for (String sourceId : sources) {
            if (!mSourcesDao.has(sourceId)) {
                Timber.d("Load sourceId %s", sourceId);
                SubscriptionFeedly source = mApi.loadSubscription(sourceId);
                Timber.d("Load source loaded [%s]", source);
                source.showOnLock = true;
                source.isSubsribed = true;
                mSourcesDao.add(source);
            }
        }
        mFeedlyPreferences.setLoaded(true);
    }

    /**
     * Blocking counterpart of loadPreferences with no offline check; it must not run on the main
     * thread.
     */
    public FeedlyPreferences loadPreferencesCT() {
        Response response = mApi.preferencesCT();
        storePrefs(response);
        Timber.d("loadPreferencesCT: prefs[%s]", mFeedlyPreferences.mPrefs);
        return mFeedlyPreferences;
    }

    /**
     * Decodes the body bytes with the platform default charset and keeps only top-level keys
     * starting with "feed", with values read through getString. For example,
     * {"feedA":"1","other":"x"} yields just feedA → "1". An empty body gives empty preferences,
     * and a JSON error is printed while the keys read before it are kept.
     */
    private FeedlyPreferences parsePrefs(Response response) {
        FeedlyPreferences feedlyPreferences = new FeedlyPreferences();

        String bodyString = new String(((TypedByteArray) response.getBody()).getBytes());
        Timber.d("parsePrefs: response body[%s]", bodyString);
        if (!TextUtils.isEmpty(bodyString)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(bodyString);
                final Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final String value = jsonObject.getString(key);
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

    /**
     * Sends the preference map to the server; offline gives an empty observable, and each response
     * is only logged.
     */
    public Observable<Response> savePreferences(FeedlyPreferences prefs) {
        if (isOffline()) {
            return Observable.empty();
        }
        return mApi.preferencesObs(prefs.mPrefs)
                .doOnNext(new Action1<Response>() {
                    @Override public void call(Response response) {
                        Timber.d("preferences: response[%s]", response);
                    }
                });
    }

    public FeedlyPreferences getFeedlyPreferences() {
        Timber.d("getFeedlyPreferences[%s]", mFeedlyPreferences);
        return mFeedlyPreferences;
    }

    /**
     * Empties the held preferences and sends them. onCompleted then clears the preferences held at
     * that moment. Offline, savePreferences is empty and completes at once, so the local clear
     * happens without a server update. On error, the emptied preferences stay.
     */
    public void removeAllPrefs() {
        final FeedlyPreferences feedlyPreferences = mFeedlyPreferences;
        if (feedlyPreferences != null) {
            feedlyPreferences.removeAll();

            savePreferences(feedlyPreferences).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response>() {
                        @Override public void onCompleted() {
                            mFeedlyPreferences.clear();
                        }

                        @Override public void onError(Throwable e) {
                        }

                        @Override public void onNext(Response response) {
                        }
                    });

        }
    }

    /**
     * Runs the removal through NetworkApiService on an io thread; the call returns at once and
     * failures are only logged.
     */
    public void removeCorgiCategory(List<SubscriptionFeedly> corgiCategorySubs) {
        Observable.just(corgiCategorySubs)
            .map(new Func1<List<SubscriptionFeedly>, Boolean>() {
                @Override public Boolean call(List<SubscriptionFeedly> subs) {
                    NetworkApiService.removeSubscriptionsFromCorgi(mApi, subs);
                    return true;
                }
            })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<Boolean>() {
                @Override public void onCompleted() {
                    Timber.d("cacheNewFeed complete");
                }

                @Override public void onError(Throwable e) {
                    Timber.e(e, "cacheNewFeed e");
                }

                @Override public void onNext(Boolean aBoolean) {
                    Timber.d("cacheNewFeed next %b", aBoolean);
                }
            });
    }

    /**
     * Resets preferences, cancels pending requests and empties both the feeds and the sources
     * tables; unlike singOut, the stored tokens are left untouched.
     */
    public void signedIn() {
        mFeedlyPreferences = new FeedlyPreferences();
        cancelAllRequests();
        mFeedsDao.clearAll();
        mSourcesDao.clear();
    }

    /**
     * Blanks the stored tokens, expiry, id and continuation in one Cfg write, then performs the
     * same local reset as signedIn.
     */
    public void singOut() {
        Timber.d("singOut");
        CfgBase.Change[] changes = new CfgBase.Change[] {
            new CfgBase.Change("feedly_access_token", "", null),
            new CfgBase.Change("feedly_refresh_token", "", null),
            new CfgBase.Change("feedly_expires_in", 0l, null),
            new CfgBase.Change("feedly_id", "", null),
            new CfgBase.Change("feedly_continuation", "", null),
        };
        Cfg.getInstance().put(Appz.getAppContext(), changes);
        mFeedlyPreferences = new FeedlyPreferences();
        cancelAllRequests();
        mFeedsDao.clearAll();
        mSourcesDao.clear();
    }

    /**
     * Unsubscribes both stored subscribers and drops the references, so a second call does not
     * touch them again. It also starts NetworkApiService with its cancel intent so that service
     * can stop its own queued work.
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

    /**
     * Uses a default batch size of 5.
     */
    @Override public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> sub) {
        return quickLoad(sub, 5);
    }

    /**
     * When offline, the caller's subscriber is kept in mQuickSubs and subscribed to an empty
     * observable, so it simply completes.
     */
    public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> subs, final int count) {
        if (isOffline()) {
            mQuickSubs = subs;
            mQuickObs = Observable.empty();
        } else {
            mNewFeed.clear();
            mQuickSubs = subs;
            mQuickObs = Observable.create(new Observable.OnSubscribe<List<IContent>>() {
                @Override public void call(Subscriber<? super List<IContent>> sub) {
                    // Each batch loadQuickNews stores is pushed to the subscriber as it arrives;
                    // an exception thrown there skips the onCompleted that follows.
                    loadQuickNews(sub, count, true);
                    sub.onCompleted();
                }
            });
        }
        // Same arrangement as update: network work on io, callbacks on the main thread,
        // unsubscription on the calling thread.
        mQuickObs.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mQuickSubs);
        return mQuickObs;
    }

    /**
     * Blocking loader that returns null when offline. A signed-in user gets one request for count
     * entries from the whole stream, mixed or plain by the mix flag. Otherwise each preferred
     * source is requested separately. Every batch is stored through saveMixResponce, pushed to
     * sub, appended to the result and announced by local broadcast.
     */
    public List<IContent> loadQuickNews(Subscriber<? super List<IContent>> sub, int count, boolean mix) {
        Timber.d("loadQuickNews : %d", count);
        List<IContent> res;
        final Context context = Appz.getAppContext();
        MixResponse responce;
        long newerThan;
        int num;
        int total = 0;
        if (isOffline()) {
            res = null;
        } else {
            // The capacity is only a sizing hint; the list grows as batches arrive.
            res = new ArrayList<IContent>(count * 2);
            if (Cfg.getInstance().isFeedlyUserSignedIn()) {
                newerThan = 0L;
                if (mix) {
                    responce = mApi.getMixFeeds(count, null, false, newerThan, null);
                } else {
                    responce = mApi.getFeeds(count, false, newerThan, null);
                }

                total = responce.items.size();
                List<IContent> contents = saveMixResponce(responce);
                sub.onNext(contents);
                res.addAll(contents);
                notifyLockServiceNewFeedsAdded(context);
            } else {
                List<String> feedlySources = mFeedlyPreferences.getSources();
                final int feedsCount = feedlySources.size();
                Timber.d("loadQuickNews feedsCount=%d", feedsCount);
                // Without sign-in and without preferred sources there is nothing to request, so
                // the load fails instead of returning an empty list.
                if (feedsCount <= 0) {
                    throw new IllegalStateException("No feeds to load");
                }
                // Items per source are capped at 3. For example, count 5 with 2 sources gives
                // min(3, 5/2+1) = 3, and count 5 with 10 sources gives 1.
                num = Math.min(3, count / feedsCount + 1);
                for (String sourceId : feedlySources) {
                    if (!mSourcesDao.has(sourceId)) {
                        Timber.d("Load sourceId %s", sourceId);
                        SubscriptionFeedly source = mApi.loadSubscription(sourceId);
                        Timber.d("Load source loaded [%s]", source);
                        mSourcesDao.add(source);
                    }
                    if (mix) {
                        responce = mApi.getMixFeeds(num, sourceId, false, 0l, null);
                    } else {
                        responce = mApi.getSubscriptionFeeds(num, false, sourceId);
                    }
                    // A null response skips that source. total counts every item the server sent,
                    // including ones the DAO then rejects.
                    if (responce != null) {
                        total += responce.items != null ? responce.items.size() : 0;
                        List<IContent> contents = saveMixResponce(responce);
                        sub.onNext(contents);
                        res.addAll(contents);
                        notifyLockServiceNewFeedsAdded(context);
                    }

                }
            }
            // The analytics value is the number of entries actually stored and emitted, not the
            // number received.
            AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "ok", null, res.size());
            Timber.d("Feeds downloaded %d size. New added %d size.", total, res.size());
        }
        return res;
    }

    /**
     * Converts and stores the items in order, all stamped with one load time, and stops at the
     * first item the DAO refuses to add. For example, with items A, B, C where B is already
     * stored, the result is [A] and C is never stored. A null response or null items give an empty
     * list.
     */
    private List<IContent> saveMixResponce(MixResponse responce) {
        IContent feed = null;
        List<IContent> res;
        if (responce != null && responce.items != null) {
            res = new ArrayList<IContent>(responce.items.size());
        } else {
            res = new ArrayList<IContent>(0);
        }
        long loadedTime = System.currentTimeMillis();
        if (responce != null && responce.items != null) {
            for (FeedFeedly f : responce.items) {
                feed = saveFeedFeedly(f, feed, loadedTime);

                if (feed != null) {
                    res.add(feed);
                } else {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Converts the item, normalizes its image URL, stamps the load time and returns null when the
     * DAO add returns false, which tells saveMixResponce to stop.
     */
    private IContent saveFeedFeedly(FeedFeedly f, IContent feed, long loadedTime) {
        feed = mConverter.convert(f);
        feed.setImage(decodeImageUrl(feed.getImage()));
        feed.setLoadedDate(loadedTime);
        if (!mFeedsDao.add(feed)) {
            return null;
        }
        return feed;
    }

    /**
     * Broadcasts ACTION_REFRESH_DATA through LocalBroadcastManager, so only receivers in this app
     * process are told to reload.
     */
    private static void notifyLockServiceNewFeedsAdded(Context c) {
        Appz.showToastError("Notify Lock Service");
        Timber.d("notifyLockServiceNewFeedsAdded");
        Intent localIntent = new Intent(NetworkApiService.ACTION_REFRESH_DATA);
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntent);
    }

    /**
     * Returns null for null, empty, "none", "null" or one fixed placeholder image address.
     * Otherwise it cuts the query string, turns every "https" into "http" and, for techcrunch
     * images, adds a width. For example, an https techcrunch image with a query and mWidth 540
     * loses the query, switches to http and ends with "?w=540".
     */
    public String decodeImageUrl(String image) {
        try {
            if (image == null) {
                return null;
            }
            if (image.length() == 0) {
                return null;
            }
            if (image.equals("none")) {
                return null;
            }
            if (image.equals("null")) {
                return null;
            }
            if (image.equals("http://rack.3.mshcdn.com/assets/feed-tw-c89a30ce10c5caefd66a400b7c597235.jpg")) {
                return null;
            }
            int pos = image.indexOf("?");
            // Requiring pos > 0 means a string that starts with "?" keeps its text.
            if (pos > 0) {
                image = image.substring(0, image.indexOf("?"));
            }
        } catch (Exception e) {
            // ignored
        }
        // replace changes every "https" substring, not only the scheme.
        image = image.replace("https", "http");
        if (image.contains("techcrunch")) {
            image += "?w=" + mWidth;
        }
        return image;
    }

}
