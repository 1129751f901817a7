/*
 * Wraps the Feedly v3 REST API in a Retrofit RestAdapter. The constructor reads endpoint and OAuth
 * client settings from string resources, builds the login URI and creates the API proxy. Every
 * request gets an OAuth header from the cached oauth_token field, which is loaded from Cfg when
 * empty. MyErrorHandler reacts to an HTTP 401 by refreshing the token synchronously through the
 * same proxy, storing it in Cfg and in that field, and handing callers an UnauthorizedException.
 * Several synchronous wrappers catch errors and return null, while the Observable wrappers only
 * run their request on subscription. Subscription changes also go through FeedlyManager
 * preferences.
 */
package com.lantaro.core.api.feedly;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lantaro.core.Appz;
import com.lantaro.core.R;
import com.lantaro.core.api.ClientProvider;
import com.lantaro.core.api.feedly.models.AuthTokenBody;
import com.lantaro.core.api.feedly.models.CategoryFeedly;
import com.lantaro.core.api.feedly.models.FeedFeedly;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.MarkersBody;
import com.lantaro.core.api.feedly.models.MixResponse;
import com.lantaro.core.api.feedly.models.RefreshTokenBody;
import com.lantaro.core.api.feedly.models.SearchFeedly;
import com.lantaro.core.api.feedly.models.SubscribeBody;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.api.feedly.models.TokenResponce;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.perf.PerfMeasure;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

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

/**
 * FeedlyClient is feedly REST API client.
 */
public class FeedlyClient {

    /**
     * Used both as the Timber tag and as the label of the constructor's PerfMeasure.
     */
    private static final String tag = "FeedlyClient";

    /**
     * Base endpoint read once in the constructor; it is used as the adapter endpoint and as the
     * prefix of authUri.
     */
    final String API_URL;

    private static String FEI_TOKEN_EXPIRED = "ap4-sv2.2015010423.1400644";


    /**
     * Created lazily by getApi and shared by every request method, including the token refresh in
     * the error handler.
     */
    private Feedly api;

    /**
     * Cached "user/<id>" stream prefix; it stays null until Cfg returns a non-empty user id, so
     * getUserId keeps retrying until then.
     */
    private String userId = null;
    private String authUri = null;
    private String clientId = null;
    private String clientSecret = null;
    private String redirectUri = null;
    private String scope = null;
    /**
     * Holds the response_type resource value, not an authorization code received from the server;
     * getAuthCode returns it.
     */
    private String code = null;

    /**
     * A single instance that lantaRoCategory overwrites and returns on each call.
     */
    private CategoryFeedly corgiCategory = new CategoryFeedly();

    /**
     * Lock held while the API proxy is being built.
     */
    private final Object monitor = new Object();


    /**
     * Retrofit interface for the Feedly endpoints. Methods returning plain types block the calling
     * thread and throw on failure after MyErrorHandler has run. Methods returning Observable send
     * their request when subscribed and report failures through onError.
     */
    public interface Feedly {

        // auth api

        /**
         * get token sync
         *
         * @param body - body
         * @return responce
         */
        @POST("/v3/auth/token")
        TokenResponce
        refreshToken(@Body RefreshTokenBody body);

        /**
         * get token async
         *
         * @param body - body
         * @return responce
         */
        @POST("/v3/auth/token")
        Observable<TokenResponce>
        getToken(@Body AuthTokenBody body);

        /**
         * search data
         *
         * @param query  -the query
         * @param count  -int
         * @param locale - String
         * @return result
         */
        @GET("/v3/search/feeds")
        Observable<SearchFeedly>
        searchObs(@Query("query") String query,
                  @Query("count") int count,
                  @Query("locale") String locale);

        /**
         * Blocking twin of searchObs with the same query, count and locale parameters.
         */
        @GET("/v3/search/feeds")
        SearchFeedly
        search(@Query("query") String query,
               @Query("count") int count,
               @Query("locale") String locale);


        // user related functions


        /**
         * get user feeds sync
         *
         * @return responce
         */
        @GET("/v3/subscriptions")
        List<SubscriptionFeedly>
        subscriptions();

        /**
         * get user feeds async
         *
         * @return responce
         */
        @GET("/v3/subscriptions")
        Observable<List<SubscriptionFeedly>>
        subscriptionsObserv();

        /**
         * subscribe to feed obs
         *
         * @return - the
         */
        @POST("/v3/subscriptions/")
        Observable<Response>
        subscribe(@Body SubscribeBody body);

        /**
         * subscribe to feed sync
         * @return - the
         */
        @POST("/v3/subscriptions/")
        Response
        subscribeOnBack(@Body SubscribeBody body);

        /**
         * unsubscribe to feed
         *
         * @param subsId feed id
         * @return response
         */
        @DELETE("/v3/subscriptions/{feedId}")
        Observable<Response>
        unSubscribe(@Path("feedId") String subsId);

        // mark as read
        @POST("/v3/markers")
        Response markAsRead(@Body MarkersBody body);


        /**
         * Blocking mix request that, unlike mixesObserv, also takes a continuation for paging.
         */
        @GET("/v3/mixes/contents")
        MixResponse mixes(@Query("streamId") String streamId,
                          @Query("count") int count,
                          @Query("unreadOnly") boolean unreadOnly,
                          @Query("newerThan") long newerThan,
                          @Query("locale") String locale,
                          @Query("continuation") String mContinuation);


        // get mixes
        @GET("/v3/mixes/contents")
        Observable<MixResponse>
        mixesObserv(@Query("streamId") String streamId,
                    @Query("count") int count,
                    @Query("unreadOnly") boolean unreadOnly,
                    @Query("newerThan") long newerThan,
                    @Query("locale") String locale);

        /**
         * load content for feed
         *
         * @param streamId  stream id
         * @param count     amount content per request
         * @param unreadOnly only unread feeds or not
         * @param newerThan load data from date
         * @param mContinuation paginator continuation
         */
        @GET("/v3/streams/contents/")
        MixResponse contents(@Query("streamId") String streamId,
                             @Query("count") int count,
                             @Query("unreadOnly") boolean unreadOnly,
                             @Query("newerThan") long newerThan,
                             @Query("continuation") String mContinuation);


        /**
         * Blocking request for entry ids only, without entry bodies.
         */
        @GET("/v3/streams/ids/")
        IdsResponse
        ids(@Query("streamId") String streamId,
            @Query("count") int count,
            @Query("unreadOnly") boolean unreadOnly,
            @Query("newerThan") long newerThan,
            @Query("continuation") String mContinuation);

        /**
         * Paged id request that also sends the ranked order parameter.
         */
        @GET("/v3/streams/ids/")
        Observable<IdsResponse>
        idsObs(@Query("streamId") String streamId,
               @Query("count") int count,
               @Query("unreadOnly") boolean unreadOnly,
               @Query("newerThan") long newerThan,
               @Query("continuation") String mContinuation,
               @Query("ranked") String order);

        /**
         * First-page id request without newerThan, continuation or ranking parameters.
         */
        @GET("/v3/streams/ids/")
        Observable<IdsResponse>
        idsObs(@Query("streamId") String streamId,
               @Query("count") int count,
               @Query("unreadOnly") boolean unreadOnly);

        /**
         * loading entries api<br/>
         *
         * @param entryId - the entry id
         */
        @GET("/v3/entries/{entryId}")
        List<FeedFeedly> entry(@Path("entryId") String entryId);


        /**
         * Fetches the bodies of many entries in one POST by sending their ids as a JSON list.
         */
        @POST("/v3/entries/.mget")
        List<FeedFeedly>
        entries(@Body List<String> entryIds);


        // subscription by id
        @GET("/v3/feeds/{feedId}")
        SubscriptionFeedly
        loadSubscription(@Path("feedId") String entryId);



        /**
         * user preferences call backs api
         */
        @GET("/v3/preferences")
        Response preferencesCT();
        /**
         * Returns the raw Response, so the caller parses the preferences body itself.
         */
        @GET("/v3/preferences")
        Observable<Response>
        preferencesObs();

        /**
         * set user preferences
         */
        @POST("/v3/preferences")
        Response preferencesCT(@Body HashMap<String, String> params);
        /**
         * Sends the map as the JSON body of the preferences update.
         */
        @POST("/v3/preferences")
        Observable<Response>
        preferencesObs(@Body HashMap<String, String> params);
    }

    /**
     * Returned by MyErrorHandler after a 401, so callers can tell an authorization failure from
     * other errors by its type.
     */
    private class UnauthorizedException extends Throwable {
        public UnauthorizedException(RetrofitError cause) {
        }
    }

    /**
     * Access token used in the Authorization header. When it is null or empty, the next request
     * reloads it from Cfg. The error handler replaces it after a refresh, or clears it when the
     * refresh fails.
     */
    private String oauth_token = null;

    /**
     * Double-checked creation under monitor. Because the interceptor reads oauth_token on every
     * request, a refreshed token applies to later requests without rebuilding the adapter.
     */
    public Feedly getApi() {
        if (api == null) {
            synchronized (monitor) {

                new PerfMeasure("FeedlyClient create api", 20, true).start();

                RequestInterceptor requestInterceptor = new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {

                        // When Cfg has no token either, the header is built from whatever value
                        // getFeedlyToken returned.
                        if (TextUtils.isEmpty(oauth_token)) {
                            // feedly access code
                            oauth_token = Cfg.getInstance().getFeedlyToken();
                        }

                        request.addHeader("Authorization", "OAuth " + oauth_token);

                        // Sends the platform's default HTTP agent string as the User-Agent.
                        request.addHeader("User-Agent", System.getProperty("http.agent"));
                    }
                };

                // Request and response logging is turned off.
                RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;

                // MyErrorHandler sees every failed call on this adapter, and the HTTP client comes
                // from the shared ClientProvider.
                api = new RestAdapter.Builder()
                        .setEndpoint(API_URL)
                        .setRequestInterceptor(requestInterceptor)
                        .setLogLevel(logLevel)
                        .setErrorHandler(new MyErrorHandler())
                        .setClient(ClientProvider.getInstance().get())
                        .build()
                        .create(Feedly.class);

            }
        }
        return api;
    }


    /**
     * create feedly client<br/>
     * init feedly parameters from {@link com.lantaro.core.R.string}
     * initialise retrofit interface
     */
    public FeedlyClient() {
        // Resources come from the application context, so Appz must be set up before the first
        // FeedlyClient is created. The API proxy is built eagerly at the end.
        PerfMeasure perf = new PerfMeasure(tag, 20, true).start();

        Resources res = Appz.getAppContext().getResources();

        API_URL = res.getString(R.string.feedly_api_url);

        redirectUri = res.getString(R.string.feedly_redirect_uri);
        clientId = res.getString(R.string.feedly_client_id);
        clientSecret = res.getString(R.string.feedly_client_secret);
        scope = res.getString(R.string.feedly_api_param_scope_default_val);
        code = res.getString(R.string.feedly_api_param_response_type_default_val);

        String authUser = res.getString(R.string.feedly_api_authenticate_user);
        // The values are inserted as they are, without URL encoding. With endpoint E and path P
        // the result is E followed by P, then ?clientId=, &redirect_uri=, &scope= and
        // &response_type= with the resource values.
        String repass_request = String.format(
                "%s%s?clientId=%s&redirect_uri=%s&scope=%s&response_type=%s",
                API_URL,
                authUser,
                clientId,
                redirectUri,
                scope,
                code
        );

        authUri = repass_request;

        getApi();

        perf.stop();
    }

    /**
     * get corgi subscription category
     *
     * @return category
     */
    @Deprecated
    public CategoryFeedly lantaRoCategory() {
        // Overwrites the shared category on each call. When getUserId is still null, the id
        // becomes "null/category/corgi".
        corgiCategory.id = getUserId() + "/category/corgi";
        corgiCategory.label = "corgi";
        return corgiCategory;
    }


    /**
     * *************************************************************
     * authorisation functions
     * **************************************************************
     */

    /**
     * get mAuthPostbackUrl
     *
     * @return redirect_uri = mAuthPostbackUrl
     */
    public String getAuthPostbackUrl() {
        return redirectUri;
    }

    /**
     * getter for authUri
     *
     * @return feedly - auth uri
     */
    public String getAuthUri() {
        return authUri;
    }


    /**
     * getter for mAuthCode
     *
     * @return mAuthCode
     */
    public String getAuthCode() {
        return code;
    }


    /**
     * *************************************************************
     * feedly user functions
     * **************************************************************
     */

    /**
     * Observable for User Subscriptions
     *
     * @return subscriptions model
     */
    public Observable<List<SubscriptionFeedly>> subscriptionsObs() {
        Timber.tag(tag).d("subscriptionsObserv()");
        return getApi().subscriptionsObserv();
    }

    /**
     * call For User Subscriptions
     *
     * @return subscriptions model
     */
    public List<SubscriptionFeedly> subscriptions() {
        Timber.tag(tag).d("subscriptions()");
        return getApi().subscriptions();
    }


    /**
     * Search for User feedly sources
     *
     * @return feedly subscriptions
     */
    public Observable<SearchFeedly> searchObs(String searchKey) {
        Timber.tag(tag).d("subscriptions(): " + Locale.getDefault().getLanguage());
        return getApi().searchObs(searchKey, 20, Locale.getDefault().getLanguage());
    }


    public SearchFeedly search(String searchKey) {
        Timber.tag(tag).d("subscriptions(): " + Locale.getDefault().getLanguage());
        return getApi().search(searchKey, 20, Locale.getDefault().getLanguage());
    }



    /*
     * Subscribe to or unsubscribe from source
     * @param subscrip
     * @return response
     */
    public Observable<Response> subscribe(SubscriptionFeedly subscrip, boolean mIsChecked) {
        // Routes true to subscribe and false to unSubscribe.
        return mIsChecked ? subscribe(subscrip) : unSubscribe(subscrip);
    }

    /*
     * Subscribe to source
     * @param subscrip
     * @return response
     */
    public Observable<Response> subscribe(SubscriptionFeedly subscrip) {
        Timber.tag(tag).d("subscribe(" + subscrip + ")");

        SubscribeBody body = new SubscribeBody();
        body.id = subscrip.getServerId();

        // The flag and the local preferences change right away when this method is called, before
        // anyone subscribes to the returned Observable.
        subscrip.isSubsribed = true;

        FeedlyPreferences prefs = FeedlyManager.getInstance().getFeedlyPreferences();
        prefs.put(subscrip);

        // With concatWith, the server subscribe request is sent only after the preferences save
        // completes. An error from the save ends the stream before that request is made.
        return FeedlyManager.getInstance().savePreferences(prefs)
                .concatWith(getApi().subscribe(body));

    }

    /*
     * unSubscribe to source
     * @param subscrip
     * @return response
     */
    public Observable<Response> unSubscribe(SubscriptionFeedly subscrip) {

        // Only the local flag and the saved preferences change here. The interface's DELETE
        // unSubscribe endpoint is not called.
        subscrip.isSubsribed = false;
        FeedlyPreferences prefs = FeedlyManager.getInstance().getFeedlyPreferences();
        prefs.put(subscrip);

        return FeedlyManager.getInstance().savePreferences(prefs);

    }

    /**
     * Silently subscribe to source
     *
     * @param subscrip
     * @return response
     */
    public Response subscribeOnBack(SubscriptionFeedly subscrip) {
        Timber.tag(tag).d("subscribeOnBack(%s)", subscrip);

        SubscribeBody body = new SubscribeBody();
        body.id = subscrip.getServerId();
        // Unlike subscribe, this also sends the subscription's categories and blocks until the
        // server answers.
        body.categories = subscrip.categories;
        return getApi().subscribeOnBack(body);
    }

    /**
     * Loads last feeds for all subscription
     *
     * @return mix
     */
    public MixResponse getLastFeeds() {
        // Returns the first page of 20 entries from all subscriptions, read and unread, with no
        // date limit.
        return getFeeds(20, false, 0L, null);
    }

    /**
     * Retrieve Feeds for source
     *
     * @return MixResponce
     */
    public MixResponse getFeeds(int count, boolean unreadOnly, long newerThen, String mContinuation) {
        MixResponse feeds = null;
        try {
            // Reads the user's all-subscriptions category. Any exception, including one from the
            // request, is logged and turns into a null result, so callers must handle null.
            String streamId = getUserId()+"/category/global.all";

            Timber.tag(tag).d("getLastFeeds(%s)", streamId);
            feeds = getApi().contents(streamId, count, unreadOnly, newerThen, mContinuation);
        } catch (Exception re) {
            Timber.e(re, "getFeeds error: %s", re.getMessage());
        }
        return feeds;
    }


    /**
     * Retrieve Mix Feeds for source
     *
     * @return MixResponce
     */
    public  MixResponse getMixFeeds(int count, String streamId, boolean unreadOnly, long newerThen, String mContinuation) {
        MixResponse feeds = null;
        try {
            // An empty or null streamId falls back to the user's all-subscriptions category.
            if (TextUtils.isEmpty(streamId)) {
                streamId = getUserId()+"/category/global.all";
            }


            Timber.tag(tag).d("getLastFeeds(%s)", streamId);
            // The locale is passed as null; Retrofit leaves null query values out of the request.
            feeds = getApi().mixes(streamId, count, unreadOnly, newerThen, null, mContinuation);
        } catch (Exception re) {
            Timber.e(re, "getFeeds error: %s", re.getMessage());
        }
        return feeds;
    }


    /**
     * get single feed entry
     *
     * @param entryId - the
     * @return list
     */
    public List<FeedFeedly> getFeed(String entryId) {
        // Returns null when the request fails.
        List<FeedFeedly> feeds = null;
        try {
            Timber.d("getFeed %s", entryId);
            feeds = getApi().entry(entryId);

        } catch (Exception e) {
            Timber.tag(tag).e("getFeed get ERROR "+e.getMessage());
        }
        return feeds;
    }

    /**
     * get feed entries
     *
     * @param ids - the
     * @return list
     */
    public List<FeedFeedly> getFeeds(List<String> ids) {
        List<FeedFeedly> feeds = null;
        try {
            Timber.d("getFeeds %s", ids);
            // All ids go in one .mget request, and a failure returns null for the whole batch.
            feeds = getApi().entries(ids);

        } catch (Exception e) {
            Timber.tag(tag).e("getFeeds get ERROR "+e.getMessage());
        }
        return feeds;
    }

    /**
     * Retrieve Feeds for source
     *
     * @param sourceId - feedly source id
     * @return MixResponce
     */
    public MixResponse getSubscriptionFeeds(int count, boolean unreadOnly, String sourceId) {
        Timber.tag(tag).d("getSubscriptionFeeds(%s)", sourceId);
        // Fetches the first page with no date limit. Errors are not caught here and reach the
        // caller.
        return getApi().contents(sourceId, count, unreadOnly, 0L, null);
    }


    /**
     * get data feeds
     * @param count - the
     * @param unreadOnly - the
     * @param sourceId - the
     * @return ids or null
     */
    public IdsResponse getFeedIds(int count, boolean unreadOnly, String sourceId) {
        IdsResponse ids = null;

        try {
            // Without a signed-in Feedly user no request is made and null is returned; request
            // errors also return null.
            if (!Cfg.getInstance().isFeedlyUserSignedIn()) {
                // no signed in user, nothing to load
            } else {
                Timber.tag(tag).d("getFeedIds(%s)", sourceId);
                ids = getApi().ids(sourceId, count, unreadOnly, 0L, null);
            }
        } catch (Exception re) {
            Timber.tag(tag).e(re, "getFeedIds ERROR "+re.getMessage());
        }

        return ids;
    }


    /**
     * get data feeds
     * @param count - the
     * @param unreadOnly - the
     * @param newerThan - the
     * @param sourceId - the
     * @return ids observable
     */
    public Observable<IdsResponse> getFeedIdsObs(int count, boolean unreadOnly, long newerThan, String sourceId, String mContinuation) {
        Observable<IdsResponse> ids;
        Timber.tag(tag).d("getFeedIds(%s) mContinuation=%s", sourceId, mContinuation);

        // In this branch the continuation is non-null, so ranked is sent as "oldest". Without a
        // continuation, the shorter request leaves out newerThan and ranking.
        if (mContinuation != null) {
            ids = getApi().idsObs(sourceId, count, unreadOnly, newerThan,
                    mContinuation, mContinuation == null ? "newest" : "oldest");
        } else {
            ids = getApi().idsObs(sourceId, count, unreadOnly);
        }

        return ids;
    }


    /**
     * get data feeds
     * @param count - the
     * @param unreadOnly - the
     * @param sourceId - the
     * @return ids observable
     */
    public Observable<IdsResponse> getFeedIdsObs(int count, boolean unreadOnly, String sourceId) {
        // Requests the first page, with no date limit and no continuation.
        return getFeedIdsObs(count, unreadOnly, 0L, sourceId, null);
    }

    /**
     * Retrieve token from feedly auth endpoint.
     */
    public Observable<TokenResponce> getToken(String code) {
        // The body carries both the stored refresh token and the given code. Building the
        // Observable sends nothing, so network failures arrive later through onError rather than
        // in this catch block.
        Observable<TokenResponce> tokenResponceObservable = null;
        try {
            AuthTokenBody body = new AuthTokenBody();
            body.refresh_token = Cfg.getInstance().getFeedlyRefreshToken();
            body.client_id = clientId;
            body.client_secret = clientSecret;
            body.code = code;
            body.redirect_uri = redirectUri;

            tokenResponceObservable = getApi().getToken(body);

        } catch (RetrofitError re) {
            Timber.tag(tag).e(re, "refreshToken error: %s", re.getMessage());
        }
        return tokenResponceObservable;
    }

    /**
     * Retrieve token from feedly auth endpoint synchronously
     * @return response
     */
    public static TokenResponce refreshToken(@NonNull Feedly api) {
        // Static so it can run with any proxy, so it reads the client credentials from resources
        // instead of the instance fields. It returns null when the request fails with a
        // RetrofitError.
        TokenResponce tokenResponceObservable = null;
        try {
            RefreshTokenBody body = new RefreshTokenBody();
            body.refresh_token = Cfg.getInstance().getFeedlyRefreshToken();
            body.client_id = Appz.getAppContext().getString(R.string.feedly_client_id);
            body.client_secret = Appz.getAppContext().getString(R.string.feedly_client_secret);

            tokenResponceObservable = api.refreshToken(body);

        } catch (RetrofitError re) {
            Timber.tag(tag).e(re, "refreshToken error: %s", re.getMessage());
        }
        return tokenResponceObservable;
    }



    public Response markAsRead(List<String> arr) throws RetrofitError {
        Response result = null;
        Timber.tag(tag).d("FeedlyClient markAsRead: %s", arr);
        // A null or empty list sends no request and returns null.
        if (null != arr && arr.size() > 0){
            MarkersBody body = new MarkersBody();
            body.entryIds = arr;
            result = getApi().markAsRead(body);
        }
        return result;
    }

    public String getUserId() {
        // Caches "user/" plus the Cfg user id once that id is non-empty, so later Cfg changes are
        // not picked up. While the id is missing, this returns null.
        if (userId == null) {
            String feedlyUserId = Cfg.getInstance().getFeedlyUserId();

            if (StringUtils.isNotEmpty(feedlyUserId)) {
                userId = "user/" + feedlyUserId;
            }
        }

        return userId;
    }


    /**
     * *************************************************************
     * preferences functions
     * **************************************************************
     */

    /**
     * Retrieve feedly preferences.
     */
    public Observable<Response> preferencesObs() {
        // The request is sent when the returned Observable is subscribed.
        Timber.tag(tag).d("preferencesObs()");
        return getApi().preferencesObs();
    }

    /**
     * Update feedly preferences.
     *
     * @param params - the
     */
    public Observable<Response> preferencesObs(HashMap<String, String> params) {
        // Sends the given key/value pairs as the update body when subscribed.
        Timber.tag(tag).d("preferencesObs(%s)", params);
        return getApi().preferencesObs(params);
    }

    /**
     * Retrieve feedly preferences.
     */
    public Response preferencesCT() {
        Timber.tag(tag).d("preferencesCT()");
        // Blocks until the preferences arrive and throws on failure.
        return getApi().preferencesCT();
    }

    /**
     * Update feedly preferences.
     *
     * @param params - the
     */
    public Response preferencesCT(HashMap<String, String> params) {
        Timber.tag(tag).d("preferencesCT(%s)", params);
        // Blocks until the update is answered and throws on failure.
        return getApi().preferencesCT(params);
    }


    /************************************************************
     ------------------- Subscriptions -------------------------
     ************************************************************/

    // loadSubscription
    public SubscriptionFeedly loadSubscription(String id) {
        Timber.tag(tag).d("loadSubscription(%s)", id);
        // Loads one feed's metadata by id, blocking; errors are not caught here.
        return getApi().loadSubscription(id);
    }

    /**
     * Network errors are logged and returned unchanged. An HTTP 401 triggers one token refresh per
     * thread and is replaced by an UnauthorizedException. Other HTTP errors are returned as they
     * are.
     */
    class MyErrorHandler implements ErrorHandler {
        /**
         * Per-thread flag that is set while this thread is refreshing the token.
         */
        private final ThreadLocal<Boolean> refreshing = new ThreadLocal<Boolean>();

        @Override
        public Throwable handleError(RetrofitError retrofitError) {
            Throwable exception = retrofitError;
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {

                Timber.w(tag, "Connection error: No internet");

            } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {

                Response r = retrofitError.getResponse();
                Timber.w(tag, "Server return: error code:%d", r.getStatus());
                if (r != null && r.getStatus() == 401 && !Boolean.TRUE.equals(refreshing.get())) {
                    Timber.w(tag, "Server return: UnauthorizedException");
                    // get token


                    Timber.i(tag, "refreshToken");

                    try {
                        // The flag is set before the refresh request so a 401 from that request
                        // skips the refresh branch.
                        refreshing.set(Boolean.TRUE);
                        // The refresh request goes through the same adapter, so a 401 on it
                        // re-enters this handler, which then does not refresh again.
                        TokenResponce token = refreshToken(getApi());

                        // An empty or missing token clears oauth_token, so the next request
                        // reloads it from Cfg. A new token is saved under "feedly_access_token"
                        // and used by the following requests.
                        if (token == null || StringUtils.isEmpty(token.access_token)) {
                            oauth_token = null;
                        } else {
                            // got a new token

                            // save token
                            Cfg.getInstance().put(Appz.getAppContext(),
                                    "feedly_access_token",
                                    token.access_token);

                            // update local
                            oauth_token = token.access_token;
                        }
                    } catch (Exception re) {
                        Timber.e(re, "Some error while refreshing token");

                        re.printStackTrace();
                        // On any refresh failure the cached token is dropped the same way as for
                        // an empty response.
                        oauth_token = null;
                    } finally {
                        // Clearing the flag in finally lets later 401s on this thread refresh
                        // again.
                        refreshing.remove();
                    }

                    // The failed request is not repeated. The caller gets this exception, and only
                    // later requests carry the new token.
                    exception = new UnauthorizedException(retrofitError);

                }
            }

            return exception;
        }
    }
}
