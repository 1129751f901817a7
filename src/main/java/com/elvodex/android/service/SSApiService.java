/*
 * Runs the app's server calls in the background: onStartCommand reads an action extra from each
 * start intent and queues the matching work on static executors. One single-thread pool handles
 * logins, source views, GCM pushes and feed downloads, a second handles subscribe changes, and a
 * wider pool handles image caching. Every HTTP helper gets the shared static session token through
 * getSessionToken, which logs in on demand, sends it as a PHPSESSID cookie, and runs the reply
 * through checkError; an auth-required code clears the token and repeats the call once. Downloaded
 * feed items are written through AdsContentProvider, and each new one sends a local broadcast.
 * Items among the first three new ones that carry an image also get an image fetch that stores
 * derived colors.
 */
package com.elvodex.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvodex.android.Constants;
import com.elvodex.android.Content;
import com.elvodex.android.R;
import com.elvodex.android.Subscription;
import com.elvodex.android.SwipeAppz;
import com.elvodex.android.activity.MainActivity;
import com.elvodex.android.content_providers.AdsContentProvider;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.SettingsUtils;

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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Service for running all the API calls.
 * 
 */
public class SSApiService extends Service {

    /**
     * Base address for normal use; SERVER_API_URL starts with this value.
     */
    public static final String SERVER_API_URL_REAL = "https://dev.feedserver.example";

    public static final String SERVER_API_URL_STAGING = "https://dev2.feedserver.example";

    /**
     * The endpoint constants below are built from this field while the class initializes, so
     * assigning a new value later changes none of them; only code that reads SERVER_API_URL
     * directly would see the change.
     */
    public static String SERVER_API_URL = SERVER_API_URL_REAL;

    /**
     * Login endpoint; userLogin posts the device and account fields here without a session cookie.
     */
    @SuppressWarnings("unused")
    public static final String SERVER_USER_LOGIN_ACTION_URL = SERVER_API_URL
            + "/api/user/loginbyudid/";

    /**
     * Lists all sources; getSourceListAction uses it when the search string is null or empty.
     */
    public static final String SERVER_SOURCE_LIST_URL = SERVER_API_URL
            + "/api/source/list/";

    /**
     * Feed page endpoint; feedListAction appends the offset and count, e.g. from 0 and count 30
     * give .../api/feed/list/from/0/count/30/.
     */
    public static final String SERVER_FEED_LIST_URL = SERVER_API_URL
            + "/api/feed/list/from/";

    /**
     * Search endpoint; getSourceListAction appends the URL-encoded search text.
     */
    public static final String SERVER_SOURCES_SEARCH_URL = SERVER_API_URL
            + "/api/feed/search/string/";

    /**
     * sourceViewAction appends the numeric source id directly, with no trailing slash.
     */
    public static final String SERVER_SOURCE_VIEW_URL = SERVER_API_URL
            + "/api/source/view/";

    /**
     * sourceEditAction posts the id and status to this address as it stands.
     */
    public static final String SERVER_SOURCE_EDIT_URL = SERVER_API_URL
            + "/api/source/edit/";

    /**
     * Shared across every thread and instance: set by userLogin, read by getSessionToken, and
     * cleared by LogOut or by feedListAction when the server reports ERROR_CODE_AUTHR_EQUIRED,
     * which forces the next call to log in again.
     */
    private static String session_token = null;

    /**
     * Collects the values of login response headers whose names contain Cookie, each followed by a
     * semicolon.
     */
    private static String cookie;

    private static final String tag = SSApiService.class.getSimpleName();

    /**
     * Static so runnables and other classes can reach it; it is created in onCreate and stopped
     * and cleared in onDestroy, and it stays null until the first onCreate.
     */
    public static ImageLoaderSV mImageLoader;

    private NotificationManager mNotificationManager;

    /**
     * Unbounded queue, so execute on mFeedListTP never rejects a task and jobs wait in arrival
     * order.
     */
    private static final BlockingQueue<Runnable> mFeedListQ;

    private static final BlockingQueue<Runnable> mSubscribeQ;

    /**
     * One worker thread: logins, source views, GCM pushes and feed loads run one after another, so
     * two feed pages never insert at the same time.
     */
    private static final ThreadPoolExecutor mFeedListTP;

    /**
     * Separate single thread for subscribe changes, so they do not wait behind a feed download; a
     * successful subscribe hands its follow-up load back to mFeedListTP.
     */
    private static final ThreadPoolExecutor mSubscribeTP;

    private static final BlockingQueue<Runnable> mCacheFeedImageQ;

    /**
     * Core size is the CPU count and the cap is at least four. With an unbounded queue,
     * ThreadPoolExecutor adds threads past the core size only when the queue refuses a task, which
     * this queue does not, so extra jobs wait. On a two-core device that means two workers and the
     * rest queued.
     */
    private static final ThreadPoolExecutor mCacheFeedImageTP;

    /**
     * Screen width from SettingsUtils; used as the w query value in decodeImageUrl and as the
     * target width when caching images.
     */
    private int width;

    private int height;

    /**
     * Static so the static showToastError can post to it; created in onCreate and set to null in
     * onDestroy.
     */
    private static UIHandler mHandler = null;

    private static final int MSG_SHOW_TOAST = 1;

    /**
     * showToastError always sends this code, and UIHandler returns on it without showing anything;
     * only MSG_SHOW_TOAST leads to a visible toast.
     */
    private static final int MSG_SHOW_TOAST_DEBUG = 2;

    /**
     * Fixed id, so each sendNotification call replaces the previous GCM notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_GCM_ID = 0;

    public static int NOTIFICATION_SENDING_TWEET = 1213;

    private static long user_id = -1;

    /**
     * Read once at class load and used to size mCacheFeedImageTP.
     */
    public static int NUMBER_OF_CORES = Runtime.getRuntime()
            .availableProcessors();

    /**
     * Result codes read from the error field of a JSON reply by checkError; 0 also covers replies
     * with no error field at all.
     */
    public static final int ERROR_CODE_SUCCESS = 0;

    public static final int ERROR_INVALID_REQUEST_FORMAT = 1;

    public static final int ERROR_VALIDATION_ERROR = 3;

    /**
     * Callers react to this code by clearing the token and retrying once with tryNum 2.
     */
    public static final int ERROR_CODE_AUTHR_EQUIRED = 4;

    /**
     * Set by checkError itself, not by the server, when the reply is neither a JSON object nor an
     * array and contains <html>.
     */
    public static final int ERROR_CODE_HTML_ERROR = 10;

    /**
     * Written by onHandleIntent for each start intent and reset to an empty string first, so a
     * previous action never carries over.
     */
    private String mAction;

    private ContentResolver mContentResolver;

    private Context context;

    static {

        mFeedListQ = new LinkedBlockingQueue<Runnable>();
        mSubscribeQ = new LinkedBlockingQueue<Runnable>();

        // Core and max are both 1; with core equal to max, the keep-alive of 1
        // Constants.KEEP_ALIVE_TIME_UNIT has no effect unless core thread timeout is allowed.
        mFeedListTP = new ThreadPoolExecutor(1, 1, 1L,
                Constants.KEEP_ALIVE_TIME_UNIT, mFeedListQ);

        mSubscribeTP = new ThreadPoolExecutor(1, 1, 1L,
                Constants.KEEP_ALIVE_TIME_UNIT, mSubscribeQ);

        mCacheFeedImageQ = new LinkedBlockingQueue<Runnable>();
        mCacheFeedImageTP = new ThreadPoolExecutor(NUMBER_OF_CORES,
                Math.max(NUMBER_OF_CORES, 4), 3,
                Constants.KEEP_ALIVE_TIME_UNIT, mCacheFeedImageQ);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here on the main thread, so the Handler binds to the main Looper and can show
        // toasts.
        mHandler = new UIHandler();
        mContentResolver = getContentResolver();
        width = SettingsUtils.getScreenWidth();
        height = SettingsUtils.getScreenHeight();
        // A new loader replaces the static one on every onCreate, so only the latest instance is
        // reachable.
        mImageLoader = new ImageLoaderSV(this, width, width, height);
        // Runnables use this field as their Context; it is the service itself.
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Work is only accepted while SettingsUtils.isLockEnabled() is true; otherwise the service
        // stops itself and the intent is dropped.
        if (SettingsUtils.isLockEnabled()) {
            onHandleIntent(intent);
        } else {
            stopSelf();
        }
        
        // Service's default result can let the system restart the service with a null intent,
        // which onHandleIntent skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Despite the name, runs on the main thread; it only parses extras and queues work, so network
     * calls must stay inside executor tasks. Unknown or missing actions do nothing.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            mAction = "";
            if (extras != null) {

                if (extras.containsKey("EXTRA_KEY_SERVERAPI_ACTION")) // Getting
                                                                      // action
                                                                      // type
                {
                    mAction = extras
                            .getString("EXTRA_KEY_SERVERAPI_ACTION");
                }

                // getString can return null when the key maps to null, hence the check.
                if (mAction != null) {
                    if (mAction.equals(Constants.ACTION_SERVERAPI_GCM)) {
                        mFeedListTP.execute(new HandleGCMRunnable(intent));
                    } else if (mAction
                            .equals(Constants.ACTION_SERVERAPI_USER_LOGIN)) {
                        mFeedListTP.execute(new Runnable() {
                            public void run() {
                                userLogin(context);
                            }
                        });
                    } else if (mAction
                            .equals(Constants.ACTION_SERVERAPI_SOURCE_VIEW)) {
                        // A missing id defaults to -1, and any value not above 0 is ignored.
                        final int id = extras.getInt("source_id", -1);
                        if (id > 0) {
                            mFeedListTP.execute(new Runnable() {
                                public void run() {
                                    sourceViewAction(id, context);
                                }
                            });
                        }
                        
                    } else if (mAction
                            .equals(Constants.ACTION_SERVERAPI_SOURCE_EDIT)) {
                        // Without the extras, the id stays -1 so nothing is queued, and enable
                        // defaults to true, which means subscribe.
                        int id = -1;
                        boolean enable = true;
                        if (extras.containsKey("source_id")) {
                            id = extras.getInt("source_id");
                        }
                        if (extras
                                .containsKey("source_enable")) {
                            enable = extras
                                    .getBoolean("source_enable");
                        }
                        if (id > 0) {
                            mSubscribeTP.execute(new SubscribeRunnable(id,
                                    enable));
                        }
                    } else if (mAction
                            .equals(Constants.ACTION_SERVERAPI_FEEDS)) {
                        mFeedListTP.execute(new FeedListRunnable());

                    } else if (mAction
                            .equals(Constants.ACTION_SERVERAPI_FEEDS_OLD)) {
                        // true makes FeedListRunnable page older items after those already stored
                        // instead of starting at offset 0.
                        mFeedListTP.execute(new FeedListRunnable(true));
                    }
                }
            }
        }
    }

    /**
     * Deletes the stored feed items of one source, e.g. 7 gives the selection source_id = 7; for 0
     * or less the selection is null and the filter is left to the provider. Errors are printed and
     * swallowed.
     */
    private void removeFeedsFromDB(Context c, long source_id) {
        try {
            String where = null;
            if(source_id > 0){
                where = "source_id = " + source_id;
            }
            c.getContentResolver().delete(AdsContentProvider.CONTENT_URI,
                    where, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public entry that allows one retry after an auth failure.
     */
    public String sourceEditAction(int id, boolean isSubsribe, Context c) {
        return sourceEditAction(id, isSubsribe, c, 1);
    }

    /**
     * Returns null on success and also when no session token could be obtained; otherwise it
     * returns a message such as Subscribe error: plus the server text, or an exception message.
     * tryNum 1 may recurse once with 2, and a second auth failure is reported as an error instead
     * of looping.
     */
    public String sourceEditAction(int id, boolean isSubsribe, Context c,
            int tryNum) {
        // Logs in on demand if the shared token is empty.
        String session_token = getSessionToken(c);
        HttpResponse response = null;
        try {
            if (session_token != null) {
                StringBuilder sbUri = new StringBuilder(SERVER_SOURCE_EDIT_URL);
                URI uri = new URI(sbUri.toString()); // create the URI
                HttpClient httpClient = new DefaultHttpClient(); // create an
                                                                 // HttpClient
                                                                 // object
                HttpPost httpPost = new HttpPost(uri);
                // Builds the body as text, sending id and status as quoted strings, with status 1
                // to subscribe and 0 to unsubscribe; e.g. id 12 with subscribe sends id "12" and
                // status "1".
                StringBuilder postData = new StringBuilder();
                postData.append("{\n");
                postData.append("\t\"").append("id").append("\": \"")
                        .append(id).append("\",\n");
                postData.append("\t\"").append("status").append("\": \"")
                        .append(isSubsribe ? 1 : 0).append("\",\n");
                postData.append("}");
                httpPost.setEntity(new StringEntity(postData.toString()));
                // Reads the static token rather than the local copy; both hold the same value
                // unless another thread changed it in between.
                httpPost.addHeader("Cookie",
                        "PHPSESSID=" + SSApiService.session_token);
                response = httpClient.execute(httpPost);

                // Reads the whole body into one string, adding a newline after each line.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));

                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String resStr = builder.toString();
                ErrorResult errorRes = checkError(resStr);
                // LogOut empties the token, so the retry's getSessionToken logs in again.
                if (errorRes.code == SSApiService.ERROR_CODE_AUTHR_EQUIRED) {
                    LogOut();
                    if (tryNum == 1) {
                        return sourceEditAction(id, isSubsribe, c, 2);
                    }
                }

                if (errorRes.code == 0) {
                    return null;
                } else {
                    return (isSubsribe ? "Subscribe" : "Unsubsribe")
                            + " error: " + errorRes.errorMessage;
                }
            }
        } catch (Exception e) {
            Log.e(tag, "sourceEditAction" + e.getMessage());
            return "Can not subscribe/unsubscribe " + e.getMessage();
        }
        return null;
    }

    /**
     * Wrapper that allows one retry after an auth failure.
     */
    public static String sourceViewAction(int sourceId, Context c) {
        return sourceViewAction(sourceId, c, 1);
    }   
    
    /**
     * Returns an empty string on success, on any caught exception and when there is no token, or
     * Source view error plus the server message. The parsed JSON object is only checked for
     * validity and then discarded, so callers learn nothing beyond success or failure.
     */
    public static String sourceViewAction(int sourceId, Context c, int tryNum)
    {
        String session_token = getSessionToken(c);
        if (session_token != null) {
            try {
                StringBuilder sbUri = new StringBuilder();
                sbUri.append(SERVER_SOURCE_VIEW_URL).append(sourceId);
                URI uri = new URI(sbUri.toString()); // create the URI
                HttpClient httpClient = new DefaultHttpClient(); // create an
                                                                 // HttpClient
                                                                 // object

                HttpGet httpGet = new HttpGet(uri);
                String cook = "PHPSESSID=" + session_token;
                httpGet.addHeader("Cookie", cook);
                HttpResponse response = httpClient.execute(httpGet);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));

                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String resStr = builder.toString();
                ErrorResult errorRes = checkError(resStr);
                if (errorRes.code == SSApiService.ERROR_CODE_AUTHR_EQUIRED) {
                    SSApiService.LogOut();
                    if (tryNum == 1) {
                        return sourceViewAction(sourceId, c, 2);
                    }
                }

                // A JSON array reply also passes checkError with code 0, but it fails here as an
                // object, lands in the JSONException branch and yields an empty string.
                if (errorRes.code == 0) {
                    final JSONTokener tokener = new JSONTokener(
                            builder.toString());
                    new JSONObject(tokener);
                    return "";
                } else {
                    return "Source view error: " + errorRes.errorMessage;
                }

            } catch (ClientProtocolException e) {
                Log.e(tag,
                        "sourceViewAction ClientProtocolException:"
                                + e.getMessage());
            } catch (IOException e) {
                Log.e(tag, "sourceViewAction IOException:" + e.getMessage());
            } catch (URISyntaxException e) {
                Log.e(tag,
                        "sourceViewAction URISyntaxException:" + e.getMessage());
            } catch (JSONException e) {
                Log.e(tag, "sourceViewAction JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e(tag, "sourceViewAction Exception: " + e.getMessage());
            }
        }
        return "";
    }

    private boolean feedListAction(Context c, int from, int count) {
        // First attempt; the four-argument form does the work.
        return feedListAction(c, from, count, 1);
    }

    /**
     * Downloads one page of feed items starting at offset from and stores the new ones. Returns
     * true when the page was parsed, even if nothing new was added, and false on a server error,
     * an exception or a missing token.
     */
    private boolean feedListAction(Context c, int from, int count, int tryNum) {
        String session_token = getSessionToken(c);
        HttpResponse response = null;
        try {
            // With no token the whole body is skipped and false is returned.
            if (session_token != null) {
                StringBuilder sbUri = new StringBuilder();
                sbUri.append(SERVER_FEED_LIST_URL).append(from)
                        .append("/count/").append(count).append("/");
                URI uri = new URI(sbUri.toString()); // create the URI
                HttpClient httpClient = new DefaultHttpClient(); // create an
                                                                 // HttpClient
                                                                 // object
                HttpUriRequest httpRequest = new HttpGet(uri);

                String cook = "PHPSESSID=" + session_token;
                httpRequest.addHeader("Cookie", cook);
                response = httpClient.execute(httpRequest);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));

                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                String resStr = builder.toString();
                ErrorResult errorRes = checkError(resStr);
                // Clears the token directly instead of through LogOut, with the same effect, then
                // retries once.
                if (errorRes.code == SSApiService.ERROR_CODE_AUTHR_EQUIRED) {
                    Log.e(tag,
                            "feedListAction: error code: ERROR_CODE_AUTHR_EQUIRED"
                                    + resStr);
                    SSApiService.session_token = null;
                    if (tryNum == 1) {
                        return feedListAction(c, from, count, 2);
                    }
                }

                // Reached on any other code and on a repeated auth failure during the retry.
                if (errorRes.code != 0) {
                    Log.e(tag, "feedListAction: error code: "
                            + errorRes.code + ". Msg:"
                            + errorRes.errorMessage);
                    showToastError("Load feeds error:" + errorRes.errorMessage);
                    return false;
                }

                // The reply must be a JSON array; an object here throws and ends in the catch
                // below.
                final JSONTokener tokener = new JSONTokener(resStr);
                final JSONArray result = new JSONArray(tokener);

                // True only for a full page: 30 items for count 30 means more may exist, while 12
                // means the end was reached.
                boolean downloadMore = true;
                if(result.length() < count){
                    downloadMore = false;
                }
                
                int newCount = 0;
                if (result.length() > 0) {
                    // Each item needs id, full_version_url, title, img_url, date, text, source and
                    // source_id; a missing one makes the getter throw, which ends the loop while
                    // rows already inserted stay.
                    for (int i = 0; i < result.length(); i++) {
                        final JSONObject obj = result.getJSONObject(i);
                        long id = obj.getLong("id");
                        String url = obj.getString("full_version_url");
                        // Titles and source names arrive HTML-escaped; unescapeHtml3 turns
                        // entities such as &amp; back into characters.
                        String name = StringEscapeUtils.unescapeHtml3(obj
                                .getString("title"));
                        String image = obj.getString("img_url");
                        if (image != null && image.length() > 0) {
                            // Strips the query and appends ?w= with the screen width; the value
                            // none becomes null.
                            image = decodeImageUrl(image);
                        }
                        String date = obj.getString("date");
                        String textHtml = obj.getString("text");
                        String sourceName = StringEscapeUtils
                                .unescapeHtml3(obj.getString("source"));
                        long sourceId = obj.getLong("source_id");
                        // The Content object carries the image url to the caching task and, after
                        // the insert, the row id.
                        Content content = new Content(sourceName, name, textHtml, image, 0);
                        content.imageUrl = image;
                        // addContent returns the new row id, or -1 when the id already exists or
                        // the insert fails, so newCount counts only items seen for the first time.
                        long res = addContent(mContentResolver, id, -1, name, url, image, date,
                                textHtml, sourceName, sourceId);
                        if (res > 0) {
                            content.id = res;
                            newCount++;
                            // Only the first three new items can start an image task; a new item
                            // without an image still uses up one of those three places.
                            if (image!=null && !image.equals("") && newCount <= 3 ) {
                                mCacheFeedImageTP.execute(new CacheImageFeedListRunnable(content));    
                            }
                            
                            // One local broadcast per inserted item, so listeners refresh as rows
                            // arrive; duplicates send none.
                            Intent localIntent = new Intent("com.elvodex.android.DATA_BROADCAST");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                        }    
                    }
                }
                
                if(downloadMore){
                    int notSeenCount = (int)CommonUtils.getRowCount(getContentResolver(), 
                            AdsContentProvider.CONTENT_URI, "seen = 0", null, null);
                    
                    int totalCount = (int)CommonUtils.getRowCount(getContentResolver(), 
                            AdsContentProvider.CONTENT_URI);
                }
                
                // Goes through showToastError, so it is posted with the debug code.
                showToastError("Feeds downloaded " +result.length()+ " size. New added " + newCount + " size.");
                return true;
            }

        } catch (Exception e) {
            Log.e(tag, "feedListAction" + e.getMessage());
            e.printStackTrace();
            showToastError("Error while loading feeds:" + e.getMessage());
        }
        return false;
    }

    /**
     * Posts text to UIHandler with MSG_SHOW_TOAST_DEBUG. If mHandler is null, a new one is made on
     * the calling thread; on a worker thread without a Looper the constructor throws, and the
     * empty catch drops the message.
     */
    private static void showToastError(String error) {
        try {
            if (mHandler == null) {
                mHandler = new UIHandler();
            }
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_SHOW_TOAST_DEBUG;
                msg.obj = error;
                mHandler.sendMessage(msg);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Outcome of getSourceListAction: on success subscribes is set and error is null; on failure
     * error holds the text; both stay null when no session token is available.
     */
    public static class SubsResult {
        public List<Subscription> subscribes = null;

        public String error = null;
    }

    /**
     * Result of checkError; code 0 with a null message means no error was detected.
     */
    public static class ErrorResult {
        public String errorMessage = null;

        public int code = 0;
    }

    public static SubsResult getSourceListAction(Context c, String searchStr) {
        // First attempt; the three-argument form allows one retry after an auth failure.
        return getSourceListAction(c, searchStr, 1);
    }

    /**
     * Fetches either the full source list or search results, depending on searchStr.
     */
    public static SubsResult getSourceListAction(Context c, String searchStr,
            int tryNum) {
        final String session_token = getSessionToken(c);
        HttpResponse response = null;
        SubsResult subsResult = new SubsResult();
        try {
            if (session_token != null) {
                boolean isSearch = false;
                StringBuilder sbUri = new StringBuilder();
                // A non-empty search string switches to the search endpoint, URL-encoded so that
                // spaces and symbols survive, e.g. tech news becomes tech+news.
                if (searchStr != null && searchStr.length() > 0) {
                    isSearch = true;
                    sbUri.append(SERVER_SOURCES_SEARCH_URL).append(
                            URLEncoder.encode(searchStr, "UTF-8"));
                } else {
                    sbUri.append(SERVER_SOURCE_LIST_URL);
                }
                URI uri = new URI(sbUri.toString()); // create the URI
                HttpClient httpClient = new DefaultHttpClient(); // create an
                                                                 // HttpClient
                                                                 // object
                HttpUriRequest httpRequest = new HttpGet(uri);

                String cook = "PHPSESSID=" + session_token;
                httpRequest.addHeader("Cookie", cook);
                response = httpClient.execute(httpRequest);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));

                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                String resStr = builder.toString();
                ErrorResult errorRes = checkError(resStr);
                if (errorRes.code == SSApiService.ERROR_CODE_AUTHR_EQUIRED) {
                    SSApiService.LogOut();
                    if (tryNum == 1) {
                        return getSourceListAction(c, searchStr, 2);
                    }
                }

                // Any non-zero code, including a second auth failure, becomes the error text, e.g.
                // Search feeds error: plus the server message.
                if (errorRes.code != 0) {
                    subsResult.error = (isSearch ? "Search" : "Update")
                            + " feeds error: " + errorRes.errorMessage;
                    return subsResult;
                }

                final JSONTokener tokener = new JSONTokener(builder.toString());
                final JSONArray result = new JSONArray(tokener);

                final List<Subscription> subscribes = new ArrayList<Subscription>();
                for (int i = 0; i < result.length(); i++) {
                    final JSONObject obj = result.getJSONObject(i);
                    Subscription sub = new Subscription();
                    sub.isSubsribed = (1 == obj.getInt("in_user_feed"));
                    // The plain list keeps only sources with in_user_feed 1; search results keep
                    // all of them, with isSubsribed telling which ones the user follows.
                    if ((searchStr==null || searchStr.length() == 0) && sub.isSubsribed == false) {
                        continue;
                    }
                    // The url is trimmed of surrounding whitespace, and both url and name are
                    // HTML-unescaped.
                    sub.url = StringEscapeUtils.unescapeHtml3(obj.getString(
                            "url").trim());
                    sub.id = obj.getInt("id");
                    sub.name = StringEscapeUtils.unescapeHtml3(obj
                            .getString("name"));
                    subscribes.add(sub);
                }
                subsResult.subscribes = subscribes;
                return subsResult;
            }

        } catch (Exception e) {
            Log.e(tag, "getSourceListAction" + e.getMessage());
            e.printStackTrace();
            subsResult.error = "Error while get subcribes:" + e.getMessage();
        }
        return subsResult;
    }

    @SuppressWarnings("unused")
    private String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd - HH:mm:ss]");
        return sdf.format(new Date());
    }

    public static class LoginResult {
        public String token = null;

        public String error = null;
    }

    /**
     * Logs in with the stored account fields and stores the returned sessionToken in the shared
     * static field; returns true only for a non-empty token. Every failure path, including an
     * empty email, shows a Login error message through showToastError and returns false.
     */
    public static boolean userLogin(Context c) {
        String googleId = SettingsUtils.getGoogleUserId();
        final String email = SettingsUtils.getGoogleEmail();
        
        final String regId = SettingsUtils.getRegId();
        
       ErrorResult errorRes = new ErrorResult();
        // Without an email no request is made.
        if (email != null && email.length() > 0) {
            String path = SERVER_USER_LOGIN_ACTION_URL;
            try {
                java.net.URI uri = new java.net.URI(path); // create the URI
                HttpClient httpClient = new DefaultHttpClient(); // create an
                                                                 // HttpClient
                                                                 // object
                HttpPost httppost = new HttpPost(uri);
                // Fields are sent as quoted strings: the device id from getUDID, the email, the
                // stored account id and the push registration id.
                StringBuilder postData = new StringBuilder();
                postData.append("{\n");
                postData.append("\t\"").append("UDID").append("\": \"")
                        .append(getUDID(c)).append("\",\n");
                postData.append("\t\"").append("email").append("\": \"")
                        .append(email).append("\",\n");
                postData.append("\t\"").append("google_plus_id")
                        .append("\": \"").append(googleId).append("\",\n");
                postData.append("\t\"").append("reg_id")
                .append("\": \"").append(regId).append("\",\n");
                postData.append("}");
                httppost.setEntity(new StringEntity(postData.toString()));

                HttpResponse response = httpClient.execute(httppost);

                Header[] headerFields = response.getAllHeaders();

                String header = headerFields.length + "{";
                // Every header whose name contains Cookie is appended to the static cookie field
                // with a trailing semicolon.
                for (int i = 0; i < headerFields.length; i++) {
                    if (headerFields[i].getName().contains("Cookie")) {
                        if (headerFields[i].getValue() != null) {
                            cookie = cookie + headerFields[i].getValue() + ";";
                        }
                    }
                    header += headerFields[i].getName() + ": "
                            + headerFields[i].getValue() + ";";
                }

                httpClient.getParams();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));
                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String responce = builder.toString();
                errorRes = checkError(responce);
                // A non-zero error code is only logged here; its message then reaches the toast at
                // the end.
                if (errorRes.code != 0) {
                    Log.e(tag, "userLoginAction: Error while posting userLoginAction. code="
                                    + errorRes.errorMessage);
                } else {
                    final JSONTokener tokener = new JSONTokener(responce);
                    final JSONObject finalResult = new JSONObject(tokener);
                    // Success needs a sessionToken key with a non-empty value; if it is missing or
                    // empty, the method falls through to the failure toast.
                    if(finalResult.has("sessionToken")){
                        session_token = finalResult.getString("sessionToken");
                        if (session_token != null && !session_token.equals("")) {
                            return true;
                        }
                    }
                }
                

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "userLoginAction" + e.getMessage());
                errorRes.errorMessage = e.getMessage();
            }

        } else {
            Log.e(tag, "userLoginAction: email Is Empty");
            errorRes.errorMessage = "User email is empty.";
        }
        showToastError("Login error: " + errorRes.errorMessage);
        return false;
    }

    /**
     * Inserts one feed item keyed by its server id in _id. Returns the row id taken from the URI
     * that insert returns, or -1 when a row with that id already exists or anything fails.
     */
    public static long addContent(ContentResolver contentResolver, long id,
            long server_id, String name, String url, String image, String date,
            String textHtml, String sourceName, long sourceId) {
        // Create a new map of values, where column names are the keys

        long result = -1;

        ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("image_url", image);
        values.put("title", name);
        values.put("ad_url", url);
        values.put("date", date);
        values.put("textHtml", textHtml);
        values.put("source_name", sourceName);
        values.put("source_id", sourceId);

        try {

            // Existence check by id: the query URI is the content URI with the id appended, e.g.
            // /5012.
            Uri uri = ContentUris.withAppendedId(
                    AdsContentProvider.CONTENT_URI, id);

            Cursor cursor = contentResolver.query(uri,
                    AdsContentProvider.ADS_PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                result = -1;
            } else {
                Uri newUri = contentResolver.insert(
                        AdsContentProvider.CONTENT_URI, values);
                // Parses the last path segment of the returned URI, e.g. .../5012 gives 5012; a
                // value past Integer.MAX_VALUE or a null URI throws, and the catch returns -1.
                String strs[] = newUri.toString().split("/");
                result = Integer.parseInt(strs[strs.length - 1]);
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteConstraintException ex) {
            result = -1;
        } catch (Exception ex) {
            Log.e(tag, "Adding " + name + " failed.");
            result = -1;
        }
        return result;
    }

    /**
     * Writes the three color columns for content.id. Returns the updated row count from update,
     * content.id when a SQLiteConstraintException occurs, or -1 on any other exception.
     */
    public static long updateColors(ContentResolver contentResolver,
            Content content) {
        // Create a new map of values, where column names are the keys

        long result = content.id;

        ContentValues values = new ContentValues();

        values.put("_id", content.id);
        values.put("color", content.colorTest);
        values.put("color_bright", content.colorBright);
        values.put("color_dark", content.colorDark);

        try {
            Uri uri = ContentUris.withAppendedId(
                    AdsContentProvider.CONTENT_URI, content.id);
            result = contentResolver.update(uri, values, null, null);

        } catch (SQLiteConstraintException ex) {

        } catch (Exception ex) {
            Log.e(tag, "Update Colors  " + content.id + " failed.");
            result = -1;
        }

        return result;
    }

    /**
     * Returns the cached token, or tries one login and returns what it stored, which is null if
     * the login failed; callers treat null as not logged in and skip their request.
     */
    public static String getSessionToken(Context c) {
        if (session_token != null) {
            return session_token;
        }
        if (session_token == null) {
            userLogin(c);
        }
        return session_token;
    }

    /**
     * Returns the ANDROID_ID setting for this device, read through Settings.System with the Secure
     * key name; used as the UDID login field.
     */
    public static String getUDID(Context c) {
        final String androidId;

        androidId = Settings.System.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return androidId;
    }

    @Override
    public void onDestroy() {
        // Stops and empties the shared image loader and drops the handler, so later showToastError
        // calls try to create a new handler on their own thread.
        super.onDestroy();
        if (mImageLoader != null) {
            mImageLoader.stopThread();
            mImageLoader.setActivity(null);
            mImageLoader.clearCache();
            System.gc();
        }

        mHandler = null;
    }

    /**
     * Shows a toast only for MSG_SHOW_TOAST, using the application context; super.dispatchMessage
     * runs first, so callbacks and handleMessage still see every message.
     */
    public static class UIHandler extends Handler {
        public UIHandler() {
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_SHOW_TOAST_DEBUG) {
                return;
            }
            if (msg.what == MSG_SHOW_TOAST) {
                Toast.makeText(SwipeAppz.getAppContext(),
                        "Server message:" + msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void LogOut() {
        // Clears only the token; the next getSessionToken call logs in again.
        session_token = null;
    }

    /**
     * Classifies a raw reply. A JSON object takes its code from error and its text from message,
     * e.g. error 4 gives the code that callers treat as auth required. An array counts as success.
     * Anything else is success unless it contains <html>, which gives code 10 and a fixed message.
     */
    public static ErrorResult checkError(String response) {

        ErrorResult res = new ErrorResult();
        res.code = ERROR_CODE_SUCCESS;

        try {
            JSONObject finalResult = null;
            JSONTokener tokener = new JSONTokener(response);
            try {
                finalResult = new JSONObject(tokener);
            } catch (JSONException e) {
                try {
                    // A fresh tokener is needed because the failed object parse has already
                    // consumed input.
                    tokener = new JSONTokener(response);
                    new JSONArray(tokener);
                } catch (JSONException e1) {
                    if (response.contains("<html>")) {
                        res.code = ERROR_CODE_HTML_ERROR;
                        res.errorMessage = "Internal Server error" + "";
                    }
                }
            }

            if (finalResult != null) {
                if (finalResult.has("error")) {
                    // getInt throws if error is not numeric; the outer catch prints it and returns
                    // with code still 0.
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

    /**
     * Fits an image URL to the screen: drops the query from the first ? and appends ?w=width, e.g.
     * img.jpg?s=large with width 1080 gives img.jpg?w=1080. Null, empty or none return null, and a
     * ? at index 0 is kept.
     */
    public String decodeImageUrl(String url) {
        String subUrl = url;

        try {
            if (url == null || url.length() == 0 || url.equals("none")) {
                return null;
            }

            if (subUrl.indexOf("?") > 0) {
                subUrl = subUrl.substring(0, subUrl.indexOf("?"));
            }
        } catch (Exception e) {
        }

        subUrl += "?w=" + width;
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
    

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        // The notification opens MainActivity when tapped; the request code and flags are 0.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(com.elvodex.android.R.drawable.subscribe)
                .setContentTitle("GCM Notification")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_GCM_ID, mBuilder.build());
    }

    /**
     * Runs cacheImageFeed on an mCacheFeedImageTP worker at background priority.
     */
    private class CacheImageFeedListRunnable implements Runnable {

        private Content content;

        CacheImageFeedListRunnable(Content c) {
            content = c;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            cacheImageFeed(this.content);
        }
    }
    
    /**
     * Tries the loader's cache first and downloads on a miss, then derives colors from the bitmap
     * and stores them when populateMDColor reports success. The bitmap is recycled afterwards in
     * either case, and errors are printed.
     */
    private void cacheImageFeed(Content content){
        String image = content.imageUrl;
        if (image == null || image.length() == 0) {
            return;
        }
        
        try {
            Bitmap bm = mImageLoader.getImageFromCache(image, false, width, 0);
            if (bm == null) {
                bm = mImageLoader.getBitmap(image, width, 0, false);
            }
            if (bm != null) {
                if (content.populateMDColor(bm)) {
                    updateColors(getContentResolver(), content);
                }
                bm.recycle();                
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Carries the GCM intent to mFeedListTP so handleGCM runs off the main thread.
     */
    private class HandleGCMRunnable implements Runnable {

        private Intent intent;
        HandleGCMRunnable(Intent intent) {
            this.intent = intent;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handleGCM(this.intent);
        }
    }
    
    /**
     * Only a regular message triggers work, loading the newest 30 items from offset 0. Deleted and
     * send-error types do nothing, yet every type still reaches the log and the wake-lock release
     * below.
     */
    private void handleGCM(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            /*
             * Filter messages based on message type; any message types not
             * handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else {
                // If it's a regular GCM message, do some work.
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                        .equals(messageType)) {
                    feedListAction(context, 0, 30);
                }
            }
        }
        Log.i(tag, "Received: " + intent.getExtras());
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);        
    }
    
    
    /**
     * Applies a subscribe or unsubscribe on mSubscribeTP, then updates the local data.
     */
    private class SubscribeRunnable implements Runnable {

        int id;
        boolean enable = true;

        public SubscribeRunnable(int id, boolean enable) {
            this.id = id;
            this.enable = enable;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String res = sourceEditAction(id, enable, context);
            // null also comes back when no session token was available, so that case takes this
            // path too.
            if (res == null) {
                // Unsubscribing deletes that source's stored items; subscribing queues a fresh
                // load from offset 0 on the feed thread.
                if (!enable) {
                    removeFeedsFromDB(context, id);
                } else {
                    mFeedListTP.execute(new FeedListRunnable());
                }
            } else {
                showToastError(res);
            }
        }
    }
    
    /**
     * Loads 30 feed items: the newest from offset 0, or, for oldNews, the next page after what is
     * already stored.
     */
    private class FeedListRunnable implements Runnable {
    
        boolean oldNews = false;
    
        public FeedListRunnable() {
        }
    
        public FeedListRunnable(boolean oldNews) {
            this.oldNews = oldNews;
        }
    
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            int from = 0;
    
            // Older items are fetched only when 1 to 99 rows are stored and fewer than 10 are
            // unseen; e.g. 40 rows with 5 unseen loads from offset 40, while an empty table or 100
            // or more rows loads nothing.
            if (oldNews) {
                from = (int)CommonUtils.getRowCount(getContentResolver(), 
                        AdsContentProvider.CONTENT_URI);
                if (from > 0 && from < 100) {
                    int notSeenCount = (int)CommonUtils.getRowCount(getContentResolver(), 
                            AdsContentProvider.CONTENT_URI, "seen = 0", null, null);
    
                    if (notSeenCount < 10) {
                        feedListAction(context, from, 30);
                    }
                }
            } else {
                feedListAction(context, from, 30);
            }
        }
    }
    
}
