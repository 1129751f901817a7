/*
 * Runs as a started Android service that turns incoming intents into background network jobs.
 * onHandleIntent reads the job name from an extra and queues a runnable on a static executor: feed
 * loads, mark-read and auto update share one single-threaded pool, and subscription changes use
 * another. Feed loads either query the Insta and Feedly clients per stream and store new items
 * through ContentManager, or hand off to MixFeedlyManager when no stream is connected. Newly
 * stored items trigger a local ACTION_REFRESH_DATA broadcast in batches of 30 plus one for the
 * remainder. Static helpers build the start intents, read error codes from server JSON and
 * normalise image URLs; width, session_token and instaApi are static and shared by every caller.
 */
package com.lantaro.core.api;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lantaro.core.Appz;
import com.lantaro.core.Binfo;
import com.lantaro.core.Config;
import com.lantaro.core.api.feedly.FeedlyClient;
import com.lantaro.core.api.feedly.FeedlyManager;
import com.lantaro.core.api.feedly.IdsResponse;
import com.lantaro.core.api.feedly.MixFeedlyManager;
import com.lantaro.core.api.feedly.models.CategoryFeedly;
import com.lantaro.core.api.feedly.models.FeedFeedly;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.MixResponse;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.api.insta.InstagramClient;
import com.lantaro.core.api.insta.models.InstaFeedResponce;
import com.lantaro.core.api.insta.models.InstaPost;
import com.lantaro.core.base.WeakRunnable;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.converters.FeedlyContentConverter;
import com.lantaro.core.models.converters.InstaContentConverter;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IUserDAO;
import com.lantaro.core.utils.network.NetworkUtil;
import com.squareup.leakcanary.RefWatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.RetrofitError;

import rx.Subscriber;

import timber.log.Timber;

/**
 * onStartCommand dispatches each intent on the main thread, and the work runs later on the
 * executors. Each runnable receives the service through setContextWR and casts contextWR.get()
 * back to NetworkApiService, so the context passed to it must be this service.
 */
public class NetworkApiService extends Service {
    /**
     * Codes that checkError stores in ErrorResult.code. ERROR_CODE_SUCCESS is the default and
     * ERROR_CODE_HTML_ERROR is set locally for HTML bodies; any other value is copied as-is from
     * the server's status field.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_INVALID_REQUEST_FORMAT = 1;
    public static final int ERROR_CODE_AUTHR_EQUIRED = 4;
    public static final int ERROR_CODE_FEEDLY_EXPIRED = 5;
    public static final int ERROR_VALIDATION_ERROR = 3;
    public static final int ERROR_CODE_HTML_ERROR = 10;
    /**
     * Extra keys read by onHandleIntent. The action key picks the job, while the source id, stream
     * id and enable flag are read only by the source edit and feed branches.
     */
    public static final String EXTRA_KEY_SERVERAPI_ACTION = "EXTRA_KEY_SERVERAPI_ACTION";
    public static final String EXTRA_KEY_SERVERAPI_SOURCE_ID = "source_id";
    public static final String EXTRA_KEY_SERVERAPI_STREAM_ID = "stream_id";
    public static final String EXTRA_KEY_SERVERAPI_SOURCE_ENABLE = "source_enable";
    public static final String SERVER_API_URL_STAGING = "http://staging.example";
    public static final String SERVER_API_URL_NEW_API = "http://newapi.example";
    public static final String SERVER_API_URL_REAL = "http://203.0.113.10";
    private static final boolean Logging = true;
    /**
     * Values for the action extra. onHandleIntent dispatches only autoupdate, gcm, source edit,
     * addall, feeds, feeds_old, mark read and cancel_all; it ignores the other values.
     */
    public static String ACTION_SERVERAPI_USER_LOGIN = "serverapi_user_login";
    public static String ACTION_SERVERAPI_SOURCE_VIEW = "serverapi_source_view";
    public static String ACTION_SERVERAPI_SOURCE_EDIT = "serverapi_source_edit";
    public static String ACTION_SERVERAPI_SOURCE_LIST = "serverapi_source_list";
    public static String ACTION_SERVERAPI_SUBSCRIBE_TOALL = "serverapi_source_addall";
    public static String ACTION_SERVERAPI_FEEDS = "serverapi_feeds";
    public static String ACTION_SERVERAPI_FEEDS_OLD = "serverapi_feeds_old";
    public static String ACTION_SERVERAPI_GCM = "serverapi_gcm";
    public static String ACTION_SERVERAPI_AUTOUPDATE = "serverapi_autoupdate";
    public static String ACTION_SERVERAPI_FEEDS_MARK_READ = "serverapi_feeds_mark_read";
    public static String ACTION_SERVERAPI_CANCEL_ALL = "cancel_all";
    public static String ACTION_SERVERAPI_USER_CONFIGURATION = "serverapi_user_configuration";
    public static String ACTION_SERVERAPI_ADS_STAT = "serverapi_ads_stat";
    public static String ACTION_SERVERAPI_USER_INFO = "serverapi_user_info";
    public static String SERVER_API_URL = SERVER_API_URL_REAL;

    static {
        // Static initialisers run in text order, so this block sets SERVER_API_URL before the
        // endpoint constants below are concatenated from it. Moving it below them would build
        // every endpoint from the default value set on the field.
        if (Config.IS_STAGING) {
            SERVER_API_URL = SERVER_API_URL_NEW_API;
        } else {
            SERVER_API_URL = SERVER_API_URL_REAL;
        }
    }

    /**
     * These endpoints are computed once at class load because SERVER_API_URL is not final. A later
     * change to SERVER_API_URL does not reach them.
     */
    public static final String SERVER_USER_LOGIN_ACTION_URL = SERVER_API_URL + "/api/user/loginbyudid/";
    public static final String SERVER_SOURCE_LIST_URL = SERVER_API_URL + "/api/source/list/";
    public static final String SERVER_FEED_LIST_URL = SERVER_API_URL + "/api/feed/list/from/";
    public static final String SERVER_FEED_MARK = SERVER_API_URL + "/api/feed/mark";
    public static final String SERVER_SOURCES_SEARCH_URL = SERVER_API_URL + "/api/feed/search/";
    public final static String SERVER_SOURCE_VIEW_URL = SERVER_API_URL + "/api/source/view/";
    public final static String SERVER_SOURCE_EDIT_URL = SERVER_API_URL + "/api/source/edit/";

    private static String cookie;

    /**
     * One token for the whole process. LogOut clears it, and getSessionToken calls userLogin when
     * it is null.
     */
    private static String session_token = null;

    static {
        // Turns off Apache HTTP wire and header logging for the whole process, both in
        // java.util.logging and through commons-logging system properties.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.OFF);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.OFF);
        System.setProperty("org.apache.commons.logging.Log", "");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "false");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "error");
    }

    /**
     * Half the screen width, set in onCreate and, if still 0, in cacheImageFeed. decodeImageUrl
     * appends it as a w parameter, so it reads 0 if called before either has run.
     */
    private static int width;

    public static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Both queues are unbounded. A ThreadPoolExecutor adds threads beyond its core size only when
     * its queue is full, so these pools never grow past their core size.
     */
    private static final BlockingQueue<Runnable> mFeedListQ = new LinkedBlockingQueue<Runnable>();
    private static final BlockingQueue<Runnable> mSubscribeQ = new LinkedBlockingQueue<Runnable>();
    // Creates a thread pool manager
    private static final ThreadPoolExecutor mFeedListTP = new ThreadPoolExecutor(
            1,       // Initial pool size
            1,       // Max pool size
            1,
            Config.KEEP_ALIVE_TIME_UNIT, mFeedListQ);

    /**
     * With one worker each, feed loads, mark-read and auto update run strictly one after another,
     * and so do subscription edits. The two pools still run in parallel with each other.
     */
    private static final ThreadPoolExecutor mSubscribeTP = new ThreadPoolExecutor(
            1,       // Initial pool size
            1,       // Max pool size
            1,
            Config.KEEP_ALIVE_TIME_UNIT, mSubscribeQ);

    private static final BlockingQueue<Runnable> mCacheFeedImageQ = new LinkedBlockingQueue<Runnable>();
    /**
     * The pool starts NUMBER_OF_CORES threads. Because its queue is unbounded, the maximum of at
     * least 4 only applies on a machine with fewer cores, where it is still never reached.
     */
    private static final ThreadPoolExecutor mCacheFeedImageTP = new ThreadPoolExecutor(
            NUMBER_OF_CORES,       // Initial pool size
            Math.max(NUMBER_OF_CORES, 4),       // Max pool size
            Config.KEEP_ALIVE_TIME,
            Config.KEEP_ALIVE_TIME_UNIT, mCacheFeedImageQ);

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process receive it.
     */
    public static final String ACTION_REFRESH_DATA = "network_service:refresh_data";

    /**
     * Written on the main thread in onCreate and on a worker thread by the four-argument
     * feedListAction, hence volatile.
     */
    private volatile boolean isNetworkAvailable;
    /**
     * Overwritten by every intent, so its value only means something inside the onHandleIntent
     * call that set it.
     */
    private String mAction;
    /**
     * Created in onCreate and recreated by the feed methods if null. SubscribeToAllRunnable reads
     * it from the service instance.
     */
    private FeedlyClient feedlyClient;
    /**
     * Created lazily by instaFeed on its first call and reused afterwards.
     */
    private static InstagramClient instaApi;

    /**
     * Runs before the first onStartCommand, so feedlyClient and width are ready before any
     * runnable is queued.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate:");
        feedlyClient = new FeedlyClient();
        width = Cfg.getInstance().getScreenWidth() / 2;
        isNetworkAvailable = NetworkUtil.isNetworkAvailable(this);
    }

    /**
     * onHandleIntent only queues work, so this returns at once. The superclass result,
     * START_STICKY on current targets, lets the system restart the service with a null intent,
     * which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean state = Cfg.getInstance().isKeyguardEnabled();
        Timber.d("onStartCommand %b", state);
        onHandleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Runs on the main thread and only reads extras and queues runnables, so every network call it
     * starts happens on an executor thread.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Timber.w("onHandleIntent: intent is NULL");
            return;
        }

        Bundle extras = intent.getExtras();
        Timber.i("onHandleIntent:" + extras);

        // Default job when the action extra is absent, so an intent with no extras starts a full
        // feed load.
        mAction = ACTION_SERVERAPI_FEEDS;

        // The action comes only from the extra, never from Intent.getAction(), so every intent
        // builder here, cancelAllRequestsIntent included, puts the action in the extra.
        if (extras != null && extras.containsKey(EXTRA_KEY_SERVERAPI_ACTION)) {
            mAction = extras.getString(EXTRA_KEY_SERVERAPI_ACTION);
        }

        // The key can be present with a null value, and then getString returns null.
        if (mAction == null) {
            Timber.w("onHandleIntent: action is NULL");
            return;
        }

        Timber.i("onHandleIntent: action = " + mAction);

        if (mAction.equals(ACTION_SERVERAPI_AUTOUPDATE)) {
            mFeedListTP.execute(new HandleAutoUpdateRunnable(this, intent));
        } else if (mAction.equals(ACTION_SERVERAPI_GCM)) {
            mFeedListTP.execute(new HandleGCMRunnable(this, intent));
        } else if (mAction.equals(ACTION_SERVERAPI_SOURCE_EDIT)) {
            // extras cannot be null here because the source edit action could only have come from
            // it. An empty id drops the request.
            String id = "";
            boolean enable = true;
            if (extras.containsKey(EXTRA_KEY_SERVERAPI_SOURCE_ID)) {
                id = extras.getString(EXTRA_KEY_SERVERAPI_SOURCE_ID);
            }
            if (extras.containsKey(EXTRA_KEY_SERVERAPI_SOURCE_ENABLE)) {
                enable = extras.getBoolean(EXTRA_KEY_SERVERAPI_SOURCE_ENABLE);
            }
            Timber.d(String.format("source edit:sourceId=%s,enable=%s", id, enable));
            if (id.length() > 0) {
                // Subscription edits go to their own pool so they do not wait behind a long feed
                // load.
                mSubscribeTP.execute(new SubscribeRunnable(this, id, enable));
            }
        } else if (mAction.equals(ACTION_SERVERAPI_SUBSCRIBE_TOALL)) {
            Timber.d("source addall");
            mSubscribeTP.execute(new SubscribeToAllRunnable(this));
        } else if (mAction.equals(ACTION_SERVERAPI_FEEDS)) {
            // In feedListAction, stream id "1" selects the Insta branch and "0" the Feedly branch;
            // a null stream id runs both, and a null source id loads every source.
            String sourceId = null;
            if (extras != null && extras.containsKey(EXTRA_KEY_SERVERAPI_SOURCE_ID)) {
                sourceId = extras.getString(EXTRA_KEY_SERVERAPI_SOURCE_ID);
            }
            String streamId = null;
            if (extras != null && extras.containsKey(EXTRA_KEY_SERVERAPI_STREAM_ID)) {
                streamId = extras.getString(EXTRA_KEY_SERVERAPI_STREAM_ID);
            }
            mFeedListTP.execute(new FeedListRunnable(this, streamId, sourceId));
        } else if (mAction.equals(ACTION_SERVERAPI_FEEDS_OLD)) {
            // FeedListRunnable in old-news mode computes its start offset from
            // ContentManager.getFromLastLoaded.
            mFeedListTP.execute(new FeedListRunnable(this, true));
        } else if (mAction.equals(ACTION_SERVERAPI_FEEDS_MARK_READ)) {
            mFeedListTP.execute(new FeedMarkRunnable(this));
        } else if (mAction.equals(ACTION_SERVERAPI_CANCEL_ALL)) {
            Timber.d("cancel all tasks...");
            // Cancel drains the queues so queued feed tasks are dropped, while a running one
            // finishes. Both pools are static and final, so they stay open for later requests;
            // the subscribe pool is not touched.
            mFeedListQ.clear();
            mFeedListTP.purge();
            mCacheFeedImageQ.clear();
            mCacheFeedImageTP.purge();
            // Stops the service after the queues are cleared; runnables already executing keep
            // running on their pool threads.
            stopSelf();
        }

    }

    /**
     * Starts at try 1. The four-argument form returns "No connection" when offline and otherwise
     * null, which SubscribeRunnable treats as success.
     */
    public String sourceEditAction(String id, boolean isSubsribe, Context c) {
        return sourceEditAction(id, isSubsribe, c, 1);
    }

    public String sourceEditAction(String id, boolean isSubsribe, Context c, int tryNum) {
        String resStr = null;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return "No connection";
        }

        return resStr;
    }

    public static String sourceViewAction(int sourceId, Context c) {
        return null;
    }

    /**
     * Returns null when nothing is read or the request succeeded, otherwise an error text. It
     * gathers the server ids of locally read contents and sends them in a single markAsRead call.
     * ContentManager.markRead runs only on status 200.
     */
    public String feedMarkAction(Context c) {
        String resStr = null;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            return "No connection";
        }
        List<IContent> contents = ContentManager.getInstance().getReadContents();
        if (contents.size() > 0) {
            List<String> idsList = new ArrayList<>();
            for (IContent content : contents) {
                idsList.add(content.getServerId());
            }
            int res = 0;
            if (feedlyClient == null) {
                feedlyClient = new FeedlyClient();
            }
            if (feedlyClient != null) {
                try {
                    Timber.d("tag", "markAsRead ids = " + idsList);
                    // If markAsRead throws, res stays 0 and the exception message becomes the
                    // result.
                    res = feedlyClient.markAsRead(idsList).getStatus();
                } catch (RetrofitError retrofitError) {
                    resStr = "MarkAsRead error: " + retrofitError.getMessage();
                    Timber.e("tag", "markAsRead retrofitError: " + retrofitError.getMessage());
                } catch (Exception e) {
                    resStr = "MarkAsRead error: " + e.getMessage();
                    Timber.e("tag", "markAsRead error: " + e.getMessage());
                }
            }
            Timber.d("feedMarkAction res=" + res);
            if (res == 200) {
                ContentManager.getInstance().markRead(contents);
            } else if (resStr == null) {
                resStr = "MarkAsRead failed";
            }
        } else {
            Timber.d("No feeds to mark read.");
        }


        return resStr;
    }

    public String feedMarkAction(String ids, Context c, int tryNum) {
        return null;
    }

    private static void checkLogin(Context c) {
    }


    /**
     * Sums the counts returned by the stream loaders. Each loader returns -1 when offline, so with
     * both streams signed in and no network the result is -2. The mix branch adds nothing to res.
     */
    private int feedListAction(Context c, final int from, int count, final String streamId, final String sourceId, boolean bgRefresh) {
        int res = 0;

        if (Cfg.getInstance().isStreamConnected()) {
            if (Cfg.getInstance().isInstaUserSignedIn() && (streamId == null || streamId.equalsIgnoreCase("1"))) {
                Timber.i("load Insta feed:");
                // isFirstLoading is true while no Insta users are stored, which makes instaFeed
                // page back until 60 posts are stored.
                res += instaFeed(c, null, count, 1, sourceId, ContentManager.getInstance().instaUsers().getCount() == 0);
            }
            if (Cfg.getInstance().isFeedlyUserSignedIn() && (streamId == null || streamId.equalsIgnoreCase("0"))) {
                Timber.i("load Feedly");
                if (feedlyClient == null) {
                    feedlyClient = new FeedlyClient();
                }
                // bgRefresh is passed as the cache flag, which lets feedlyListIds collect ids even
                // without Wi-Fi.
                res += feedlyListIds(c, from, count, 1, feedlyClient, sourceId, bgRefresh, null);
            }
        } else {
            Timber.i("load Mix");
            // Results reach this subscriber, whose onNext ignores them. onCompleted only records
            // the update time, and onError logs the failure.
            MixFeedlyManager.getInstance().quickLoad(new Subscriber<List<IContent>>() {
                @Override
                public void onCompleted() {
                    Timber.d("refreshFeed: Complete");
                    Cfg.getInstance().setLastUpdateTime(getApplicationContext(), System.currentTimeMillis());
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, "refreshFeed: Some error on update: %s", e.getLocalizedMessage());
                    e.printStackTrace();
                }

                @Override
                public void onNext(List<IContent> iContents) {
                }
            }, 10);
        }

        return res;
    }

    /**
     * Returns -1 when offline or when no response arrived, otherwise the number of newly stored
     * posts, including posts from recursive pages. In debug builds a RetrofitError is rethrown
     * instead of returning.
     */
    public static int instaFeed(Context context, String maxId, int count, int tryNum, String sourceId, boolean isFirstLoading) {
        Timber.d("instaFeed: %s-%d-%s", maxId, count, sourceId);
        int total = 0;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Timber.d("instaFeed: no network return");
            return -1;
        }
        int newCount = -1;
        int lastNotifyed = 0;
        InstaFeedResponce responce = null;
        if (instaApi == null) {
            instaApi = new InstagramClient();
        }
        try {
            // Reads the newest stored post (offset 0, one item) to choose between an incremental
            // request and a full one.
            List<IContent> contents = ContentManager.getInstance().instaFeed().getFeeds(0, 1);
            // maxId set requests the next page. Otherwise, when this is not a first load and a
            // post is stored, it requests posts relative to that post's server id; in every other
            // case it makes a fresh request with count raised to at least 10, so count 5 on an
            // empty store becomes feed(10).
            if ((!isFirstLoading && contents.size() != 0) || maxId != null) {
                if (maxId == null) {
                    IContent firstContent = null;
                    String s = null;
                    if ((firstContent = contents.get(0)) != null) {
                        s = firstContent.getServerId();
                    }
                    responce = instaApi.feed(count, s);
                } else {
                    responce = instaApi.feedNext(count, maxId);
                }
            } else {
                if (count < 10) {
                    count = 10;
                }
                responce = instaApi.feed(count);
            }
        } catch (RetrofitError re) {
            Timber.e(re, "instaFeed getFeedIds error: %s", re.getMessage());
            AnalyticsManager.getInstance().trackEvent("App", "load_insta_posts", "re_" + re.getMessage());
            if (Binfo.isDebug()) {
                throw re;
            }
        }
        if (responce != null) {
            // Only a top-level call for the whole stream (no maxId, no sourceId) records the
            // update time and reschedules the alarm; recursive pages and single-source loads do
            // not.
            if (maxId == null && sourceId == null) {
                Cfg.getInstance().setLastUpdateTime(context, System.currentTimeMillis());
                Appz.rescheduleNextAlarmManager();
            }
            // Every post in this page gets the same loaded time.
            long loadedDate = System.currentTimeMillis();
            if (responce.contents != null) {
                total = responce.contents.size();
                Timber.d("instaFeed load content get total = %d, next_max_id=%s", total, responce.pagination.next_max_id);
                if (responce == null && responce.contents == null) {
                    return 0;
                } else {
                    newCount = 0;
                    // The scan stops at the first post already stored, so posts after it in the
                    // page are never examined.
                    for (InstaPost feed : responce.contents) {
                        boolean hasItem = ContentManager.getInstance().instaFeed().has(feed.id);
                        if (hasItem) {
                            Timber.d("instaFeed don't load content get = %s break;", feed);
                            break;
                        } else {
                            Timber.d("instaFeed load content get = %s", feed);
                            IContent c = new InstaContentConverter().convert(feed);
                            c.setImage(decodeImageUrl(c.getImage()));
                            c.setLoadedDate(loadedDate);
                            boolean r = ContentManager.getInstance().instaFeed().add(c);
                            if (r) {
                                newCount++;
                            }
                            // Broadcasts after every 30 new posts. For example, 70 new posts
                            // notify at 30 and 60 here, and once more after the loop for the last
                            // 10.
                            if (newCount - lastNotifyed >= 30) {
                                lastNotifyed = newCount;
                                Timber.d("instaFeed notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
                                notifyLockServiceNewFeedsAdded(context);
                            }
                        }
                    }
                    if (newCount > lastNotifyed) {
                        Timber.d("instaFeed notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
                        notifyLockServiceNewFeedsAdded(context);
                    }
                    // On a first load the pages keep coming until 60 posts are stored or there is
                    // no next page, and each recursion adds its own new count; a page that hits a
                    // stored post still recurses if the total is under 60.
                    if (isFirstLoading && responce.pagination.next_max_id != null
                            && ContentManager.getInstance().instaFeed().getAllCount() < 60) {
                        newCount += instaFeed(context, responce.pagination.next_max_id, count, tryNum + 1, sourceId, isFirstLoading);
                        return newCount;
                    }
                }
            }
        }
        // A call that recursed has already returned above, so only the last page of a chain
        // reaches these reports, and it reports that page's own counts.
        AnalyticsManager.getInstance().trackEvent("App", "load_insta_posts", "ok", null, newCount);
        checkLogin(context);
        Appz.showToastError(String.format("Insta Feeds downloaded %s size. New added %s size.", total, newCount));
        return newCount;
    }

    /**
     * Works in two passes. First it walks each source, asks for up to 30 entry ids and collects
     * the ids not yet stored. Then it fetches every collected entry in one getFeeds call, converts
     * them and stores them. New items go to sub in batches of 30 when a subscriber is given;
     * otherwise a local broadcast is sent. Returns -1 when offline.
     */
    public static int feedlyListIds(Context context, final int from, int count, int tryNum, FeedlyClient feedlyClient, final String sourceId, boolean cache, Subscriber<? super List<IContent>> sub) {
        Timber.d("feedlyListIds feedlyCient:" + from + "-" + count + "-" + sourceId);
        int total = 0;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        }
        int newCount = -1;
        int lastNotifyed = 0;
        List<IContent> notifyList = null;
        if (feedlyClient == null) {
            feedlyClient = new FeedlyClient();
        }
        boolean successRequest = true;
        if (feedlyClient != null) {

            final List<String> entryIds = new ArrayList<>(60);
            List<String> sources = null;
            // Without a sourceId, every source in the Feedly preferences is walked, loading the
            // preferences through loadPreferencesCT if they are not loaded yet. The list is copied
            // so the loop does not iterate the preferences' own collection.
            if (sourceId == null) {
                FeedlyPreferences prefs = FeedlyManager.getInstance().getFeedlyPreferences();
                if (!prefs.isLoaded()) {
                    prefs = FeedlyManager.getInstance().loadPreferencesCT();
                }
                sources = new ArrayList<>(prefs.getSources());
            } else {
                sources = new ArrayList<>(1);
                sources.add(sourceId);
            }
            newCount = 0;
            // Store size taken once before the loop. Zero means an empty store, which allows ids
            // to be collected without Wi-Fi.
            long all = ContentManager.getInstance().getAllCount();

            Timber.i("feedlyListIds sources:[%s]", sources);
            IUserDAO sourceDao = ContentManager.getInstance().feedlySources();

            for (String _sourceId : sources) {
                // A source not yet in the local source table is fetched and stored before its ids
                // are requested.
                if (!sourceDao.has(_sourceId)) {
                    Timber.d("Load sourceId %s", _sourceId);
                    SubscriptionFeedly source = feedlyClient.loadSubscription(_sourceId);
                    Timber.d("Load source loaded [%s]", source);
                    sourceDao.add(source);
                }
                IdsResponse responce = null;
                try {
                    responce = feedlyClient.getFeedIds(30, false, _sourceId);
                } catch (RetrofitError re) {
                    // Any id request failure keeps the update time and alarm from being refreshed
                    // after the loop.
                    successRequest = false;
                    newCount = -1;
                    Timber.e(re, "feedlyListIds getFeedIds error: %s", re.getMessage());
                    AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "re_" + re.getMessage());
                    if (Binfo.isDebug()) {
                        throw re;
                    }
                }

                Timber.d("feedlyListIds source[%s] res[%s]", _sourceId, responce);

                // A source that returned nothing is skipped, and the loop moves on to the next
                // one.
                if (responce == null || responce.ids == null) {
                    continue;
                }

                // Overwritten for each source, so the final toast shows the id count of the last
                // source that answered.
                total = responce.ids.size();

                if (responce == null && responce.ids == null) {
                    Timber.w("feedlyListIds response is null or empty");
                    break;
                } else {
                    // Stops at the first id already stored, so older ids in this source are not
                    // examined.
                    for (String feed_id : responce.ids) {
                        boolean hasItem = ContentManager.getInstance().feedlyFeed().has(feed_id);
                        if (hasItem) {
                            Timber.v("feedlyListIds DO NOT load content get = %s break;", feed_id);
                            break;
                        } else {
                            // Ids are collected only when cache is set, Wi-Fi is up or the store
                            // is empty. For example, auto update (cache false) on mobile data with
                            // 200 stored items counts 1 for each source that has an unseen id and
                            // fetches nothing from it.
                            if (cache || NetworkUtil.isConnectionWiFi(context) || all == 0) {
                                entryIds.add(feed_id);
                            } else {
                                Timber.w("feedlyListIds not load content get = %s, cache=%b, wifi=%b, all=%d", feed_id, cache, NetworkUtil.isConnectionWiFi(context), all);
                                newCount++;
                                break;
                            }
                        }
                    }
                }
            }
            Timber.d("feedlyListIds load content ids[%s]", entryIds);
            List<IContent> l = null;
            if (entryIds.size() > 0) {
                // One batched request for the entries of all sources together.
                List<FeedFeedly> feeds = feedlyClient.getFeeds(entryIds);
                if (feeds != null && feeds.size() > 0) {
                    l = new FeedlyContentConverter().convert(feeds);
                }
            }
            Timber.d("feedlyListIds load content result[" + (l == null ? 0 : l.size()) + "]");
            long loadedDate = System.currentTimeMillis();
            if (l != null) {
                for (IContent c : l) {
                    c.setImage(decodeImageUrl(c.getImage()));
                    c.setLoadedDate(loadedDate);
                    boolean r = ContentManager.getInstance().feedlyFeed().add(c);
                    if (r) {
                        newCount++;
                        // Created when the first item of a batch is stored and set back to null
                        // after it is handed to sub, so each batch gets a new list.
                        if (notifyList == null) {
                            notifyList = new ArrayList<>(30);
                        }
                        notifyList.add(c);
                    }
                    if (newCount - lastNotifyed >= 30) {
                        lastNotifyed = newCount;
                        Timber.d("feedlyListIds notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
                        if (sub != null) {
                            sub.onNext(notifyList);
                            notifyList = null;
                        } else {
                            notifyLockServiceNewFeedsAdded(context);
                        }
                    }
                }
            }

        }
        // Stays true when every id request succeeded, even if nothing new was stored.
        if (successRequest) {
            Cfg.getInstance().setLastUpdateTime(context, System.currentTimeMillis());
            Appz.rescheduleNextAlarmManager();
        }
        if (newCount > lastNotifyed) {
            Timber.d("feedlyListIds notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
            if (sub != null) {
                sub.onNext(notifyList);
            } else {
                notifyLockServiceNewFeedsAdded(context);
            }
        }
        AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "ok", null, newCount);
        checkLogin(context);
        // Runs after the new items are stored and the notifications are sent.
        ContentManager.getInstance().feedlyFeed().clearOld();
        Appz.showToastError(String.format("Feeds downloaded %s size. New added %s size.", total, newCount));
        return newCount;
    }


    /**
     * Loads a page of the stream in one request instead of ids then entries. With from above 1 and
     * a saved continuation, it resumes paging. With from 0 after a previous update, it asks only
     * for entries newer than the newest stored item. With a sourceId, it requests that
     * subscription instead and ignores both. from 1 uses neither. Returns -1 when offline or when
     * no response or no items arrived.
     */
    public static int feedlyList(Context context, int from, int count, int tryNum, FeedlyClient feedlyClient, ContentResolver contentResolver, String sourceId) {
        Timber.d("feedlyList feedlyCient: %s - %s - %s -", from, count, sourceId);
        int total = 0;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        }
        int newCount = -1;
        int lastNotifyed = 0;
        MixResponse responce = null;
        if (feedlyClient == null) {
            feedlyClient = new FeedlyClient();
        }
        if (feedlyClient != null) {
            long newerThan = 0;
            String continuation = null;
            if (from > 1 && Cfg.getInstance().getFeedlyContinuation() != null) {
                continuation = Cfg.getInstance().getFeedlyContinuation();
            } else if (from == 0 && Cfg.getInstance().getLastUpdateTime() > 0) {
                IContent lastLoadedContent = null;
                if ((lastLoadedContent = ContentManager.getInstance().getNewestContent()) != null) {
                    newerThan = lastLoadedContent.getDate();
                }
            }
            try {

                if (sourceId == null) {
                    responce = feedlyClient.getFeeds(count, false, newerThan, continuation);
                } else {
                    responce = feedlyClient.getSubscriptionFeeds(count, false, sourceId);
                }

            } catch (RetrofitError re) {
                Timber.e(re, "Feedly getFeeds error: %s", re.getMessage());
                AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "re_" + re.getMessage());
            } catch (Exception e) {
                Timber.e(e, "Feedly getFeeds some error: %s", e.getMessage());
                AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "e_" + e.getMessage());
            }
            if (responce != null) {
                long loadedTime = System.currentTimeMillis();
                // Only the first page of the unfiltered stream moves the update time and alarm
                // forward.
                if (from == 0 && sourceId == null) {
                    Cfg.getInstance().setLastUpdateTime(context, loadedTime);
                    Appz.rescheduleNextAlarmManager();
                }
                // The continuation is saved only for the unfiltered stream, so a single-source
                // page cannot overwrite the paging position.
                if (responce.continuation != null && sourceId == null) {
                    Cfg.getInstance().put(context, "feedly_continuation", responce.continuation);
                }
                if (responce.items != null) {
                    total = responce.items.size();
                    newCount = 0;
                    FeedlyContentConverter converter = new FeedlyContentConverter();
                    for (FeedFeedly f : responce.items) {
                        IContent c = converter.convert(f);
                        c.setImage(decodeImageUrl(c.getImage()));
                        c.setLoadedDate(loadedTime);
                        // Counts an item only when addContent reports it as stored.
                        boolean r = ContentManager.getInstance().addContent(c);
                        if (r) {
                            newCount++;
                        }
                        if (newCount - lastNotifyed >= 30) {
                            lastNotifyed = newCount;
                            Timber.d("notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
                            notifyLockServiceNewFeedsAdded(context);
                        }
                    }
                    if (newCount > lastNotifyed) {
                        Timber.d("notifyLockServiceNewFeedsAdded new=%d, lastNotified=%d", newCount, lastNotifyed);
                        notifyLockServiceNewFeedsAdded(context);
                    }
                }
            }
        }

        AnalyticsManager.getInstance().trackEvent("App", "load_feedly_feeds", "ok", null, newCount);
        checkLogin(context);
        Appz.showToastError("Feeds downloaded " + total + " size. New added " + newCount + " size.");

        return newCount;
    }

    private int feedListAction(Context c, int from, int count, int tryNum) {
        Timber.d("feedListAction:" + from + "-" + count);
        // Refreshes the shared isNetworkAvailable flag before checking it.
        isNetworkAvailable = NetworkUtil.isNetworkAvailable(c);
        if (!isNetworkAvailable) {
            return -1;
        }
        return -1;
    }

    /**
     * Called from worker threads. LocalBroadcastManager delivers the broadcast to receivers on the
     * main thread.
     */
    public static void notifyLockServiceNewFeedsAdded(Context c) {
        Appz.showToastError("Notify Lock Service");
        Timber.d("notifyLockServiceNewFeedsAdded");

        // Construct an Intent that contains the type of data to update
        Intent localIntent = new Intent(ACTION_REFRESH_DATA);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntent);

    }

    public static SubsResult getSourceListAction(Context c, String searchStr) {
        return getSourceListAction(c, searchStr, 1);
    }

    public static SubsResult getSourceListAction(Context c, String searchStr, int tryNum) {
        return null;
    }

    /**
     * Formats the current time with the default locale and time zone in a bracketed year/month/day
     * - hour:minute:second pattern.
     */
    private String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd - HH:mm:ss]");
        return sdf.format(new Date());
    }

    public static boolean userLogin(Context c) {
        if (!NetworkUtil.isNetworkAvailable(c)) {
            return false;
        }

        return false;
    }


    /**
     * Returns the cached token, or calls userLogin once and returns whatever session_token holds
     * afterwards, which is still null if login did not set it.
     */
    public static String getSessionToken(Context c) {

        if (session_token != null) {
            Timber.d("getSessionToken: session_token:" + session_token);
            return session_token;
        } else {
            if (session_token == null) {
                userLogin(c);
            }
            Timber.d("getSessionToken: session_token:" + session_token);
            return session_token;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed service to LeakCanary's RefWatcher, which reports it if it stays
        // strongly reachable.
        RefWatcher refWatcher = Appz.getRefWatcher(getApplicationContext());
        refWatcher.watch(this);
    }

    /**
     * The next getSessionToken call will try to log in again.
     */
    public static void LogOut() {
        session_token = null;
    }

    /**
     * Config.IS_NEW_API picks the parser. Both start from code 0 and change it only when the body
     * says so.
     */
    public static ErrorResult checkError(String response) {
        if (Config.IS_NEW_API) {
            return checkErrorRest(response);
        } else {
            return checkErrorPHP(response);
        }
    }

    /**
     * Parses the body as a JSON object, then as an array. An array, or an object without status
     * fields, counts as success. A body that is neither and contains <html> becomes
     * ERROR_CODE_HTML_ERROR; any other non-JSON text stays success. For example,
     * {"status_code":4,"status_message":"x"} gives code 4, equal to ERROR_CODE_AUTHR_EQUIRED.
     */
    private static ErrorResult checkErrorRest(String response) {
        ErrorResult res = new ErrorResult();
        res.code = ERROR_CODE_SUCCESS;
        try {

            JSONTokener tokener = new JSONTokener(response);
            JSONObject finalResult = null;
            try {
                finalResult = new JSONObject(tokener);
            } catch (JSONException e) {
                try {
                    tokener = new JSONTokener(response);
                    // The array is parsed only to test the format and is then discarded.
                    new JSONArray(tokener);

                } catch (JSONException e2) {
                    if (response.contains("<html>")) {
                        res.code = ERROR_CODE_HTML_ERROR;
                        res.errorMessage = "Internal Server error" + "";
                    }
                }
            }
            if (finalResult != null) {
                if (finalResult.has("status_code")) {
                    // A non-numeric status_code makes getInt throw. The outer catch then returns
                    // code 0 with no message, because the message line is never reached.
                    res.code = finalResult.getInt("status_code");
                }
                if (finalResult.has("status_message")) {
                    res.errorMessage = finalResult.getString("status_message");
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return res;
    }

    /**
     * Same steps as checkErrorRest, but the code comes from "error" and the message from
     * "message".
     */
    private static ErrorResult checkErrorPHP(String response) {
        ErrorResult res = new ErrorResult();
        res.code = ERROR_CODE_SUCCESS;
        try {

            JSONTokener tokener = new JSONTokener(response);
            JSONObject finalResult = null;
            try {
                finalResult = new JSONObject(tokener);
            } catch (JSONException e) {
                try {
                    tokener = new JSONTokener(response);
                    new JSONArray(tokener);

                } catch (JSONException e2) {
                    if (response.contains("<html>")) {
                        res.code = ERROR_CODE_HTML_ERROR;
                        res.errorMessage = "Internal Server error" + "";
                    }
                }
            }
            if (finalResult != null) {
                if (finalResult.has("error")) {
                    res.code = finalResult.getInt("error");
                }
                if (finalResult.has("message")) {
                    res.errorMessage = finalResult.getString("message");
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return res;
    }

    public static String decodeImageUrl(String url) {
        try {
            if (url == null || url.length() == 0 || url.equals("none") || url.equals("null") || url.equals("http://rack.3.mshcdn.com/assets/feed-tw-c89a30ce10c5caefd66a400b7c597235.jpg")) {
                return null;
            }
            if (url.indexOf("?") > 0) {
                url = url.substring(0, url.indexOf("?"));
            }
        } catch (Exception e) {
        }

        if (url.contains("techcrunch")) {
            url = url + "?w=" + width;
        }
        return url;
    }

    /**
     * Sets width if it is still 0, falling back to 600 when Cfg reports a screen width of 0, then
     * only logs the image.
     */
    private static void cacheImageFeed(Content content, Context context) {
        String image = content.getImage();
        if (image != null && image.length() != 0) {
            try {
                if (width == 0) {
                    width = Cfg.getInstance().getScreenWidth() / 2;
                    if (width == 0) {
                        width = 600;
                    }
                }
                Timber.d("loadImage:" + image + width);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks every remote subscription as subscribed in FeedlyPreferences and collects those filed
     * under lantaRoCategory. It removes that category from them through
     * removeSubscriptionsFromCorgi, then saves the preferences. Returns null on success or an
     * error text; an exception before savePreferences leaves the preferences unsaved.
     */
    private static String subscribeToAll(Context c, FeedlyClient feedlyClient) {
        String resStr = null;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            return "No connection";
        }
        if (feedlyClient == null) {
            feedlyClient = new FeedlyClient();
        }
        try {
            List<SubscriptionFeedly> allSubscriptions = feedlyClient.subscriptions();
            Timber.d("subscribeToAll all subscribtions =%s", allSubscriptions.size());
            boolean hasCorgi = false;
            FeedlyPreferences prefs = FeedlyManager.getInstance().getFeedlyPreferences();
            List<SubscriptionFeedly> corgiSubs = null;
            if (allSubscriptions.size() > 0) {
                for (SubscriptionFeedly s : allSubscriptions) {
                    s.isSubsribed = true;
                    prefs.put(s);
                    // Matching depends on how CategoryFeedly defines equality, both here and in
                    // the remove call below.
                    if (s.categories != null && s.categories.contains(feedlyClient.lantaRoCategory())) {
                        // hasCorgi is set together with the list's creation, so a true flag always
                        // comes with a non-empty list.
                        if (corgiSubs == null) {
                            hasCorgi = true;
                            corgiSubs = new ArrayList<>(allSubscriptions.size());
                        }
                        corgiSubs.add(s);
                    }
                }
            }

            if (hasCorgi) {
                int res = removeSubscriptionsFromCorgi(feedlyClient, corgiSubs);
                Timber.d("subscribeToAll remove corgi category!!! = %s", res);
            } else {
                Timber.d("subscribeToAll has Not Corgi");
            }
            FeedlyManager.getInstance().savePreferences(prefs);
        } catch (RetrofitError retrofitError) {
            Timber.e(retrofitError, "subscribeToAll error =%s", retrofitError.getMessage());
            resStr = "retrofit error:" + retrofitError.getMessage();
        } catch (Exception e) {
            Timber.e(e, "subscribeToAll error =%s", e.getMessage());
            resStr = "some error:" + e.getMessage();
        }

        return resStr;
    }

    /**
     * Requests a full refresh of 60 items from offset 0 with bgRefresh false, so feedlyListIds
     * collects ids without Wi-Fi only when the store is empty. Any exception is logged, and the
     * count stays -1.
     */
    private void handleAutoUpdate(Context context, Intent intent) {
        int newMessages = -1;


        if (!NetworkUtil.isNetworkAvailable(context)) {
            Timber.i("AutoUpdate(No connection)" + intent.getExtras());
        } else {
            try {
                newMessages = feedListAction(context, 0, 60, null, null, false);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Some error loading feeds: " + e.getMessage());
            }

            Timber.i("AutoUpdate(" + newMessages + " new messages)" + intent.getExtras());

        }
    }


    private void handleGCM(Intent intent) {
    }

    public static boolean getFeedlyProfile(Context c) {
        if (!NetworkUtil.isNetworkAvailable(c)) {
            return false;
        }
        return false;
    }

    /**
     * Resubmits each subscription unchanged through subscribeOnBack and returns how many it sent.
     */
    @Deprecated
    public static int addSubscriptionsToCorgi(FeedlyClient feedlyClient, List<SubscriptionFeedly> allSubscriptions) {
        Timber.d("addSubscriptionsToCorgi: start add");

        int i = 0;
        for (SubscriptionFeedly s : allSubscriptions) {
            feedlyClient.subscribeOnBack(s);
            i++;
        }
        return i;
    }

    /**
     * Removes the category from each subscription's own list before resubmitting it, so the passed
     * objects change in place. Returns the number resubmitted. subscribeToAll only passes
     * subscriptions whose categories list is non-null.
     */
    public static int removeSubscriptionsFromCorgi(final FeedlyClient feedlyClient, List<SubscriptionFeedly> corgiSubscriptions) {
        Timber.d("removeSubscriptionsFromCorgi: start remove [%d]", corgiSubscriptions.size());
        int i = 0;
        CategoryFeedly corgiCat = feedlyClient.lantaRoCategory();
        for (SubscriptionFeedly s : corgiSubscriptions) {
            Timber.d("removeSubscriptionsFromCorgi cats[%s]", s.categories);
            s.categories.remove(corgiCat);
            Timber.d("removeSubscriptionsFromCorgi cats[%s]", s.categories);
            feedlyClient.subscribeOnBack(s);
            i++;
        }
        return i;
    }


    public static void loadFeeds(Context context) {
        Timber.d("loadFeeds older");
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, NetworkApiService.ACTION_SERVERAPI_FEEDS_OLD);
        context.startService(intent);
    }

    /**
     * Starts the mark-read job rather than any statistics call.
     */
    public static void sendStats(Context context) {
        Timber.d("markAsRead");
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, NetworkApiService.ACTION_SERVERAPI_FEEDS_MARK_READ);
        context.startService(intent);
    }

    /**
     * Returns the intent without starting it, so the caller decides how and when to deliver it.
     */
    public static Intent autoUpdateFeedsIntent(Context context) {
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, ACTION_SERVERAPI_AUTOUPDATE);
        intent.setAction(ACTION_SERVERAPI_FEEDS);
        return intent;
    }

    /**
     * Null or empty ids are left out, so the runnable receives null and loads every stream or
     * source.
     */
    public static Intent newLoadFeedsIntent(Context context, String streamId, String sourceId) {
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, ACTION_SERVERAPI_FEEDS);
        if (!TextUtils.isEmpty(streamId)) {
            intent.putExtra(EXTRA_KEY_SERVERAPI_STREAM_ID, streamId);
        }
        if (!TextUtils.isEmpty(sourceId)) {
            intent.putExtra(EXTRA_KEY_SERVERAPI_SOURCE_ID, sourceId);
        }
        intent.setAction(ACTION_SERVERAPI_FEEDS);
        return intent;
    }

    /**
     * onHandleIntent drops the request when sourceId is empty.
     */
    public static Intent newSubscribeIntent(Context context, String sourceId, boolean enable) {
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, ACTION_SERVERAPI_SOURCE_EDIT);
        intent.putExtra(EXTRA_KEY_SERVERAPI_SOURCE_ID, sourceId);
        intent.putExtra(EXTRA_KEY_SERVERAPI_SOURCE_ENABLE, enable);
        intent.setAction(ACTION_SERVERAPI_FEEDS);
        return intent;
    }

    public static Intent cancelAllRequestsIntent(Context context) {
        Intent intent = new Intent(context, NetworkApiService.class);
        intent.putExtra(EXTRA_KEY_SERVERAPI_ACTION, ACTION_SERVERAPI_CANCEL_ALL);
        intent.setAction(ACTION_SERVERAPI_CANCEL_ALL);
        return intent;
    }


    public static class LoginResult {
        public String token = null;
        public String error = null;
    }

    public static class SubsResult {
        public List<SubscriptionFeedly> subscribes = null;
        public String error = null;
    }

    /**
     * code starts at 0, the same value as ERROR_CODE_SUCCESS.
     */
    public static class ErrorResult {
        public String errorMessage = null;
        public int code = 0;
    }

    /**
     * clear also drops the intent reference on top of whatever the base class clears.
     */
    private static class HandleGCMRunnable extends WeakRunnable {
        private Intent intent;


        @Override
        public void clear() {
            super.clear();
            intent = null;
        }

        HandleGCMRunnable(Context c, Intent intent) {
            setContextWR(c);
            this.intent = intent;
        }

        @Override
        protected void doRun() {
            ((NetworkApiService) contextWR.get()).handleGCM(intent);
        }
    }

    /**
     * doRun passes the service itself as the context for handleAutoUpdate.
     */
    private static class HandleAutoUpdateRunnable extends WeakRunnable {
        private Intent intent;


        @Override
        public void clear() {
            super.clear();
            intent = null;
        }

        HandleAutoUpdateRunnable(Context c, Intent intent) {
            setContextWR(c);
            this.intent = intent;
        }

        @Override
        protected void doRun() {
            ((NetworkApiService) contextWR.get()).handleAutoUpdate(contextWR.get(), intent);
        }
    }

    /**
     * The mark-read result is computed but not acted on.
     */
    private static class FeedMarkRunnable extends WeakRunnable {
        public FeedMarkRunnable(Context c) {
            setContextWR(c);
        }

        @Override
        protected void doRun() {
            String res = ((NetworkApiService) contextWR.get()).feedMarkAction(contextWR.get());
            if (res != null && res.length() > 0) {
            }
        }

    }

    /**
     * Passes the service's feedlyClient, which subscribeToAll recreates if it is null.
     */
    private static class SubscribeToAllRunnable extends WeakRunnable {

        public SubscribeToAllRunnable(Context c) {
            setContextWR(c);
        }

        @Override
        public void clear() {
            super.clear();
        }

        @Override
        protected void doRun() {
            String res = subscribeToAll(contextWR.get(), ((NetworkApiService) contextWR.get()).feedlyClient);
            if (res != null && res.length() == 0) {
            }
        }
    }

    /**
     * A null or empty result counts as success. It then resets the last update time to 0 and
     * either removes the source's stored items when unsubscribing or queues a new full feed load
     * when subscribing.
     */
    private static class SubscribeRunnable extends WeakRunnable {
        String sourceId;
        boolean enable;

        public SubscribeRunnable(Context c, String id, boolean enable) {
            setContextWR(c);
            this.sourceId = id;
            this.enable = enable;
        }

        @Override
        public void clear() {
            super.clear();
            sourceId = null;
        }

        @Override
        protected void doRun() {

            String res = ((NetworkApiService) contextWR.get()).sourceEditAction(sourceId, enable, contextWR.get());
            if (res == null || res.length() == 0) {
                Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
                if (!enable) {
                    ContentManager.getInstance().removeSourceFeeds(sourceId);
                } else {
                    // Runs on the subscribe pool but queues the load on the single feed pool, so
                    // it waits behind any feed load already running.
                    mFeedListTP.execute(new FeedListRunnable(contextWR.get()));
                }
            }
        }
    }

    /**
     * The three constructors give a full load, a load filtered by stream and source, or an
     * older-news load.
     */
    private static class FeedListRunnable extends WeakRunnable {

        boolean oldNews = false;
        String sourceId = null;
        String streamId = null;

        public FeedListRunnable(Context c) {
            setContextWR(c);
        }

        public FeedListRunnable(Context c, String streamId, String sourceId) {
            setContextWR(c);
            this.streamId = streamId;
            this.sourceId = sourceId;
        }

        public FeedListRunnable(Context c, boolean oldNews) {
            setContextWR(c);
            this.oldNews = oldNews;
        }

        @Override
        public void clear() {
            // Clears sourceId but leaves streamId and oldNews as they were.
            super.clear();
            sourceId = null;
        }

        @Override
        protected void doRun() {
            // A request for older news starts after the items stored by the last load; other loads
            // start at offset 0. A load across all sources asks for 60 items and a single-source
            // load for 30.
            int from = oldNews ? (int) ContentManager.getInstance().getFromLastLoaded() : 0;
            int i = sourceId == null ? 60 : 30;
            ((NetworkApiService) contextWR.get()).feedListAction(contextWR.get(), from, i, streamId, sourceId, true);
        }
    }
}
