/*
 * Talks to the Feedly cloud REST API through a Retrofit interface built once in the constructor.
 * Every request gets an OAuth header with a token that is loaded lazily from settings and cached
 * in oauth_token. MyErrorHandler turns a 401 on any call other than the token endpoint into a
 * token refresh: it saves the new token and expiry, then clears the cache so the next request
 * reloads it. Subscribing adds the app's own category (user id plus "/category/corgi"),
 * unsubscribing re-posts the subscription without it, and the stream readers default to that
 * category. Some methods return Observables, others block; several blocking readers catch errors
 * and return null.
 */
package com.elvodex.android.api.feedly;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.api.feedly.models.FeedFeedly;
import com.elvodex.android.api.feedly.models.SearchFeedly;
import com.elvodex.android.api.feedly.models.SubscriptionFeedly;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

import timber.log.Timber;

public class FeedlyClient {

    /**
     * Serves as the base endpoint and also builds the token url that MyErrorHandler checks
     * against.
     */
    private static final String API_URL = "https://cloud.feedly.com";


    private static String FEI_TOKEN_EXPIRED = "ap4-sv2.2015010423.1400644";

    private static final String tag = FeedlyClient.class.getSimpleName();

    private Feedly api;
    /**
     * Cached as "user/<id>" after the first non-empty read from settings.
     */
    private String userId = null;
    /**
     * One shared instance whose id and label lantaRoCategory resets on every call; subscribe adds
     * this very object to request bodies.
     */
    private CategoryFeedly corgiCategory = new CategoryFeedly();
    /**
     * Null means the next request reloads the token from settings.
     */
    private String oauth_token = null;

    public FeedlyClient() {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                if (oauth_token == null) {
                    oauth_token = SettingsUtils.getFeedlyAccessToken();
                }
                request.addHeader("Authorization", "OAuth " + oauth_token);
                // The User-Agent is the platform's http.agent system property.
                request.addHeader("User-Agent", System.getProperty("http.agent"));
            }
        };

        // Full request and response logging happens only when VLog logging is on.
        RestAdapter.LogLevel logLevel = VLog.isLogging() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;

        api = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(logLevel)
                .setErrorHandler(new MyErrorHandler())
                .build()
                .create(Feedly.class);
    }

    public CategoryFeedly lantaRoCategory() {
        // Example: with stored user id "u1", the id becomes "user/u1/category/corgi".
        corgiCategory.id = getUserId() + "/category/corgi";
        corgiCategory.label = "corgi";
        return corgiCategory;
    }

    public Observable<List<SubscriptionFeedly>> subscriptionsObserv() {
        VLog.d(tag, "subscriptionsObserv()");
        return api.subscriptionsObserv();
    }

    public List<SubscriptionFeedly> subscriptions() {
        VLog.d(tag, "subscriptions()");
        return api.subscriptions();
    }

    public Observable<SearchFeedly> search(String query) {
        VLog.d(tag, "subscriptions(): " + Locale.getDefault().getLanguage());
        // Asks for 20 results in the device language, for example "en".
        return api.search(query, 20, Locale.getDefault().getLanguage());
    }

    public Observable<Response> subscribe(SubscriptionFeedly subscrip, boolean subscribe) {
        // Passing false routes to unSubscribe, which also POSTs rather than calling the DELETE
        // endpoint.
        return subscribe ? subscribe(subscrip) : unSubscribe(subscrip);
    }

    public Observable<Response> subscribe(SubscriptionFeedly subscrip) {
        VLog.d(tag, "subscribe(" + subscrip + ")");
        SubscribeBody body = new SubscribeBody();
        body.id = subscrip.getId();
        // This is the subscription's own list, so adding to it below also changes subscrip.
        body.categories = subscrip.categories;
        if (body.categories == null) {
            body.categories = new ArrayList<CategoryFeedly>();
        }

        // lantaRoCategory refreshes the shared category's id before the check. contains then
        // relies on CategoryFeedly.equals, which compares ids ignoring case.
        if (!body.categories.contains(lantaRoCategory())) {
            body.categories.add(corgiCategory);
        }
        return api.subscribe(body);
    }

    /**
     * Blocking twin of subscribe. It builds the same body and returns on the calling thread.
     */
    public Response subscribeOnBack(SubscriptionFeedly subscrip) {
        VLog.d(tag, "subscribe(" + subscrip + ")");
        SubscribeBody body = new SubscribeBody();
        body.id = subscrip.getId();
        body.categories = subscrip.categories;
        if (body.categories == null) {
            body.categories = new ArrayList<CategoryFeedly>();
        }

        if (!body.categories.contains(lantaRoCategory())) {
            body.categories.add(corgiCategory);
        }

        return api.subscribeOnBack(body);
    }

    // re-posts the subscription without the app's own category
    public Observable<Response> unSubscribe(SubscriptionFeedly subscrip) {
        VLog.d(tag, "unSubscribe(" + subscrip + ")");
        SubscribeBody body = new SubscribeBody();
        body.id = subscrip.getId();
        // A copy is taken so that removing the app category leaves subscrip's list unchanged.
        body.categories = subscrip.categories != null
                ? new ArrayList<CategoryFeedly>(subscrip.categories)
                : new ArrayList<CategoryFeedly>();
        if (subscrip.categories != null) {
            for (CategoryFeedly c : subscrip.categories) {
                if (c.equals(lantaRoCategory())) {
                    // remove drops one element whose id matches the app category, ignoring case,
                    // each time a match is found.
                    body.categories.remove(corgiCategory);
                }
            }

        }
        // Posting the reduced category list to the subscriptions endpoint replaces the old
        // categories.
        return api.subscribe(body);
    }


    // return MixResponse
    public MixResponse getLastFeeds() {
        // Fetches the 20 newest entries of the app category, read or unread, with no time bound,
        // as the first page.
        return getFeeds(20, false, 0, null);
    }

    public MixResponse getFeeds(int count, boolean unreadOnly, long newerThan, String continuation) {
        MixResponse response = null;

        try {
            // Spaces in the stream id are sent as %20.
            String allStreamId = lantaRoCategory().id.replace(" ", "%20");
            VLog.d(tag, "getLastFeeds(" + allStreamId + ")");
            response = api.contents(allStreamId, count, unreadOnly, newerThan, continuation);
        } catch (Exception re) {
            // Any failure is logged and the caller gets null.
            VLog.e(tag, "getFeeds error:" + re.getMessage());
        }
        return response;
    }

    public List<FeedFeedly> getFeed(String entryId) {
        List<FeedFeedly> response = null;

        try {
            response = api.entry(entryId);
        } catch (Exception re) {
            Log.e(tag, "getFeed ERROR " + re.getMessage());
        }
        return response;

    }

    public MixResponse getSubscriptionFeeds(int count, boolean unreadOnly, String sourceId) {
        VLog.d(tag, "getSubscriptionFeeds(" + sourceId + ")");
        // Unlike getFeeds, errors here are not caught and propagate to the caller.
        return api.contents(sourceId, count, unreadOnly, 0, null);
    }

    public IdsResponse getFeedIds(int count, boolean unreadOnly, String sourceId) {
        IdsResponse response = null;
        try {
            if (sourceId == null) {
                // A null source means the app's own category stream.
                sourceId = lantaRoCategory().id.replace(" ", "%20");
            }
            VLog.d(tag, "getFeedIds(" + sourceId + ")");
            response = api.ids(sourceId, count, unreadOnly, 0, null);
        } catch (Exception re) {
            Log.e(tag, "getFeedIds ERROR " + re.getMessage());
        }
        return response;
    }

    /**
     * Static, taking the API instance, so the error handler can call it with the same Retrofit
     * proxy. A RetrofitError yields null.
     */
    public static RefreshTokenResponce refreshToken(Feedly api) {
        RefreshTokenResponce responce = null;
        try {
            RefreshTokenBody body = new RefreshTokenBody();
            body.grant_type = "refresh_token";
            body.refresh_token = SettingsUtils.getFeedlyRefreshToken();
            // The client id and client secret come from app string resources.
            body.client_id = Appz.getAppContext().getString(R.string.feedly_client_id);
            body.client_secret = Appz.getAppContext().getString(R.string.feedly_client_secret);
            responce = api.refreshToken(body);
        } catch (RetrofitError re) {
            VLog.e(tag, "refreshToken error:" + re.getMessage());
        }
        return responce;
    }

    /**
     * A null or empty id list returns null without a request; request errors propagate as
     * RetrofitError.
     */
    public Response markAsRead(List<String> ids) throws RetrofitError {
        VLog.d(tag, "FeedlyClient markAsRead:" + ids);
        if (ids != null && ids.size() > 0) {
            MarkersBody body = new MarkersBody();
            body.entryIds = ids;
            return api.markAsRead(body);
        } else {
            return null;
        }
    }

    class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // Network failures are only logged and returned unchanged.
            if (cause.getKind() == RetrofitError.Kind.NETWORK) {
                Timber.w(tag, "Connection error: No internet");
            } else if (cause.getKind() == RetrofitError.Kind.HTTP) {
                Response r = cause.getResponse();
                Timber.w(tag, "Server return: error code:%d", r.getStatus());
                // A 401 on the refresh request itself is passed through, not refreshed again.
                if (r != null && r.getStatus() == 401 && !(API_URL + "/v3/auth/token").equals(cause.getUrl())) {
                    // token expired: refresh it and drop the cached one
                    Timber.w(tag, "Server return: UnauthorizedException");
                    try {
                        Timber.i(tag, "refreshToken");
                        RefreshTokenResponce responce = refreshToken(api);
                        // A null response or any other failure in this block falls into the empty
                        // catch, and the original error is returned.
                        if (responce.access_token != null && responce.access_token.length() > 0) {
                            SettingsUtils.setFeedlyAccessToken(responce.access_token);
                            // The expiry is stored as the current time plus expires_in in milliseconds.
                            SettingsUtils.setExpiredTime(System.currentTimeMillis() + responce.expires_in * 1000L);
                        }
                        // Cleared even when no new token was saved, so the interceptor rereads
                        // settings on the next request.
                        oauth_token = null;
                        // Callers then see UnauthorizedException instead of the RetrofitError.
                        return new UnauthorizedException(cause);
                    } catch (Exception ee) {

                    }
                }
            }
            return cause;
        }
    }

    private class UnauthorizedException extends RuntimeException {
        public UnauthorizedException(RetrofitError cause) {
        }
    }

    /**
     * Retrofit interface: methods returning Observable run asynchronously, and the others block
     * the calling thread.
     */
    public static interface Feedly {

        @POST("/v3/auth/token")
        RefreshTokenResponce refreshToken(@Body RefreshTokenBody body);

        @GET("/v3/subscriptions")
        Observable<List<SubscriptionFeedly>> subscriptionsObserv();

        @GET("/v3/subscriptions")
        List<SubscriptionFeedly> subscriptions();

        @GET("/v3/mixes/contents")
        MixResponse mixes(@Query("streamId") String streamId,
                          @Query("count") int count,
                          @Query("unreadOnly") boolean unreadOnly,
                          @Query("newerThan") long newerThan,
                          @Query("locale") String locale,
                          @Query("continuation") String continuation);

        @GET("/v3/mixes/contents")
        Observable<MixResponse> mixesObserv(@Query("streamId") String streamId,
                                            @Query("count") int count,
                                            @Query("unreadOnly") boolean unreadOnly,
                                            @Query("newerThan") long newerThan,
                                            @Query("locale") String locale);

        /**
         * GET v3/search/feeds?query=music&count=5&locale=en
         */
        @GET("/v3/search/feeds")
        Observable<SearchFeedly> search(@Query("query") String query, @Query("count") int count, @Query("locale") String locale);

        /**
         * Both subscribe variants POST the same body to the same endpoint; only the return style
         * differs.
         */
        @POST("/v3/subscriptions/")
        Observable<Response> subscribe(@Body SubscribeBody body);

        @POST("/v3/subscriptions/")
        Response subscribeOnBack(@Body SubscribeBody body);

        @DELETE("/v3/subscriptions/{feedId}")
        Observable<Response> unSubscribe(@Path("feedId") String feedId);

        /**
         * getFeeds and getSubscriptionFeeds read entries through this endpoint; pass a response's
         * continuation to get the next page.
         */
        @GET("/v3/streams/contents/")
        MixResponse contents(@Query("streamId") String streamId,
                             @Query("count") int count,
                             @Query("unreadOnly") boolean unreadOnly,
                             @Query("newerThan") long newerThan,
                             @Query("continuation") String continuation);

        /**
         * v3/entries/{entryId}
         * get full info about one
         **/
        @GET("/v3/entries/{entryId}")
        List<FeedFeedly> entry(@Path("entryId") String entryId);

        /**
         * GET /v3/streams/ids/?streamId=
         **/
        @GET("/v3/streams/ids/")
        IdsResponse ids(@Query("streamId") String streamId,
                        @Query("count") int count,
                        @Query("unreadOnly") boolean unreadOnly,
                        @Query("newerThan") long newerThan,
                        @Query("continuation") String continuation);

        @POST("/v3/markers")
        Response markAsRead(@Body MarkersBody body);
    }

    //POST /v3/markers
    class MarkersBody {
        /**
         * action and type are fixed, so every request built from this body marks entries as read;
         * only entryIds varies.
         */
        @SerializedName("action")
        String action = "markAsRead";

        @SerializedName("type")
        String type = "entries";

        @SerializedName("entryIds")
        List<String> entryIds;
    }

    public String getUserId() {
        if (userId == null) {
            // An empty stored id leaves userId null, and settings are checked again on the next
            // call.
            if (SettingsUtils.getFeedlyUserId().length() > 0) {
                userId = "user/" + SettingsUtils.getFeedlyUserId();
            }
        }
        return userId;
    }

    public static class MixResponse {

        @SerializedName("items")
        public List<FeedFeedly> items;

        @SerializedName("continuation")
        public String continuation;
    }

    public static class IdsResponse {

        @SerializedName("ids")
        public List<String> ids;

        @SerializedName("continuation")
        public String continuation;
    }

    public static class SubscribeBody {
        @SerializedName("id")
        public String id;
        @SerializedName("categories")
        List<CategoryFeedly> categories;
    }

    public static class CategoryFeedly {
        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;

        /**
         * Two categories are equal when both ids are non-null and match ignoring case, so a
         * category without an id never matches.
         */
        @Override
        public boolean equals(Object o) {
            return (this.id != null)
                    && (((CategoryFeedly) o).id != null)
                    && (this.id.equalsIgnoreCase(((CategoryFeedly) o).id));
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // POST /v3/auth/token
    public static class RefreshTokenResponce {
        @SerializedName("access_token")
        public String access_token;

        /**
         * Treated as seconds: the error handler multiplies it by 1000 before storing the expiry.
         */
        @SerializedName("expires_in")
        public long expires_in;

        @SerializedName("id")
        public String id;

        @SerializedName("plan")
        public String plan;

        @SerializedName("token_type")
        public String token_type;

    }

    // POST /v3/auth/token
    private static class RefreshTokenBody {
        @SerializedName("refresh_token")
        public String refresh_token;

        @SerializedName("client_id")
        public String client_id;

        @SerializedName("client_secret")
        public String client_secret;

        @SerializedName("grant_type")
        public String grant_type;
    }
}
