/*
 * Builds a Retrofit client for the Feedly cloud API and wraps its calls. Subscription listing,
 * search, subscribe and unsubscribe return Observables, while feed contents, mark-as-read and
 * token refresh block the calling thread. A request interceptor adds the OAuth header from a
 * cached token that it loads from settings when the cache is empty. On a 401, the error handler
 * refreshes the token, stores the new token and its expiry, and clears the cache. That cache field
 * is the state the interceptor and the handler share.
 */
package com.elvodex.android.api;

import com.google.gson.annotations.SerializedName;
import com.elvodex.android.R;
import com.elvodex.android.SwipeAppz;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.SearchFeedly;
import com.elvodex.android.models.SubscriptionFeedly;
import com.elvodex.android.utils.SettingsUtils;
import com.elvodex.android.utils.VLog;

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

public class FeedlyClient {

    /**
     * The error handler also builds the token endpoint URL from this value to recognise refresh
     * calls, so both must change together.
     */
    private static final String API_URL = "https://cloud.feedly.com";
    private static final String tag = FeedlyClient.class.getSimpleName();

    private static String FEI_TOKEN_EXPIRED = "YOUR_FEEDLY_TOKEN";
    /**
     * Null means the next request reloads the token from settings; the error handler sets it back
     * to null after a 401.
     */
    private String oauth_token = null;
    /**
     * Also passed to refreshToken from the error handler, so token refresh goes through this same
     * adapter.
     */
    private Feedly api;

    public FeedlyClient() {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Loading lazily, rather than in the constructor, lets a token saved after
                // construction or by a refresh be picked up.
                if (oauth_token == null) {
                    oauth_token = SettingsUtils.getFeedlyAccessToken();
                }
                request.addHeader("Authorization", "OAuth " + oauth_token);
                request.addHeader("User-Agent", System.getProperty("http.agent"));
            }
        };
        RestAdapter.LogLevel level;
        // FULL logs request and response headers and bodies, including the Authorization header,
        // so it is only enabled while VLog reports logging.
        if(VLog.isLogging()) {
            level = RestAdapter.LogLevel.FULL;
        }else{
            level = RestAdapter.LogLevel.NONE;
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(level)
                .setErrorHandler(new MyErrorHandler())
                .build();
        api = restAdapter.create(Feedly.class);
    }

    public Observable<List<SubscriptionFeedly>> subscriptions() {
        VLog.d(tag, "subscriptions()");
        return api.subscriptions();
    }

    /**
     * Asks for at most 20 feeds in the device language; for example, a device set to German sends
     * locale=de.
     */
    public Observable<SearchFeedly> search(String query) {
        VLog.d(tag, "subscriptions(): " + Locale.getDefault().getLanguage());
        return api.search(query, 20, Locale.getDefault().getLanguage());
    }

    /**
     * Lets a caller toggle a subscription with one boolean: true subscribes, false unsubscribes.
     */
    public Observable<Response> subscribe(String id, boolean subscribe) {
        return subscribe? subscribe(id) : unSubscribe(id);
    }

    public Observable<Response> subscribe(String id) {
        VLog.d(tag, "subscribe(" + id + ")");
        SubscribeBody body = new SubscribeBody();
        body.id = id;
        return api.subscribe(body);
    }

    public Observable<Response> unSubscribe(String id) {
        VLog.d(tag, "unSubscribe(" + id + ")");
        // The id travels in the URL path here, whereas subscribe sends it in a JSON body.
        return api.unSubscribe(id);
    }

    public MixResponce getLastFeeds() {
        // The 20 newest entries across all categories, with no unread filter, no lower time bound
        // and no continuation.
        return getFeeds(20, false, 0, null);
    }

    public MixResponce getFeeds(int count, boolean unreadOnly, long newerThan, String continuation) {
        // Synchronous, so it blocks the calling thread. The stream comes from the stored user id;
        // for example, user id abc gives user/abc/category/global.all. Pass a previous
        // MixResponce's continuation to get the next page.
        String streamId = "user/" + SettingsUtils.getFeedlyUserId() + "/category/global.all";
        VLog.d(tag, "getLastFeeds(" + streamId + ")");
        return api.contents(streamId, count, unreadOnly, newerThan, continuation);
    }

    public MixResponce getSubscriptionFeeds(int count, boolean unreadOnly, String streamId) {
        VLog.d(tag, "getSubscribtionFeeds(" + streamId + ")");
        // Same contents endpoint, but for a caller-supplied stream, always starting at the first
        // page with no time filter.
        return api.contents(streamId, count, unreadOnly, 0, null);
    }

    // Returns null when the refresh request fails
    public static RefreshTokenResponce refreshToken(Feedly api) {
        RefreshTokenResponce responce = null;
        try {
            // Builds a refresh_token grant from the stored refresh token and the client id and
            // secret held in app resources.
            RefreshTokenBody body = new RefreshTokenBody();
            body.grant_type = "refresh_token";
            body.refresh_token = SettingsUtils.getFeedlyRefreshToken();
            body.client_id = SwipeAppz.getAppContext().getString(R.string.feedly_client_id);
            body.client_secret = SwipeAppz.getAppContext().getString(R.string.feedly_client_secret);
            // Synchronous; only RetrofitError is caught, so other runtime exceptions reach the
            // caller.
            responce = api.refreshToken(body);
        } catch (RetrofitError e) {
            VLog.e(tag, "refreshToken error:" + e.getMessage());
        }
        return responce;
    }

    public Response markAsRead(List<String> ids) throws RetrofitError {
        Response response = null;
        // A null or empty list sends nothing and returns null. Otherwise a blocking POST runs, and
        // a 401 surfaces as the error handler's UnauthorizedException.
        if (ids != null && ids.size() > 0) {
            MarkersBody body = new MarkersBody();
            body.entryIds = ids;
            response = api.markAsRead(body);
        }
        return response;
    }

    /**
     * Retrofit 1 declarations: methods that return Observable run through RxJava, while the others
     * block and return the parsed body or the raw Response.
     */
    public interface Feedly {
        @GET("/v3/streams/contents/")
        MixResponce contents(@Query("streamId") String streamId,
                             @Query("count") int count,
                             @Query("unreadOnly") boolean unreadOnly,
                             @Query("newerThan") long newerThan,
                             @Query("continuation") String continuation);

        @POST("/v3/auth/token")
        public RefreshTokenResponce refreshToken(@Body RefreshTokenBody body);

        @GET("/v3/subscriptions")
        Observable<List<SubscriptionFeedly>> subscriptions();

        @GET("/v3/search/feeds")
        Observable<SearchFeedly> search(@Query("query") String query,
                                        @Query("count") int count,
                                        @Query("locale") String locale);

        @POST("/v3/subscriptions/")
        Observable<Response> subscribe(@Body SubscribeBody subscription);

        @DELETE("/v3/subscriptions/{feedId}")
        Observable<Response> unSubscribe(@Path("feedId") String feedId);

        @POST("/v3/markers")
        Response markAsRead(@Body MarkersBody markers);

        @GET("/v3/mixes/contents")
        MixResponce mixes(@Query("streamId") String streamId,
                          @Query("count") int count,
                          @Query("unreadOnly") boolean unreadOnly,
                          @Query("newerThan") long newerThan,
                          @Query("locale") String locale,
                          @Query("continuation") String continuation);

        @GET("/v3/mixes/contents")
        Observable<MixResponce> mixesObserv(@Query("streamId") String streamId,
                          @Query("count") int count,
                          @Query("unreadOnly") boolean unreadOnly,
                          @Query("newerThan") long newerThan,
                          @Query("locale") String locale);
    }

    /**
     * The error handler reads only access_token and expires_in from this response.
     */
    public static class RefreshTokenResponce {
        @SerializedName("id")
        public String id;

        @SerializedName("token_type")
        public String token_type;

        @SerializedName("access_token")
        public String access_token;

        @SerializedName("expires_in")
        public long expires_in;

        @SerializedName("plan")
        public String plan;
    }

    /**
     * continuation is the cursor for the next page and is passed back into getFeeds; items holds
     * this page's entries.
     */
    public static class MixResponce {
        @SerializedName("continuation")
        public String continuation;

        @SerializedName("items")
        public List<Content> items;
    }


    /**
     * Private because only refreshToken builds this body.
     */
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

    /**
     * Non-static inner class; action and type are fixed, so only entryIds vary between requests.
     */
    class MarkersBody {
        @SerializedName("action")
        String action = "markAsRead";
        @SerializedName("type")
        String type = "entries";
        @SerializedName("entryIds")
        List<String> entryIds;
    }

    public static class SubscribeBody {
        @SerializedName("id")
        public String id;
    }


    /**
     * Carries no message or cause; only its type signals that a 401 occurred and the cached token
     * was cleared.
     */
    private class UnauthorizedException extends RuntimeException {
        public UnauthorizedException(RetrofitError e) {
        }
    }

    // On 401 refreshes the access token and drops the cached one so the next request picks it up
    class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            Throwable result = cause;
            Response r = cause.getResponse();
            // Failures without a response, such as network errors, and statuses other than 401 are
            // returned unchanged as the original RetrofitError.
            if (r != null && r.getStatus() == 401 && !(API_URL + "/v3/auth/token").equals(cause.getUrl())) {
                // The refresh call goes through the same adapter and error handler. A 401 on the
                // refresh itself is returned as is and not refreshed again.
                RefreshTokenResponce responce = FeedlyClient.refreshToken(api);
                // A failed or empty refresh leaves the stored token and expiry untouched. For
                // example, expires_in of 3600 stores the current time plus 3,600,000 ms.
                if (responce != null && responce.access_token != null && responce.access_token.length() > 0) {
                    SettingsUtils.setFeedlyAccessToken(responce.access_token);
                    // expires_in is in seconds, so it is converted to milliseconds
                    // before it is added to the clock.
                    SettingsUtils.setExpiredTime(System.currentTimeMillis() + responce.expires_in * 1000L);
                }
                oauth_token = null;
                // The failed request is not retried; the caller gets UnauthorizedException and
                // must issue the call again for the new token to be used.
                result = new UnauthorizedException(cause);
            }
            return result;
        }
    }
}
