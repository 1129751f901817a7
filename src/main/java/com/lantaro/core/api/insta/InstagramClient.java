package com.lantaro.core.api.insta;

import android.text.TextUtils;

import com.lantaro.core.Appz;
import com.lantaro.core.R;
import com.lantaro.core.api.ClientProvider;
import com.lantaro.core.api.insta.models.InstaFeedResponce;
import com.lantaro.core.cfg.Cfg;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import rx.Observable;

import timber.log.Timber;

/**
 * InstagramClient is the Instagram v1 REST API client. Every request carries the access token
 * stored in Cfg as the access_token query parameter; the token is read per request, so a token
 * saved after the client was built is still used.
 */
public class InstagramClient {

    private static final String tag = "InstagramClient";

    private Instagram mApi;

    public interface Instagram {

        /**
         * Feed of the signed-in user, newest first. A null min_id or max_id is left out of the
         * query: min_id asks for posts newer than that id, max_id for posts older than it.
         */
        @GET("/v1/users/self/feed")
        InstaFeedResponce
        feed(@Query("count") int count,
             @Query("min_id") String minId,
             @Query("max_id") String maxId);

        /**
         * The token is also sent in the form body, as the API documents for this call; the form
         * also gives the POST the body that OkHttp requires.
         */
        @FormUrlEncoded
        @POST("/v1/media/{mediaId}/likes")
        Observable<Response>
        like(@Path("mediaId") String mediaId,
             @Field("access_token") String token);

        @DELETE("/v1/media/{mediaId}/likes")
        Observable<Response>
        unlike(@Path("mediaId") String mediaId);
    }

    /**
     * Error block of an API answer; the API puts it under "meta", OAuth errors put it at the top
     * level.
     */
    public static class ErrorResponce {

        @SerializedName("code")
        public int code;

        @SerializedName("error_type")
        public String error_type;

        @SerializedName("error_message")
        public String error_message;

        @Override
        public String toString() {
            return String.format("[ErrorResponce:%d,%s,%s]", code, error_type, error_message);
        }
    }

    /**
     * The endpoint is R.string.insta_api_url; logging is off and the HTTP client is shared through
     * ClientProvider.
     */
    public InstagramClient() {

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Without a token the parameter is left out and the server answers with an
                // OAuth error.
                final String token = Cfg.getInstance().getInstaToken();
                if (!TextUtils.isEmpty(token)) {
                    request.addQueryParam("access_token", token);
                }
            }
        };

        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
        mApi = new RestAdapter.Builder()
                .setEndpoint(Appz.getAppContext().getString(R.string.insta_api_url))
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(logLevel)
                .setClient(ClientProvider.getInstance().get())
                .build()
                .create(Instagram.class);
    }

    /**
     * Loads the newest page of the feed.
     *
     * @param count - posts per page
     * @return responce
     * @throws RetrofitError on network or HTTP errors
     */
    public InstaFeedResponce feed(int count) throws RetrofitError {
        Timber.tag(tag).d("feed(%d)", count);
        return mApi.feed(count, null, null);
    }

    /**
     * Loads the posts newer than minId; a null minId loads the newest page.
     *
     * @param count - posts per page
     * @param minId - server id of the newest stored post
     * @return responce
     * @throws RetrofitError on network or HTTP errors
     */
    public InstaFeedResponce feed(int count, String minId) throws RetrofitError {
        Timber.tag(tag).d("feed(%d, min_id=%s)", count, minId);
        return mApi.feed(count, minId, null);
    }

    /**
     * Loads the page after the one that returned the given paging value. It takes either
     * pagination.next_max_id or the whole pagination.next_url; from a url only its max_id is used.
     *
     * @param count - posts per page
     * @param maxId - next_max_id, or next_url
     * @return responce
     * @throws RetrofitError on network or HTTP errors
     */
    public InstaFeedResponce feedNext(int count, String maxId) throws RetrofitError {
        Timber.tag(tag).d("feedNext(%d, %s)", count, maxId);
        String max = maxId;
        if (max != null && (max.startsWith("http://") || max.startsWith("https://"))) {
            final HttpUrl url = HttpUrl.parse(max);
            max = url != null ? url.queryParameter("max_id") : null;
        }
        return mApi.feed(count, null, max);
    }

    /**
     * Likes or unlikes a post.
     *
     * @param mediaId - post id
     * @param like    - true to like, false to remove the like
     * @return response observable; HTTP errors arrive as RetrofitError through onError
     */
    public Observable<Response> like(String mediaId, boolean like) {
        Timber.tag(tag).d("like(%s, %b)", mediaId, like);
        if (like) {
            return mApi.like(mediaId, Cfg.getInstance().getInstaToken());
        } else {
            return mApi.unlike(mediaId);
        }
    }

    /**
     * Reads the API error out of a failed call. Looks through the causes for a RetrofitError and
     * parses its response body; returns null when there is no body, it is not JSON, or it holds no
     * error_message.
     */
    public static ErrorResponce getError(Throwable e) {
        Throwable t = e;
        while (t != null && !(t instanceof RetrofitError)) {
            t = t.getCause() != t ? t.getCause() : null;
        }
        if (t == null) {
            return null;
        }
        final Response response = ((RetrofitError) t).getResponse();
        if (response == null || response.getBody() == null) {
            return null;
        }
        ErrorResponce res = null;
        try {
            final String body = readBody(response.getBody());
            Timber.tag(tag).d("getError status[%d] body[%s]", response.getStatus(), body);
            if (!TextUtils.isEmpty(body)) {
                final Gson gson = new Gson();
                JsonObject json = gson.fromJson(body, JsonObject.class);
                if (json != null) {
                    final JsonElement meta = json.get("meta");
                    if (meta != null && meta.isJsonObject()) {
                        json = meta.getAsJsonObject();
                    }
                    res = gson.fromJson(json, ErrorResponce.class);
                }
            }
        } catch (JsonParseException | ClassCastException | IllegalStateException | IOException ex) {
            // Not a JSON object, for example an HTML error page.
            Timber.tag(tag).w(ex, "getError can not parse error body");
            res = null;
        }
        if (res != null && TextUtils.isEmpty(res.error_message)) {
            res = null;
        }
        return res;
    }

    /**
     * Retrofit keeps the body of a failed call as a TypedByteArray; other bodies are read from
     * their stream.
     */
    private static String readBody(TypedInput body) throws IOException {
        if (body instanceof TypedByteArray) {
            return new String(((TypedByteArray) body).getBytes(), "UTF-8");
        }
        final InputStream in = body.in();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
