/*
 * Runs as a started Android Service that turns action intents into background jobs and talks to
 * two back ends: a session-cookie JSON server reached with Apache HttpClient, and a feed service
 * reached through FeedlyClient. onStartCommand passes each intent to onHandleIntent only while
 * SettingsUtils.isLockEnabled() is set. The router then queues a WeakRunnable on one of two
 * single-thread executors, so feed loads, GCM and auto-update work run one at a time, and source
 * edits run one at a time on their own executor. Server calls share the static session_token:
 * getSessionToken logs in lazily through userLogin, setHeader sends the token as a cookie, and
 * checkError normalizes each reply. New items are stored through ContentManager and announced with
 * a local DATA_BROADCAST intent.
 */
package com.elvodex.android.api;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.leakcanary.RefWatcher;
import com.elvodex.android.Appz;
import com.elvodex.android.Config;
import com.elvodex.android.R;
import com.elvodex.android.api.feedly.FeedlyClient;
import com.elvodex.android.api.feedly.models.FeedFeedly;
import com.elvodex.android.api.feedly.models.SubscriptionFeedly;
import com.elvodex.android.base.WeakRunnable;
import com.elvodex.android.base.utils.NetworkUtil;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.models.converters.ContenConverter;
import com.elvodex.android.notifications.SwipeNotificationsSender;
import com.elvodex.android.provider.ContentManager;
import com.elvodex.android.service.AutoUpdateFeedsReceiver;
import com.elvodex.android.service.GCMBroadcastReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.RetrofitError;

import timber.log.Timber;

public class SSApiService extends Service {

    private static final boolean Logging = true;

    public static final String SERVER_API_URL_NEW_API = "https://newapi.example";
    public static final String SERVER_API_URL_REAL = "https://203.0.113.10";
    public static final String SERVER_API_URL_STAGING = "https://staging.example";
    /**
     * Starts as the real host and is reassigned by the static block below. When Config.IS_STAGING
     * is set, the block picks SERVER_API_URL_NEW_API.
     */
    public static String SERVER_API_URL = SERVER_API_URL_REAL;
    static {
        if (Config.IS_STAGING) {
            SERVER_API_URL = SERVER_API_URL_NEW_API;
        } else {
            SERVER_API_URL = SERVER_API_URL_REAL;
        }
    }
    /**
     * SERVER_API_URL is not a compile-time constant, so these concatenations run during class
     * initialization in textual order. They read the host only after the static block above has
     * chosen it, so that block must stay above these lines.
     */
    public static final String SERVER_USER_LOGIN_ACTION_URL = SERVER_API_URL+"/api/user/loginbyudid/";
    public static final String SERVER_SOURCE_LIST_URL = SERVER_API_URL+"/api/source/list/";
    public static final String SERVER_FEED_LIST_URL = SERVER_API_URL+"/api/feed/list/from/";
    public static final String SERVER_FEED_MARK = SERVER_API_URL+"/api/feed/mark";
    public static final String SERVER_SOURCES_SEARCH_URL = SERVER_API_URL+"/api/feed/search/";
    public static final String SERVER_SOURCE_VIEW_URL = SERVER_API_URL+"/api/source/view/";
    public static final String SERVER_SOURCE_EDIT_URL = SERVER_API_URL+"/api/source/edit/";

    /**
     * Shared by every instance and every static method. Null means no login yet or a login that
     * was cleared. userLogin sets it, while LogOut and feedListAction's auth branch clear it, so
     * the next getSessionToken call logs in again.
     */
    private static String session_token = null;
    /**
     * Built up in userLogin from each response header whose name contains "Cookie". Each value is
     * appended with a trailing semicolon, and nothing shown resets it between logins.
     */
    private static String cookie;

    /**
     * ErrorResult.code is compared with these codes. Callers also accept 200 as success and treat
     * 403 like ERROR_CODE_AUTHR_EQUIRED.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_INVALID_REQUEST_FORMAT = 1;
    public static final int ERROR_VALIDATION_ERROR = 3;
    public static final int ERROR_CODE_AUTHR_EQUIRED = 4;
    public static final int ERROR_CODE_FEEDLY_EXPIRED = 5;
    public static final int ERROR_CODE_HTML_ERROR = 10;

    /**
     * Appended as the w query parameter by decodeImageUrl. onCreate sets it to the screen width,
     * and cacheImageFeed sets half the screen width only if it is still 0.
     */
    private static int width = 0;



    static {
        if (Config.DEBUG) {
        }
        // Turns off the Apache HTTP wire and header loggers through java.util.logging, so request
        // and response bodies and headers, cookies included, are not dumped.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.OFF);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.OFF);

        // Sets the commons-logging SimpleLog properties so the HTTP client libraries log only at
        // error level.
        System.setProperty("org.apache.commons.logging.Log", "");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "false");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "error");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "error");

        NUMBER_OF_CORES =  Runtime.getRuntime().availableProcessors();
    }

    public static int NUMBER_OF_CORES;

    /**
     * Each queue feeds a pool with exactly one thread, so its tasks run strictly in submission
     * order. Feed loads, GCM and auto-update share mFeedListTP and never overlap; subscribe and
     * unsubscribe requests are serialized on mSubscribeTP.
     */
    private static final BlockingQueue<Runnable> mFeedListQ = new LinkedBlockingQueue<Runnable>();
    private static final BlockingQueue<Runnable> mSubscribeQ = new LinkedBlockingQueue<Runnable>();

    /**
     * Core and maximum are both 1, so the keep-alive of 1 unit of Config.KEEP_ALIVE_TIME_UNIT does
     * not shrink the pool.
     */
    private static final ThreadPoolExecutor mFeedListTP = new ThreadPoolExecutor(1, 1, 1, Config.KEEP_ALIVE_TIME_UNIT, mFeedListQ);
    private static final ThreadPoolExecutor mSubscribeTP = new ThreadPoolExecutor(1, 1, 1, Config.KEEP_ALIVE_TIME_UNIT, mSubscribeQ);

    private static final BlockingQueue<Runnable> mCacheFeedImageQ = new LinkedBlockingQueue<Runnable>();
    /**
     * Core size is the processor count and maximum is at least 4. For example, 2 cores give core 2
     * and maximum 4, while 8 cores give 8 and 8.
     */
    private static final ThreadPoolExecutor mCacheFeedImageTP = new ThreadPoolExecutor(NUMBER_OF_CORES, Math.max(NUMBER_OF_CORES, 4), 3, Config.KEEP_ALIVE_TIME_UNIT, mCacheFeedImageQ);

    private ContentResolver mContentResolver;

    private FeedlyClient feedlyClient;
    private String mAction;
    /**
     * Volatile because onCreate writes it on the main thread and feedListAction rewrites it on the
     * executor thread before using it for the image-count check.
     */
    private volatile boolean isNetworkAvailable;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients reach the service only through startService intents such
        // as those built by loadFeeds and sendStats.
        return null;
    }

    @Override
    public void onCreate() {
        // Prepares the state the queued runnables rely on: the feed client, the content resolver
        // passed to feedlyListIds, the image width, and an initial network flag.
        super.onCreate();
        feedlyClient = new FeedlyClient();
        mContentResolver = getContentResolver();
        width = SettingsUtils.getScreenWidth();
        isNetworkAvailable = NetworkUtil.isNetworkAvailable(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the lock setting is off, the intent is dropped and the service stops itself.
        // Otherwise the work is queued and this method returns at once, because onHandleIntent
        // only hands jobs to executors.
        if (SettingsUtils.isLockEnabled()) {
            onHandleIntent(intent);
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Routes by the EXTRA_KEY_SERVERAPI_ACTION extra. A null intent, a null extras bundle or a
     * null action is ignored silently. An action that matches none of the Config constants only
     * logs a warning. mAction is overwritten by every intent, so it holds only the latest one.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Timber.i("onHandleIntent:" + extras);
            mAction = "";
            if (extras != null) {
                if (extras.containsKey("EXTRA_KEY_SERVERAPI_ACTION")) {
                    mAction = extras.getString("EXTRA_KEY_SERVERAPI_ACTION");
                }
                Timber.i("onHandleIntent: action = " + mAction);
                if (mAction != null) {
                    if (mAction.equals(Config.ACTION_SERVERAPI_AUTOUPDATE)) {
                        mFeedListTP.execute(new HandleAutoUpdateRunnable(this, intent));
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_GCM)) {
                        mFeedListTP.execute(new HandleGCMRunnable(this, intent));
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_SOURCE_EDIT)) {
                        // id stays "" when source_id is absent, and the length check below then
                        // skips the request. enable defaults to true, meaning subscribe.
                        String id = "";
                        boolean enable = true;
                        if (extras.containsKey("source_id")) {
                            id = extras.getString("source_id");
                        }
                        if (extras.containsKey("source_enable")) {
                            enable = extras.getBoolean("source_enable");
                        }
                        Timber.d(String.format("source edit:sourceId=%s,enable=%s", id, enable));
                        if (id.length() > 0) {
                            mSubscribeTP.execute(new SubscribeRunnable(this, id, enable));
                        }
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_SUBSCRIBE_TOALL)) {
                        Timber.d("source addall");
                        mSubscribeTP.execute(new SubscribeToAllRunnable(this));
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_FEEDS)) {
                        // A null sourceId makes FeedListRunnable load all sources with count 30
                        // instead of one source with count 10.
                        String sourceId = null;
                        if (extras.containsKey("source_id")) {
                            sourceId = extras.getString("source_id");
                        }
                        mFeedListTP.execute(new FeedListRunnable(this, sourceId));
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_FEEDS_OLD)) {
                        // Uses the oldNews constructor, so FeedListRunnable decides from local
                        // counts whether an older page is loaded at all.
                        mFeedListTP.execute(new FeedListRunnable(this, true));
                    } else if (mAction.equals(Config.ACTION_SERVERAPI_FEEDS_MARK_READ)) {
                        mFeedListTP.execute(new FeedMarkRunnable(this));
                    } else {
                        Timber.w("onHandleIntent: no exrtras.");
                    }
                }
            }
        }
    }


    /**
     * Convenience entry that starts the single-retry sequence with tryNum 1.
     */
    public String sourceEditAction(String id, boolean isSubsribe, Context c) {
        return sourceEditAction(id, isSubsribe, c, 1);
    }
    /**
     * Posts {"sourceId": id, "status": "1" or "0"} to SERVER_SOURCE_EDIT_URL. The status is sent
     * as a quoted string and the id is inserted as is. Returns null on success and also when no
     * session token could be obtained. Returns "No connection" when offline, and otherwise an
     * error text that names the operation.
     */
    public String sourceEditAction(String id, boolean isSubsribe, Context c, int tryNum) {
        String s;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            s = "No connection";
        } else {
            // Populates the static session_token, logging in first if it is null. The token is
            // read back from the field instead of from the return value.
            getSessionToken(c);
            if (session_token != null) {
                try {
                    StringBuilder sbUri = new StringBuilder(SERVER_SOURCE_EDIT_URL);
                    Timber.d("sourceEditAction: uri=" + sbUri);
                    URI uri = new URI(sbUri.toString());

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(uri);
                    StringBuilder postData = new StringBuilder("{\n");
                    postData.append("\t\"").append("sourceId").append("\": \"").append(id).append("\",\n");
                    postData.append("\t\"").append("status").append("\": \"").append(isSubsribe?1:0).append("\"\n");
                    postData.append("}");
                    httpPost.setEntity(new StringEntity(postData.toString()));
                    Timber.d("sourceEditAction: postData:" + postData);
                    setHeader(httpPost);
                    HttpResponse response = httpClient.execute(httpPost);

                    // Each line is appended with "\n", so the body always ends with a newline,
                    // which the JSON parsing in checkError skips as whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    String resStr = builder.toString();
                    Timber.d("sourceEditAction: respoce:" + builder);
                    ErrorResult errorRes = checkError(resStr);
                    // An auth error clears the token. On the first try the recursive call with
                    // tryNum 2 triggers a fresh login through getSessionToken. A second auth error
                    // falls through to the error message, so there is at most one retry.
                    if (errorRes.code == ERROR_CODE_AUTHR_EQUIRED || errorRes.code == 403) {
                        LogOut();
                        if (tryNum == 1) {
                            return sourceEditAction(id, isSubsribe, c, 2);
                        }
                    }

                    if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                        // Resetting the last update time to 0 makes the next feedlyList or
                        // feedListAction call skip its newerThan or lastTime filter and fetch a
                        // full page.
                        SettingsUtils.setLastUpdateTime(0L);
                        return null;
                    } else {
                        return (isSubsribe?"Subscribe":"Unsubscribe")+" error: " + errorRes.errorMessage;
                    }
                } catch (Exception e) {
                    Timber.e("sourceEditAction" + e.getMessage());
                    s = "Can not subscribe/unsubscribe "+e.getMessage();
                }
            } else {
                s = null;
            }
        }
        return s;
    }

    /**
     * Static entry that starts sourceViewAction with tryNum 1.
     */
    public static String sourceViewAction(int sourceId, Context c) {
        return sourceViewAction(sourceId, c, 1);
    }

    /**
     * Marks locally read items as read on the feed service. It collects their server ids, calls
     * FeedlyClient.markAsRead, and on HTTP status 200 marks the same rows read in ContentManager.
     * Returns null when there is nothing to mark or on success, and "No connection" when offline.
     * Otherwise it returns an error text, which FeedMarkRunnable shows as a toast.
     */
    public String feedMarkAction(Context c) {
        String resStr;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            resStr = "No connection";
        } else {
            resStr = null;
            List<IContent> contents = ContentManager.get(c).getReadContents();
            if (contents.size() > 0) {
                int res = 0;
                List<String> idsList = new ArrayList<>();

                for (IContent content:contents) {
                    idsList.add(content.getServerId());
                }

                if (feedlyClient == null) {
                    feedlyClient = new FeedlyClient();
                }
                if (feedlyClient != null) {
                    try {
                        Timber.d("tag", "markAsRead ids = " + idsList);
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
                // res stays 0 when the call threw, and resStr then already holds the exception
                // text. A non-200 status with no exception, for example 401, yields the generic
                // "MarkAsRead failed".
                if (res == 200) {
                    ContentManager.get(c).markRead(contents);
                } else {
                    if (resStr == null) {
                        resStr = "MarkAsRead failed";
                    }
                }
            } else {
                Timber.d("No feeds to mark read.");
            }
        }
        return resStr;
    }

    /**
     * Posts a setStatus request with status "1" and the ids pasted verbatim inside the entryIds
     * array. The caller must pass already-formatted JSON array elements, for example
     * "\"a\",\"b\"". Unlike the other variant, it does not check the network first. Returns null
     * on success or when no session token is available.
     */
    public String feedMarkAction(String ids, Context c, int tryNum) {
        getSessionToken(c);
        String s;
        if (session_token != null) {
            try {
                StringBuilder sbUri = new StringBuilder(SERVER_FEED_MARK);
                Timber.d("feedMarkAction: uri=" + sbUri+",ids="+ids);
                URI uri = new URI(sbUri.toString());

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(uri);
                StringBuilder postData = new StringBuilder("{\n");
                postData.append("   \"action\":\"setStatus\",");
                postData.append("\t\"").append("status").append("\": \"").append("1").append("\",\n");
                postData.append("\t\"").append("entryIds").append("\": [\n    ");
                postData.append(ids);
                postData.append("   ]\n");
                postData.append("}");
                httpPost.setEntity(new StringEntity(postData.toString()));
                Timber.d("feedMarkAction: postData:" + postData);
                setHeader(httpPost);
                HttpResponse response = httpClient.execute(httpPost);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                String resStr = builder.toString();
                Timber.d("feedMarkAction: response:" + builder);
                ErrorResult errorRes = checkError(resStr);
                // Same single-retry rule as sourceEditAction: clear the token, then retry once
                // with tryNum 2, which logs in again.
                if (errorRes.code == ERROR_CODE_AUTHR_EQUIRED || errorRes.code == 403) {
                    LogOut();
                    if (tryNum == 1) {
                        return feedMarkAction(ids, c, 2);
                    }
                }

                if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                    SettingsUtils.setLastUpdateTime(0L);
                    return null;
                } else {
                    return "Mark as read error: "+errorRes.errorMessage;
                }
            } catch (Exception e) {
                Timber.e("feedMarkAction" + e.getMessage());
                s = "Can not mark feeds as read "+e.getMessage();
            }
        } else {
            s = null;
        }
        return s;
    }

    /**
     * GETs SERVER_SOURCE_VIEW_URL plus the numeric id, for example sourceId 42 appends "42". On
     * success the body must parse as a JSON object, and "" is returned without using the parsed
     * object. "" is also returned when there is no session and after any caught exception. Only a
     * non-success code produces a "Source view error" text.
     */
    public static String sourceViewAction(int sourceId, Context c, int tryNum) {
        String resStr;
        getSessionToken(c);
        if (session_token != null) {
            try {
                StringBuilder sbUri = new StringBuilder(SERVER_SOURCE_VIEW_URL+sourceId);
                Timber.d("sourceViewAction: uri=" + sbUri);
                URI uri = new URI(sbUri.toString());

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(uri);

                setHeader(httpGet);

                HttpResponse response = httpClient.execute(httpGet);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                resStr = builder.toString();
                Timber.d("sourceViewAction: respoce:" + resStr);
                ErrorResult errorRes = checkError(resStr);
                if (errorRes.code == ERROR_CODE_AUTHR_EQUIRED || errorRes.code == 403) {
                    LogOut();
                    if (tryNum == 1) {
                        return sourceViewAction(sourceId, c, 2);
                    }
                }

                if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                    JSONTokener tokener = new JSONTokener(builder.toString());
                    JSONObject finalResult = new JSONObject(tokener);
                    return "";
                } else {
                    return "Source view error: "+errorRes.errorMessage;
                }
            } catch (ClientProtocolException e) {
                Timber.e("sourceViewAction ClientProtocolException:" + e.getMessage());
            } catch (IOException e) {
                Timber.e("sourceViewAction IOException:" + e.getMessage());
            } catch (URISyntaxException e) {
                Timber.e("sourceViewAction URISyntaxException:" + e.getMessage());
            } catch (JSONException e) {
                Timber.e("sourceViewAction JSONException:" + e.getMessage());
            } catch (Exception e) {
                Timber.e("sourceViewAction Exception: " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Re-runs userLogin when more than 1000*60*60*24 = 86,400,000 ms, one day, have passed since
     * the stored time. The time is stored whether or not the login succeeded, so a failed login is
     * not repeated until the next day. dispatchLocalHits is then attempted and any exception from
     * it is ignored.
     */
    private static void checkLogin(Context c) {
        if (System.currentTimeMillis() - SettingsUtils.getLastLoginByIDTime() > 1000*60*60*24) {
            userLogin(c);
            SettingsUtils.setLastLoginByIDTime(System.currentTimeMillis());

            try {
                ((Appz) c.getApplicationContext()).dispatchLocalHits();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called with a String sourceId, including a literal null, which cannot bind to the int
     * overload below. It lazily creates the client and delegates to feedlyListIds with tryNum 1
     * and this service's content resolver.
     */
    private int feedListAction(Context c, int from, int count, String sourceId) {
        if (feedlyClient == null) {
            feedlyClient = new FeedlyClient();
        }
        return feedlyListIds(c, from, count, 1, feedlyClient, mContentResolver, sourceId);
    }

    /**
     * Loads up to 60 entry ids from the feed service and fetches and stores each id not already
     * held by ContentManager. Returns the number of newly added items, 0 when the id list is null
     * after a refill, and -1 when offline or when the id request failed. The request size is fixed
     * at 60. from is used only to decide whether a full refresh is recorded, and count and tryNum
     * appear only in the log line.
     */
    public static int feedlyListIds(Context context, int from, int count, int tryNum, FeedlyClient feedlyClient, ContentResolver contentResolver, String sourceId) {
        Timber.d("feedlyListIds feedlyCient:" + from + "-" + count + "-" + sourceId+"-");
        int res = -1;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            res = -1;
        } else {
            int total = 0;

            if (feedlyClient == null) {
                feedlyClient = new FeedlyClient();
            }
            if (feedlyClient != null) {
                FeedlyClient.IdsResponse responce = null;
                try {
                    responce = feedlyClient.getFeedIds(60, false, sourceId);
                } catch (RetrofitError re) {
                    res = -1;
                    Timber.e("Feedly getFeedIds error:" + re.getMessage());
                    ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "re_"+re.getMessage());
                } catch (Exception e) {
                    res = -1;
                    Timber.e("Feedly getFeedIds some error:" + e.getMessage());
                    ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "e_"+e.getMessage());
                }

                if (responce != null) {
                    // Only a first-page load across all sources counts as a full refresh: it
                    // stores the update time and reschedules the periodic alarm.
                    if (from == 0 && sourceId == null) {
                        SettingsUtils.setLastUpdateTime(System.currentTimeMillis());
                        Appz.rescheduleNextAlarmManager();
                    }
                    if (responce.ids != null) {
                        total = responce.ids.size();
                        // An empty id list runs subscribeToAll, which adds every subscription to
                        // the category when none has it, and then asks for ids once more. If the
                        // second request throws, the earlier empty response is kept and nothing is
                        // loaded.
                        if (total == 0) {
                            String subscribeToAllError = subscribeToAll(context, feedlyClient);
                            if (subscribeToAllError == null) {
                                try {
                                    responce = feedlyClient.getFeedIds(60, false, sourceId);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Re-checked because the retry above may have replaced the response.
                        if (responce == null || responce.ids == null) {
                            return 0;
                        }
                        res = 0;
                        for (String feed_id : responce.ids) {
                            // Skips ids already stored, so only unseen entries cost a getFeed
                            // call. With 60 ids of which 55 are stored, 5 getFeed calls are made.
                            boolean hasItem = ContentManager.get(context).hasContent(feed_id);

                            if (!hasItem) {
                                Timber.d("load content getFeed = %s", feed_id);
                                // An exception from getFeed is not caught in this method. It ends
                                // the loop and skips the broadcast, event tracking, login check
                                // and toast below.
                                List<IContent> contentList = ContenConverter.convertList(feedlyClient.getFeed(feed_id));
                                long loadedDate = System.currentTimeMillis();
                                if (contentList != null && contentList.size() > 0) {
                                    // Only the first converted item is kept. It is tagged with the
                                    // entry id used for the hasContent check and given the shared
                                    // load time.
                                    IContent c = contentList.get(0);
                                    if (c != null) {
                                        c.setServerId(feed_id);
                                        c.setImage(decodeImageUrl(c.getImage()));
                                        c.setLoadedDate(loadedDate);
                                        // res counts only items that addContent reports as added,
                                        // so duplicates rejected by ContentManager do not raise
                                        // it.
                                        if (ContentManager.get(context).addContent(c)) {
                                            res++;
                                        }
                                    }
                                }
                            } else {
                                Timber.v("DO NOT load content getFeed = %s", feed_id);
                            }
                        }

                        // Listeners are notified only when at least one new item was stored.
                        if (res > 0) {
                            Intent localIntent = new Intent("com.elvodex.android.DATA_BROADCAST");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                        }
                    }
                }
            }
            ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "ok", null, res);
            // Piggybacks the daily re-login check on every online load, whether the load succeeded
            // or not.
            checkLogin(context);
            Appz.showToastError(String.format("Feeds downloaded %s size. New added %s size.", total, res));
        }
        return res;
    }

    /**
     * Pages through the feed service's mixed stream of all sources, or one subscription's stream
     * when sourceId is set, and stores each returned item. Returns the number of new items, -1
     * when offline or on a failed request, and 0 when the response has no item list. The paging
     * state is the continuation token kept in SettingsUtils.
     */
    public static int feedlyList(Context context, int from, int count, int tryNum, FeedlyClient feedlyClient, ContentResolver contentResolver, String sourceId) {
        Timber.d("feedlyList feedlyCient: %s - %s - %s -", from, count, sourceId);
        int res = -1;

        if (!NetworkUtil.isNetworkAvailable(context)) {
            res = -1;
        } else {
            int total = 0;

            if (feedlyClient == null) {
                feedlyClient = new FeedlyClient();
            }
            if (feedlyClient != null) {
                long newerThan = 0;
                String continuation = null;
                // Chooses a single filter. For from > 1 with a stored continuation, it continues
                // the previous page. For from 0 after an earlier update, it requests items newer
                // than the newest stored item's date. For from 1, neither filter applies and the
                // latest page is loaded again.
                if (from > 1 && SettingsUtils.getFeedsContinuation() != null) {
                    continuation = SettingsUtils.getFeedsContinuation();
                } else {
                    if (from == 0 && SettingsUtils.getLastUpdateTime() > 0) {
                        IContent lastLoadedContent = ContentManager.get(context).getNewestContent();
                        if (lastLoadedContent != null) {
                            newerThan = lastLoadedContent.getDate();
                        }
                    }
                }
                FeedlyClient.MixResponse responce = null;
                try {
                    if (sourceId == null) {
                        responce = feedlyClient.getFeeds(count, false, newerThan, continuation);
                    } else {
                        // The per-source request passes neither newerThan nor continuation, so it
                        // always returns that source's latest items.
                        responce = feedlyClient.getSubscriptionFeeds(count, false, sourceId);
                    }
                } catch (RetrofitError re) {
                    res = -1;
                    Timber.e(re, "Feedly getFeeds error: %s", re.getMessage());
                    ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "re_" + re.getMessage());
                } catch (Exception e) {
                    res = -1;
                    Timber.e(e, "Feedly getFeeds some error: %s", e.getMessage());
                    ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "e_" + e.getMessage());
                }

                if (responce != null) {
                    long loadedTime = System.currentTimeMillis();
                    if (from == 0 && sourceId == null) {
                        SettingsUtils.setLastUpdateTime(loadedTime);
                        Appz.rescheduleNextAlarmManager();
                    }
                    // The continuation is stored only for all-source loads, so per-source paging
                    // cannot overwrite the token used by the main stream.
                    if (responce.continuation != null && sourceId == null) {
                        SettingsUtils.setFeedsContinuation(responce.continuation);
                    }
                    if (responce.items != null) {
                        res = 0;
                        total = responce.items.size();

                        for (FeedFeedly f : responce.items) {
                            IContent c = ContenConverter.convert(f);
                            // Each converted item gets the normalized image URL and the same load
                            // time, the one also stored as the last update time.
                            c.setImage(decodeImageUrl(c.getImage()));
                            c.setLoadedDate(loadedTime);
                            if (ContentManager.get(context).addContent(c)) {
                                res++;
                            }
                        }

                        if (res > 0) {
                            Intent localIntent = new Intent("com.elvodex.android.DATA_BROADCAST");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                        }
                    }
                }
            }
            ((Appz) context.getApplicationContext()).trackEvent("App", "load_feeds", "ok", null, res);
            checkLogin(context);
            Appz.showToastError("Feeds downloaded "+total+" size. New added "+res+" size.");
        }
        return res;
    }

    /**
     * Loads one page from the session server. The URI has the form
     * /api/feed/list/from/<from>/count/<count>, and /lastTime/<ms> is added on the first page when
     * both the newest stored item's date and the last request time are positive. For example, from
     * 0, count 30 and newest date 12345 give ".../from/0/count/30/lastTime/12345". Returns the
     * number of new items, or -1 when offline, with no session, on a server error code or on any
     * exception.
     */
    private int feedListAction(Context c, int from, int count, int tryNum) {
        Timber.d("feedListAction:" + from + "-" + count);
        // Refreshed here because the value also limits image queuing later in this call.
        isNetworkAvailable = NetworkUtil.isNetworkAvailable(c);
        int newCount = -1;
        if (!isNetworkAvailable) {
            newCount = -1;
        } else {
            getSessionToken(c);
            Timber.d("feedListAction: has session_token:" + (session_token != null));
            if (session_token != null) {
                try {
                    StringBuilder sbUri = new StringBuilder(SERVER_FEED_LIST_URL).append(from).append("/count/").append(count);
                    long lastUpdateTime = 0;
                    IContent lastLoadedContent = ContentManager.get(c).getNewestContent();
                    if (lastLoadedContent != null) {
                        lastUpdateTime = lastLoadedContent.getDate();
                    }
                    long lastRequestTime = SettingsUtils.getLastUpdateTime();
                    if (from == 0 && lastUpdateTime > 0 && lastRequestTime>0) {
                        sbUri.append("/lastTime/").append(lastUpdateTime);
                    }
                    long currentTime = System.currentTimeMillis();
                    Timber.d("feedListAction: uri=" + sbUri+" - lastUpdateTime="+new Date(lastUpdateTime)+" - currentTime="+new Date(currentTime));
                    URI uri = new URI(sbUri.toString());
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpUriRequest httpRequest = new HttpGet(uri);

                    setHeader(httpRequest);

                    HttpResponse response = httpClient.execute(httpRequest);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    String resStr = builder.toString();
                    Timber.d("feedListAction: responce:" + resStr);
                    ErrorResult errorRes = checkError(resStr);
                    // Unlike the other actions, this branch logs in again immediately and then
                    // retries once with tryNum 2. A second auth error continues to the generic
                    // error branch below.
                    if (errorRes.code == ERROR_CODE_AUTHR_EQUIRED || errorRes.code == 403) {
                        Timber.e("feedListAction: error code: ERROR_CODE_AUTHR_EQUIRED" + resStr);
                        session_token = null;
                        getSessionToken(c);
                        if (tryNum == 1) {
                            return feedListAction(c, from, count, 2);
                        }
                    }

                    if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                        JSONTokener tokener = new JSONTokener(resStr);
                        JSONArray result;
                        // The new API wraps the list as {"feed": [...]}, while the old one returns
                        // a bare JSON array.
                        if (Config.IS_NEW_API) {
                            JSONObject res = new JSONObject(tokener);
                            result = res.getJSONArray("feed");
                        } else {
                            result = new JSONArray(tokener);
                        }

                        boolean downloadMore = true;
                        // A page shorter than count means the server has nothing further. In that
                        // case the block below, which only logs counts, is skipped.
                        if (result.length() < count) {
                            downloadMore = false;
                        }

                        newCount = 0;
                        long loadedDate = 0;

                        int loadedImage = 0;

                        if (result.length() > 0) {
                            // Every item in the batch shares one loadedDate. Later pages use the
                            // newest stored item's date. The first page uses the date field of the
                            // first item that parses as a long, for example "1500" gives 1500.
                            if (from > 0) {
                                loadedDate = lastUpdateTime;
                            }

                            for (int i=0;i<result.length();i++) {
                                JSONObject obj = result.getJSONObject(i);
                                // Per item, the key "sourceId" supplies the item's server id and
                                // "source_id" supplies its source id. Title and source name have
                                // HTML entities unescaped.
                                String id = obj.optString("sourceId");
                                String url = obj.optString("full_version_url");
                                String name = StringEscapeUtils.unescapeHtml3(obj.getString("title"));
                                String image = decodeImageUrl(obj.optString("img_url"));
                                String date = obj.optString("date");
                                String textHtml = obj.optString("text");
                                String sourceName = StringEscapeUtils.unescapeHtml3(obj.getString("source"));
                                String sourceId = obj.optString("source_id");

                                Content content = new Content(sourceName, name, textHtml, image);
                                content.setImage(image);
                                if (loadedDate == 0) {
                                    try {
                                        loadedDate = Long.valueOf(date);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                content.setServerId(id);
                                content.setTitle(name);
                                content.setUrl(url);
                                try {
                                    content.setDate(Long.getLong(date));
                                } catch (Exception e) {

                                }
                                content.setSource(sourceName);
                                content.setSourceId(sourceId);
                                content.setLoadedDate(loadedDate);

                                boolean res = ContentManager.get(c).addContent(content);

                                if (res) {
                                    Timber.v("addFeed res = %s", res);
                                    newCount++;
                                    boolean isWiFi = NetworkUtil.isConnectionWiFi(c);
                                    // Only counts and logs images. On Wi-Fi the check passes while
                                    // loadedImage is at most 5, so up to 6 images are logged. On
                                    // mobile data it passes while loadedImage is at most 1, so up
                                    // to 2. Items without an image do not advance the counter.
                                    if (isNetworkAvailable && ((isWiFi && loadedImage <= 5) || (!isWiFi && loadedImage <= 1))) {
                                        if (image != null && !image.equals("")) {
                                            Timber.v("Queue image to download:" + isNetworkAvailable + "-" + isWiFi + "-" + loadedImage + "-" + content);
                                            loadedImage++;
                                        }
                                    }
                                }
                            }
                            if (newCount > 0) {
                                Intent localIntent = new Intent("com.elvodex.android.DATA_BROADCAST");
                                LocalBroadcastManager.getInstance(c).sendBroadcast(localIntent);
                            }
                        }
                        if (downloadMore) {
                            long notSeenCount = ContentManager.get(c).getNotSeenCount();
                            long loadedCount = ContentManager.get(c).getAllCount();

                            Timber.d("feedListAction: DONT downloadMore: notSeen=%s, loadCount=%s, tryNum=%s, lastTime=%s", notSeenCount, loadedCount, tryNum, currentTime);
                        }
                        Appz.showToastError("Feeds downloaded "+result.length()+" size. New added "+newCount+" size.");
                        if (result.length() > 0) {
                            // When some items of the batch were already stored and a batch date is
                            // known, that date is passed to ContentManager.updateLoadedTime. For
                            // example, 30 items with 28 new and loadedDate 1500 call
                            // updateLoadedTime(1500).
                            if (newCount < result.length() && loadedDate > 0) {
                                ContentManager.get(c).updateLoadedTime(loadedDate);
                            }
                        }
                        // Only the first attempt records the request time. The retry after a
                        // re-login leaves it unchanged.
                        if (tryNum <= 1) {
                            SettingsUtils.setLastUpdateTime(currentTime);
                        }

                    } else {
                        Timber.e("feedListAction: error code: " + errorRes.code+". Msg:"+ errorRes.errorMessage);
                        Appz.showToastError("Load feeds error:" + errorRes.errorMessage);
                        newCount = -1;
                    }
                    return newCount;
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                    e.printStackTrace();
                    Appz.showToastError("Error while loading feeds:" + e.getMessage());
                }
            }
            // Reached with no session token or after a caught exception. The successful path has
            // already returned inside the try.
            newCount = -1;
        }
        return newCount;
    }

    /**
     * Static entry that starts getSourceListAction with tryNum 1.
     */
    public static SubsResult getSourceListAction(Context c, String searchStr) {
        return getSourceListAction(c, searchStr, 1);
    }

    /**
     * Fetches either a search result or the user's source list. An empty or null searchStr selects
     * the list endpoint; otherwise the query is URL-encoded into the path, so "tech news" becomes
     * "tech+news". On success subscribes is set and error stays null. On failure only error is
     * set, and with no session both stay null.
     */
    public static SubsResult getSourceListAction(Context c, String searchStr, int tryNum) {
        SubsResult subsResult = new SubsResult();
        if (!NetworkUtil.isNetworkAvailable(c)) {
            subsResult.error = "No connection";
        } else {
            getSessionToken(c);
            if (session_token != null) {
                try {
                    StringBuilder sbUri = new StringBuilder();
                    boolean isSearch = false;
                    if (searchStr != null && searchStr.length() > 0) {
                        isSearch = true;
                        sbUri.append(SERVER_SOURCES_SEARCH_URL).append(URLEncoder.encode(searchStr, "UTF-8"));
                    } else {
                        sbUri.append(SERVER_SOURCE_LIST_URL);
                    }
                    Timber.d("getSourceListAction: uri=" + sbUri);
                    URI uri = new URI(sbUri.toString());

                    HttpClient httpClient = new DefaultHttpClient();

                    HttpUriRequest httpRequest = new HttpGet(uri);
                    setHeader(httpRequest);

                    HttpResponse response = httpClient.execute(httpRequest);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    String resStr = builder.toString();
                    Timber.d("getSourceListAction: respoce:" + builder);

                    ErrorResult errorRes = checkError(resStr);
                    if (errorRes.code == ERROR_CODE_AUTHR_EQUIRED || errorRes.code == 403) {
                        LogOut();
                        if (tryNum == 1) {
                            return getSourceListAction(c, searchStr, 2);
                        }
                    }

                    if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                        JSONTokener tokener = new JSONTokener(builder.toString());
                        JSONArray result;
                        // The new API wraps the sources as {"sources": [...]}, while the old one
                        // returns a bare JSON array.
                        if (Config.IS_NEW_API) {
                            JSONObject res = new JSONObject(tokener);
                            result = res.getJSONArray("sources");
                        } else {
                            result = new JSONArray(tokener);
                        }
                        List<SubscriptionFeedly> subscribes = new ArrayList<>();
                        for (int i=0;i<result.length();i++) {
                            JSONObject obj = result.getJSONObject(i);
                            SubscriptionFeedly sub = new SubscriptionFeedly();
                            sub.isSubsribed = 1 == obj.optInt("in_user_feed");
                            // Without a search, only entries with in_user_feed == 1 are kept. A
                            // search keeps every match and records in isSubsribed whether the user
                            // already has it.
                            if ((searchStr == null || searchStr.length() == 0) && !sub.isSubsribed) {
                                continue;
                            }
                            sub.url = StringEscapeUtils.unescapeHtml3(obj.getString("url").trim());
                            sub.setId(obj.optString("sourceId"));
                            sub.title = StringEscapeUtils.unescapeHtml3(obj.getString("title"));
                            subscribes.add(sub);
                        }
                        subsResult.subscribes = subscribes;
                    } else {
                        subsResult.error = (isSearch?"Search":"Update")+" feeds error: "+errorRes.errorMessage;
                    }
                } catch (Exception e) {
                    Timber.e("getSourceListAction" + e.getMessage());
                    e.printStackTrace();
                    subsResult.error = "Error while get subcribes:"+e.getMessage();
                }
            }
        }
        return subsResult;
    }

    /**
     * Formats the current time with the bracketed pattern below, in the device's default time zone
     * and locale.
     */
    private String getDateTime() {
        // get date time in custom format
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd - HH:mm:ss]");
        return sdf.format(new Date());
    }

    /**
     * Logs in to the session server with the device id, account email, Google id, push
     * registration id and both feed-service tokens, posted as a hand-built JSON object. If no
     * email is stored, getFeedlyProfile is called first and the email is read back from
     * SettingsUtils. Returns true only when a non-empty sessionToken arrives, and stores it in
     * session_token. Every other online outcome shows a "Login error" toast and returns false.
     */
    public static boolean userLogin(Context c) {
        boolean res = false;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            res = false;
        } else {
            String email = SettingsUtils.getGoogleEmail();
            if (email == null || TextUtils.isEmpty(email)) {
                getFeedlyProfile(c);
                email = SettingsUtils.getGoogleEmail();
            }
            String googleId = SettingsUtils.getGoogleUserId();
            String regId = SettingsUtils.getRegId();
            String feedlyToken = SettingsUtils.getFeedlyAccessToken();
            String feedlyRefreshToken = SettingsUtils.getFeedlyRefreshToken();

            ErrorResult errorRes = new ErrorResult();

            // Without a feed-service access token no request is sent and the toast reports "User
            // token is empty."
            if (feedlyToken != null && feedlyToken.length() > 0) {
                try {
                    Timber.d("userLoginAction: uri=" + SERVER_USER_LOGIN_ACTION_URL);
                    URI uri = new URI(SERVER_USER_LOGIN_ACTION_URL);

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(uri);

                    StringBuilder postData = new StringBuilder("{\n");
                    postData.append("\t\"").append("UDID").append("\": \"").append(getUDID(c)).append("\",\n");
                    postData.append("\t\"").append("email").append("\": \"").append(email).append("\",\n");
                    postData.append("\t\"").append("google_plus_id").append("\": \"").append(googleId).append("\",\n");
                    postData.append("\t\"").append("reg_id").append("\": \"").append(regId).append("\",\n");
                    postData.append("\t\"").append("feedly_access_token").append("\": \"").append(feedlyToken).append("\",\n");
                    postData.append("\t\"").append("feedly_refresh_token").append("\": \"").append(feedlyRefreshToken).append("\"\n");
                    postData.append("}");

                    httppost.setEntity(new StringEntity(postData.toString(), "utf-8"));
                    setHeader(httppost);
                    Timber.d("userLoginAction: post data length:" + postData.length());

                    HttpResponse response = httpClient.execute(httppost);

                    Header[] headerFields = response.getAllHeaders();
                    String header = headerFields.length+"{";
                    // Collects cookie-like header values into the static cookie field. Only header
                    // names reach the log.
                    for (Header headerField : headerFields) {
                        if ((headerField.getName().contains("Cookie"))&&(headerField.getValue() != null)) {

                            cookie = cookie + headerField.getValue()+";";
                        }
                        header=header+ headerField.getName()+";";
                    }
                    header = header+"}";
                    Timber.d("userLoginAction: headers!!!!:" + header);
                    Timber.d("userLoginAction: has cookie----" + (cookie != null));


                    HttpParams params = httpClient.getParams();
                    Timber.d("userLoginAction: client params:" + params);
                    Timber.d("userLoginAction: header Cookie:" + httppost.getHeaders("Cookie"));
                    Timber.d("userLoginAction: params post:" + String.valueOf(httppost.getParams()));

                    String responce;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    responce = builder.toString();
                    Timber.d("userLoginAction: respoce length:" + builder.length());

                    errorRes = checkError(responce);
                    // A success code without a usable sessionToken is still a failure, and the
                    // whole body becomes the message shown in the toast.
                    if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                        JSONTokener tokener = new JSONTokener(responce);
                        JSONObject finalResult = new JSONObject(tokener);
                        if (finalResult.has("sessionToken")) {
                            session_token = finalResult.getString("sessionToken");
                            Timber.i("userLoginAction: sessionToken received!!!!!");
                            if (session_token != null && !session_token.equals("")) {
                                return true;
                            }
                        }
                        errorRes.errorMessage = responce;
                    } else {
                        Timber.e("userLoginAction: Error while posting userLoginAction. code="+errorRes.errorMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Timber.e("userLoginAction" + e.getMessage());
                    errorRes.errorMessage = e.getMessage();
                }
            } else {
                Timber.e("userLoginAction: token Is Empty");
                errorRes.errorMessage = "User token is empty.";
            }
            Appz.showToastError("Login error: "+errorRes.errorMessage);
        }
        return res;
    }

    /**
     * Returns the cached token. When it is null, it runs a blocking network login first, so each
     * call made while logins keep failing costs another round trip. It may still return null, and
     * callers treat null as "skip the request".
     */
    public static String getSessionToken(final Context c) {
        if (session_token != null) {
            Timber.d("getSessionToken: has session_token:" + true);
        } else {
            if (session_token == null) {
                userLogin(c);
            }
            Timber.d("getSessionToken: has session_token:" + (session_token != null));
        }
        return session_token;
    }

    /**
     * Returns the platform's ANDROID_ID string for this device. userLogin sends it as the UDID
     * field.
     */
    public static String getUDID(Context c) {
        String id = Settings.System.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        Timber.d("UDID = " + id);
        return id;
    }

    @Override
    public void onDestroy() {
        // Hands the destroyed service to LeakCanary's RefWatcher so that an instance still
        // reachable afterwards is reported.
        super.onDestroy();
        RefWatcher refWatcher = Appz.getRefWatcher(getApplicationContext());
        refWatcher.watch(this);
    }

    /**
     * Clears only the shared token. The next getSessionToken call performs a fresh login.
     */
    public static void LogOut() {
        session_token = null;
    }

    public static class LoginResult {
        public String token = null;
        public String error = null;
    }

    /**
     * Result of getSourceListAction. subscribes is set only on success, error only on failure, and
     * both stay null when no session token was available.
     */
    public static class SubsResult {
        public List<SubscriptionFeedly> subscribes = null;
        public String error = null;
    }

    /**
     * code starts at 0, which equals ERROR_CODE_SUCCESS, so a result the parsers leave untouched
     * counts as success.
     */
    public static class ErrorResult {
        public String errorMessage = null;
        public int code = 0;
    }


    /**
     * Picks the reply format by Config.IS_NEW_API. Callers treat code ERROR_CODE_SUCCESS or 200 as
     * success, and ERROR_CODE_AUTHR_EQUIRED or 403 as a reason to re-login.
     */
    public static ErrorResult checkError(String response) {
        ErrorResult res = null;

        if (Config.IS_NEW_API) {
            res = checkErrorRest(response);
        } else {
            res = checkErrorPHP(response);
        }
        return res;
    }

    /**
     * Starts from success. A JSON object body takes its code from status_code and its message from
     * status_message, for example {"status_code":4,"status_message":"x"} gives code 4 and triggers
     * a re-login in the callers. A bare JSON array counts as success. A body that is neither and
     * contains the lowercase "<html>" becomes ERROR_CODE_HTML_ERROR. Any other text keeps code 0.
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
                    // A fresh tokener is needed because the failed object parse has already
                    // consumed part of the first one.
                    JSONTokener tokener1 = new JSONTokener(response);
                    JSONArray finalResult1 = new JSONArray(tokener1);
                } catch (JSONException e1) {
                    if (response.contains("<html>")) {
                        res.code = ERROR_CODE_HTML_ERROR;
                        // The raw HTML is appended to the message only in debug builds; release
                        // builds show just "Internal Server error".
                        res.errorMessage = "Internal Server error"+(Config.DEBUG?("\n"+response):"");
                    }
                }
            }
            if (finalResult!=null) {
                if (finalResult.has("status_code")) {
                    res.code = finalResult.getInt("status_code");
                }
                if (finalResult.has("status_message")) {
                    res.errorMessage = finalResult.getString("status_message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same flow as checkErrorRest, but an object body is read from the keys "error" and "message".
     * For example {"error":4,"message":"Auth"} gives code 4 with message "Auth".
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
                    JSONTokener tokener1 = new JSONTokener(response);
                    JSONArray finalResult1 = new JSONArray(tokener1);
                } catch (JSONException e1) {
                    if (response.contains("<html>")) {
                        res.code = ERROR_CODE_HTML_ERROR;
                        res.errorMessage = "Internal Server error"+(Config.DEBUG?("\n"+response):"");
                    }
                }
            }
            if (finalResult!=null) {
                if (finalResult.has("error")) {
                    res.code = finalResult.getInt("error");
                }
                if (finalResult.has("message")) {
                    res.errorMessage = finalResult.getString("message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String decodeImageUrl(String url) {
        String subUrl = url;

        try {
            if (subUrl == null || subUrl.length() == 0 || subUrl.equals("none") || subUrl.equals("null") || subUrl.equals("http://rack.3.mshcdn.com/assets/feed-tw-c89a30ce10c5caefd66a400b7c597235.jpg")) {
                return null;
            } else {
                // The > 0 test keeps a URL whose "?" sits at index 0 unchanged.
                if (subUrl.indexOf("?")>0) {
                    subUrl = subUrl.substring(0,subUrl.indexOf("?"));
                }
            }
        } catch (Exception e) {
        }

        // String.replace swaps every occurrence, so "https" inside the path or file name is also
        // rewritten.
        subUrl = subUrl.replace("https", "http");
        // With width still 0 the suffix is "?w=0".
        subUrl += "?w="+width;

        return subUrl;
    }

    public static String decodeSourceUrl(String url) {
        String subUrl = url;
        try {
            if (subUrl.contains("//")) {
                subUrl = subUrl.substring(subUrl.indexOf("//") + 2);
            }
            if (subUrl.contains("www.")) {
                subUrl = subUrl.substring(subUrl.indexOf("www.") + 4);
            }
            if (subUrl.lastIndexOf("/feed/") > 0) {
                subUrl = subUrl.substring(0, subUrl.indexOf("/feed/"));
            }
            if (subUrl.lastIndexOf("/") > 0) {
                subUrl = subUrl.substring(0, subUrl.indexOf("/"));
            }
        } catch (Exception e) {
        }
        return subUrl;
    }

    /**
     * Only makes sure width is set, to half the screen width when it is still 0, and logs the
     * image URL with it. Items with a null or empty image are skipped.
     */
    private static void cacheImageFeed(Content content, Context context) {
        String image = content.getImage();
        if (image == null || image.length() == 0) {

        } else {
            try {
                if (width == 0) {
                    width = SettingsUtils.getScreenWidth()/2;
                }

                Timber.d("loadImage:"+image+width);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks whether any of the user's subscriptions already carries the category returned by
     * lantaRoCategory(). If none does, every subscription is submitted again through
     * addSubscriptionsToCorgi. Returns null on success, "No connection" when offline, or a text
     * prefixed "retrofit error:" or "some error:".
     */
    private static String subscribeToAll(Context c, FeedlyClient feedlyClient) {
        String res = null;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            res = "No connection";
        } else {
            if (feedlyClient == null) {
                feedlyClient = new FeedlyClient();
            }

            try {
                List<SubscriptionFeedly> allSubscriptions = feedlyClient.subscriptions();
                Timber.d("tag", "subscribeToAll all subscribtions =%s", allSubscriptions.size());

                boolean hasCorgi = false;
                // The labelled break leaves the whole search block at the first subscription whose
                // categories contain the category, so the remaining subscriptions are not scanned.
                search: {
                    if (allSubscriptions.size() > 0) {
                        for (SubscriptionFeedly s : allSubscriptions) {
                            if (s.categories != null) {
                                if (s.categories.contains(feedlyClient.lantaRoCategory())) {
                                    hasCorgi = true;
                                    break search;
                                }
                            }

                        }
                    }
                }

                if (!hasCorgi) {
                    int added = addSubscriptionsToCorgi(feedlyClient, allSubscriptions);
                    Timber.d("tag", "subscribeToAll added subscribtions = %s", added);
                } else {
                    Timber.d("tag", "subscribeToAll hasCorgi");
                }
            } catch (RetrofitError retrofitError) {
                res = "retrofit error:"+retrofitError.getMessage();
                Timber.e(retrofitError, "subscribeToAll error =%s", retrofitError.getMessage());
            } catch (Exception e) {
                res = "some error:"+e.getMessage();
                Timber.e(e, "subscribeToAll error =%s", e.getMessage());
            }
        }
        return res;
    }

    /**
     * Runs handleGCM on the feed executor thread. The context given to the constructor must be the
     * SSApiService itself, because doRun casts it. clear() also drops the held intent.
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
            ((SSApiService) contextWR.get()).handleGCM(intent);
        }
    }

    /**
     * Runs handleAutoUpdate on the feed executor, queued behind any running feed load. As with the
     * GCM runnable, the context must be the service instance.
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
            ((SSApiService) contextWR.get()).handleAutoUpdate(contextWR.get(), intent);
        }
    }

    /**
     * Runs the read-status sync and shows any non-empty error text as a toast.
     */
    private static class FeedMarkRunnable extends WeakRunnable {
        public FeedMarkRunnable(Context c) {
            setContextWR(c);
        }

        @Override
        protected void doRun() {
            String res = ((SSApiService) contextWR.get()).feedMarkAction(contextWR.get());
            if (res!=null && res.length() > 0) {
                Appz.showToastError(res);
            }
        }
    }

    /**
     * Uses the service's own feedlyClient field, which may still be null; subscribeToAll creates a
     * client in that case.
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
            String res = subscribeToAll(contextWR.get(), ((SSApiService) contextWR.get()).feedlyClient);
            if (res != null && res.length() != 0) {
                Appz.showToastError(res);
            }
        }
    }

    /**
     * Applies one subscribe or unsubscribe on the subscribe executor. A null or empty result,
     * which also occurs when no session was available, counts as success. It then resets the last
     * update time, and either removes the source's stored feeds or queues a full all-source load
     * on the feed executor.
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
            String res = ((SSApiService) contextWR.get()).sourceEditAction(sourceId, enable, contextWR.get());
            if (res != null && res.length() != 0) {
                Appz.showToastError(res);
            } else {
                SettingsUtils.setLastUpdateTime(0);
                if (!enable) {
                    ContentManager.get(contextWR.get()).removeSourceFeeds(sourceId);
                } else {
                    // Crosses from the subscribe executor to the feed executor. The load therefore
                    // waits behind any feed work already queued, and the constructor without
                    // sourceId gives an all-source load of 30.
                    mFeedListTP.execute(new FeedListRunnable(contextWR.get()));
                }
            }
        }
    }

    /**
     * Runs one load through feedListAction with a String sourceId. count is 30 for all sources and
     * 10 for one source.
     */
    private static class FeedListRunnable extends WeakRunnable {
        boolean oldNews = false;
        String sourceId = null;

        public FeedListRunnable(Context c) {
            setContextWR(c);
        }

        public FeedListRunnable(Context c, String sourceId) {
            setContextWR(c);
            this.sourceId = sourceId;
        }

        public FeedListRunnable(Context c, boolean oldNews) {
            setContextWR(c);
            this.oldNews = oldNews;
        }

        @Override
        public void clear() {
            super.clear();
            sourceId = null;
        }

        @Override
        protected void doRun() {
            int from = 0;
            int count = (sourceId == null)?30:10;
            if (oldNews) {
                // For older news, the offset comes from ContentManager and a load runs only when 0
                // < from < 60 and fewer than 5 items are not yet seen. For example, from 35 with 3
                // unseen items loads, while from 60, or 8 unseen items, skips.
                from = (int) ContentManager.get(contextWR.get()).getFromLastLoaded();
                if (from > 0 && from < 60 && ContentManager.get(contextWR.get()).getNotSeenCount() < 5) {
                    ((SSApiService) contextWR.get()).feedListAction(contextWR.get(), from, count, sourceId);
                }
            } else {
                ((SSApiService) contextWR.get()).feedListAction(contextWR.get(), from, count, sourceId);
            }
        }
    }

    /**
     * Handles the periodic alarm. Offline, it only logs and may post a debug notification. Online,
     * it runs one load via feedListAction(context, 0, 10, null), where the literal null selects
     * the String overload that goes to feedlyListIds.
     */
    private void handleAutoUpdate(Context context, Intent intent) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if (Config.DEBUG_UI) {
                new SwipeNotificationsSender(this).sendNotification(231, "AutoUpdate(No connection)");
            }
            Timber.i("AutoUpdate(No connection)" + intent.getExtras());
        } else {
            int newMessages = -1;
            try {
                newMessages = feedListAction(context, 0, 10, null);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Some error loading feeds: " + e.getMessage());
            }

            if (Config.DEBUG_UI) {
                new SwipeNotificationsSender(this).sendNotification(231, "AutoUpdate(" + newMessages + " new messages)");
            }
            Timber.i("AutoUpdate(" + newMessages + " new messages)" + intent.getExtras());
        }
        // Called on every path, offline included, so the wakeful start begun by
        // AutoUpdateFeedsReceiver is always completed.
        AutoUpdateFeedsReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handles a push message. The extras are flattened into a "{key:value;...}" string used only
     * for logging. Send-error and deleted types produce only debug notifications, and a normal
     * message triggers the same refresh as the auto-update alarm.
     */
    private void handleGCM(Intent intent) {
        StringBuilder sb = new StringBuilder("{");
        Bundle extras = intent.getExtras();
        for (String key:extras.keySet()) {
            sb.append(key).append(":").append(extras.get(key)).append(";");
        }
        sb.append("}");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            if (Config.DEBUG_UI) {
                new SwipeNotificationsSender(this).sendNotification(230, "Send error");
            }
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            if (Config.DEBUG_UI) {
                new SwipeNotificationsSender(this).sendNotification(230, "Deleted messages on server");
            }
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            int newMessages = -1;
            try {
                newMessages = feedListAction(this, 0, 10, null);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Some error loading feeds: "+e.getMessage());
            }
            if (Config.DEBUG_UI) {
                new SwipeNotificationsSender(this).sendNotification(230, "GCM(" + newMessages + " new messages) "+extras.get("items"));
            }
        }
        Timber.i("Received: " + sb);
        // Completes the wakeful start begun by GCMBroadcastReceiver for every message type,
        // including unrecognized ones.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Attaches the session cookie under the name the selected API expects, for example token "abc"
     * becomes "sessionToken=abc" on the new API and "PHPSESSID=abc" on the old one. It copies the
     * platform http.agent property as User-Agent. JSON Accept and Content-Type headers are added
     * only to POST requests, because the GET calls send no body.
     */
    private static void setHeader(HttpRequest request) {
        if (session_token != null) {
            if (Config.IS_NEW_API) {
                request.setHeader("Cookie", "sessionToken=" + session_token);
            } else {
                request.setHeader("Cookie", "PHPSESSID=" + session_token);
            }
        }
        request.setHeader("User-Agent", System.getProperty("http.agent"));
        if (request instanceof HttpPost) {
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json; charset=utf-8");
        }
    }

    /**
     * GETs the feed service's /v3/profile/ endpoint with an "OAuth <token>" Authorization header,
     * taking the base URL from a string resource. On success it saves email, Google id, "givenName
     * familyName" and picture through SettingsUtils.saveAccountInfo. The returned flag stays
     * false, and userLogin reads the saved email back from SettingsUtils instead of relying on it.
     */
    public static boolean getFeedlyProfile(Context c) {
        boolean res = false;
        if (!NetworkUtil.isNetworkAvailable(c)) {
            res = false;
        } else {
            String feedlyToken = SettingsUtils.getFeedlyAccessToken();

            ErrorResult errorRes = new ErrorResult();

            if (feedlyToken != null && feedlyToken.length() > 0) {
                try {
                    URI uri = new URI(c.getResources().getString(R.string.feedly_api_url) + "/v3/profile/");
                    Timber.d("getFeedlyProfile: uri=" + uri);

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(uri);
                    httpget.setHeader("Authorization", "OAuth " + feedlyToken);

                    HttpResponse response = httpClient.execute(httpget);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    String responce = builder.toString();
                    Timber.d("getFeedlyProfile: respoce:" + builder);

                    errorRes = checkError(responce);
                    if (errorRes.code == ERROR_CODE_SUCCESS || errorRes.code == 200) {
                        JSONTokener tokener = new JSONTokener(responce);
                        JSONObject finalResult = new JSONObject(tokener);
                        String email = finalResult.optString("email");
                        String user_name = finalResult.optString("givenName")+" "+ finalResult.optString("familyName");
                        String user_image = finalResult.optString("picture");
                        String user_id = finalResult.optString("google");
                        if (email!=null) {
                            SettingsUtils.saveAccountInfo(email, user_id, user_name, user_image);
                        }

                    } else {
                        Timber.e("getFeedlyProfile: Error while posting profile. code="+errorRes.errorMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Timber.e("getFeedlyProfile" + e.getMessage());
                    errorRes.errorMessage = e.getMessage();
                }
            } else {
                Timber.e("getFeedlyProfile: token Is Empty");
                errorRes.errorMessage = "User token is empty.";
            }
        }
        return res;
    }

    /**
     * Calls subscribeOnBack once per subscription, in list order. The count returned equals the
     * list size, because it counts calls made and not confirmed results, so an empty list gives 0.
     */
    public static int addSubscriptionsToCorgi(FeedlyClient feedlyClient, List<SubscriptionFeedly> allSubscriptions) {
        Timber.d("addSubscriptionsToCorgi: start add");

        int i = 0;
        for(SubscriptionFeedly s: allSubscriptions) {
            feedlyClient.subscribeOnBack(s);
            i++;
        }

        return i;
    }

    /**
     * Requests older items by starting this service with the FEEDS_OLD action. The request is
     * dropped when the lock setting is off, because onStartCommand checks it first.
     */
    public static void loadFeeds(Context context) {
        Timber.d("loadFeeds older");
        Intent intent = new Intent(context, SSApiService.class);
        intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_FEEDS_OLD);
        context.startService(intent);
    }

    /**
     * Starts this service with the MARK_READ action, which queues FeedMarkRunnable to push locally
     * read items to the feed service.
     */
    public static void sendStats(Context context) {
        Timber.d("markAsRead");

        Intent intent = new Intent(context, SSApiService.class);
        intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_FEEDS_MARK_READ);
        context.startService(intent);
    }


}
