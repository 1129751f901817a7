/*
 * Static helper around Glide that loads URLs into ImageViews and lets a configuration setting and
 * the network type decide whether network fetches are allowed. Each loader method first asks
 * isLoad. If the answer is no, the request goes through sLoadOnlyFromDisk, whose fetcher always
 * fails, so only images Glide can serve from its cache appear. register installs an OkHttp client
 * with a fixed User-Agent as Glide's loader for URLs, so it needs to run before loads for that
 * header to apply. The remaining methods pass lifecycle and memory events to Glide.
 */
package com.elvodex.android.images.glide;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.lantaro.core.api.ClientProvider;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.StringUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.elvodex.android.R;

import java.io.IOException;
import java.io.InputStream;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import timber.log.Timber;

@SuppressWarnings("unused")
public class Images {

    /**
     * Template for the User-Agent header; register fills the two %s with the Android release and
     * the device model name.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";

    /**
     * Shared, stateless loader used whenever network loading is not allowed.
     */
    private static StreamModelLoader<String> sLoadOnlyFromDisk = new StreamModelLoader<String>() {
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final String model, int width,
                                                           int height) {
            return new DataFetcher<InputStream>() {
                @Override
                public InputStream loadData(Priority priority) throws Exception {
                    // Every fetch fails on purpose, so a request made through this loader can
                    // succeed only from Glide's cache.
                    throw new IOException();
                }

                @Override
                public void cleanup() {
                    // Empty.
                }

                @Override
                public String getId() {
                    // The model string, which is the URL, serves as the id that Glide uses in its
                    // cache key.
                    return model;
                }

                @Override
                public void cancel() {
                    // Empty.
                }
            };
        }
    };

    public static void clear(ImageView imageView) {
        Glide.clear(imageView);
    }

    /**
     * Example: mode NEVER always gives false; mode ALWAYS always gives true; any other mode gives
     * true only on Wi-Fi. isMobile is used only for the log line.
     */
    private static boolean isLoad(final Context context) {
        final int loadImages = Cfg.getInstance().getNetworkLoadImagesMode();
        final boolean isWiFi = NetworkDetector.getInstance(context).isWiFi();
        final boolean isMobile = NetworkDetector.getInstance(context).isMobile();
        final boolean isLoadImages = loadImages != Cfg.NETWORK_LOAD_IMAGES_MODE_NEVER &&
                (loadImages == Cfg.NETWORK_LOAD_IMAGES_MODE_ALWAYS || isWiFi);
        Timber.v("Imaes isLoad [%b] loadImages[%d] isWiFi[%b] isNetwork[%b]", isLoadImages,
                loadImages, isWiFi, isMobile);
        return isLoadImages;
    }

    public static void load(Context context, String url, ImageView imageView) {
        load(context, url, imageView, null, false);
    }

    public static void load(Context context, String url, ImageView imageView, String urlThumbnail,
                            boolean isAsCircle) {
        // With no target view there is nothing to load into, so no request is made.
        if (imageView == null) {
            return;
        }

        DrawableRequestBuilder<String> thumbnailRequest = null;
        final DrawableRequestBuilder<String> request;
        final boolean isLoad = Images.isLoad(context);

        // The main request uses the cache-only loader when network loading is off, and the default
        // network loader otherwise; the source data is cached on disk in both cases.
        if (!isLoad) {
            request = Glide.with(context).using(sLoadOnlyFromDisk).load(url)
                           .crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE);
        } else {
            request = Glide.with(context).load(url).crossFade()
                           .diskCacheStrategy(DiskCacheStrategy.SOURCE);
        }

        // A thumbnail request is built only for a non-empty thumbnail URL. It follows the same
        // network policy as the main image and gets the circle crop too when one is requested.
        if (StringUtils.isNotEmpty(urlThumbnail)) {
            if (!isLoad) {
                thumbnailRequest = Glide.with(context).using(sLoadOnlyFromDisk).load(urlThumbnail)
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            } else {
                thumbnailRequest = Glide.with(context).load(urlThumbnail).crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            }
            if (isAsCircle) {
                thumbnailRequest = thumbnailRequest
                        .bitmapTransform(new CropCircleTransformation(context));
            }
        }

        if (thumbnailRequest != null) {
            // Glide shows the thumbnail until the main image is ready.
            request.thumbnail(thumbnailRequest);
        }

        if (isAsCircle) {
            request.bitmapTransform(new CropCircleTransformation(context));
        }

        request.into(imageView);
    }

    /**
     * Pauses every Glide request for this context, not only one image, and paints the view grey.
     */
    static void notLoad(Context context, final String url, ImageView imageView) {
        pause(context);
        imageView.setBackgroundColor(ResUtils.getColor(context, R.color.grey_mat));
    }

    public static void loadSource(Context context, String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // Loads the image center-cropped to fill the view, where loadPost below fits the whole
        // image inside it.
        if (isLoad(context)) {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                 .centerCrop().into(imageView);
        } else {
            Glide.with(context).using(sLoadOnlyFromDisk).load(url)
                 .diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(imageView);
        }
    }

    public static void loadPost(Context context, String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        if (isLoad(context)) {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter()
                 .into(imageView);
        } else {
            Glide.with(context).using(sLoadOnlyFromDisk).load(url)
                 .diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(imageView);
        }
    }

    public static void clearMemory(Context context) {
        Glide.get(context).clearMemory();
    }

    public static void register(Context context) {
        OkHttpClient okHttpClient = ClientProvider.getOkHttpClient();
        // Added as a network interceptor, so the header is set on the request actually sent on the
        // wire.
        okHttpClient.networkInterceptors().add(
                new UserAgentInterceptor(String.format(USER_AGENT,
                        Build.VERSION.RELEASE, Device.getModelName())));

        // Routes Glide's loading of GlideUrl models through this OkHttp client.
        Glide.get(context).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(okHttpClient));
    }

    public static void stop(Context context) {
    }

    public static void pause(Context context) {
        Glide.with(context).pauseRequests();
    }

    public static void resume(Context context) {
        Glide.with(context).resumeRequests();
    }

    public static void start(Context context) {
    }

    public static void lowMemory(Context context) {
        Glide.with(context).onLowMemory();
        // Lowers Glide's memory category first; the in-memory cache is then emptied as well, but
        // only when the keyguard setting is off.
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);

        if (!Cfg.getInstance().isKeyguardEnabled()) {
            Images.clearMemory(context);
        }
    }

    public static void trimMemory(Context context, int level) {
        Glide.with(context).onTrimMemory(level);
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any User-Agent already present rather than adding a second one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                                                          .header("User-Agent", userAgent).build();
            return chain.proceed(requestWithUserAgent);
        }
    }

}
