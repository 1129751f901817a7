/*
 * Retrofit 1 client that fetches a list of image records from one fixed JSON endpoint. The records
 * come either as an RxJava Observable or through a blocking call. Each Image carries one URL per
 * size bucket, and PhotoUtils.convert picks among them.
 */
package com.lantaro.core.api.photos;

import com.lantaro.core.api.ClientProvider;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.GET;

import rx.Observable;

public class CorgiPhotosClient {

    private static final String tag = "WallpaperClient";

    private static final String API_URL = "https://api.myjson.com/";

    private WallpapApi mApi;

    private String userId = null;

    /**
     * Both methods request the same path. Retrofit runs the plain List method on the calling
     * thread and blocks it until the reply arrives.
     */
    public interface WallpapApi {
        @GET("/bins/3m307")
        Observable<List<Image>> imagesObs();

        @GET("/bins/3m307")
        List<Image> images();
    }

    public CorgiPhotosClient() {
        // Request logging is turned off, and the HTTP client comes from ClientProvider.
        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
        mApi = new RestAdapter.Builder().setEndpoint(API_URL).setLogLevel(logLevel)
            .setClient(ClientProvider.getInstance().get())
                .build().create(WallpapApi.class);
    }

    public Observable<List<Image>> loadImagesObs() {
        return mApi.imagesObs();
    }

    public List<Image> loadImages() {
        return mApi.images();
    }

    /**
     * The keys url_l through url_qhd line up with PhotoUtils' l, m, h, hd and qhd sizes.
     */
    public static class Image {

        @SerializedName("url_l")
        public String url_l;

        @SerializedName("url_m")
        public String url_m;

        @SerializedName("url_h")
        public String url_h;

        @SerializedName("url_hd")
        public String url_hd;

        @SerializedName("url_qhd")
        public String url_qhd;

        @SerializedName("id")
        public String id;
    }
}
