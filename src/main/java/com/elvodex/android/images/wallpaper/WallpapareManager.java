/*
 * Singleton that supplies a background wallpaper Drawable to registered ImageViews. The config key
 * ui_wallpaper_mode chooses the source: a custom image, the device wallpaper, or a photo of the
 * day loaded asynchronously with Rx. The chosen drawable is cached in a static weak reference, and
 * sWallpaperMode records the mode it was loaded for. The cache is dropped when the mode changes or
 * the custom image is flagged as changed. loadWallpaper registers views, and they stay registered
 * until removeWallpaper. Photo-of-the-day results are pushed to those views, and any listener
 * stored in a view's tag is told of success or failure. isLoading keeps a second photo load from
 * starting while one is running.
 */
package com.elvodex.android.images.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.lantaro.core.Appz;
import com.lantaro.core.api.photos.PhotoOfTheDayManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.WallpapersStatic;
import com.elvodex.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@SuppressWarnings("unused")
public class WallpapareManager {

    final static boolean IS_EMULATE_NO_WALLPAPER = false;
    /**
     * Mode the cached drawable was loaded for; -1 means no valid cache, which forces a reload on
     * the next loadWallpaper.
     */
    static int sWallpaperMode = -1;
    private final static boolean SHOW_AFTER_LOADED = false;
    private static WallpapareManager sInstance;
    /**
     * Weak, so the garbage collector may reclaim the drawable; loadWallpaper then treats it as a
     * cache miss and loads again.
     */
    private static WeakReference<Drawable> sWallpaper = new WeakReference<>(null);
    private @DrawableRes
    int mDefaultWallpaperRes = R.drawable.wall_rock_waves;
    /**
     * Replaced at the start of each photo-of-the-day load.
     */
    private Subscriber<? super Drawable> mSubscriber;
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private AtomicBoolean isAlarmStarted = new AtomicBoolean(false);
    /**
     * Registered target views, guarded by synchronizing on the list itself.
     */
    private List<ImageView> mViews = new ArrayList<>(10);

    /**
     * Used when a caller supplies no listener; setColor has no body, so these callbacks only log.
     */
    private final IPhotoLoadedListener mDefaultPhotoLoaderListener = new IPhotoLoadedListener() {

        @Override
        public void onStartLoad(@NonNull final ImageView view) {
            Timber.d("CallbackLoadPhoto onStartLoad");
            setColor(view, 0xFFFFFFFF);
        }

        @Override
        public void onError(@NonNull final Throwable t,
                            @NonNull final ImageView view) {
            Timber.e(t, "CallbackLoadPhoto onError");
            setColor(view, 0xFFFF0000);
        }

        @Override
        public void onPhotoLoaded(@NonNull final ImageView view) {
            Timber.e("CallbackLoadPhoto onPhotoLoaded");
            setColor(view, Color.TRANSPARENT);
        }

        private void setColor(@NonNull final ImageView view, final int color) {
        }
    };

    private WallpapareManager() {
        // Registers the bundled default image with the photo-of-the-day source.
        PhotoOfTheDayManager.getInstance().setDefaultPhotoRes(mDefaultWallpaperRes);
    }

    public synchronized static WallpapareManager getInstance() {
        if (sInstance == null) {
            sInstance = new WallpapareManager();
        }
        return sInstance;
    }

    private void createNewSubscriber() {
        // A fresh subscriber resets isFirstTime, so the first emission of each load always updates
        // the views; later emissions only update the cache, because SHOW_AFTER_LOADED is false.
        mSubscriber = new Subscriber<Drawable>() {

            boolean isFirstTime = true;

            @Override
            public void onCompleted() {
                Timber.d("LoadPhoto: onCompleted");
                // Clearing the flag on completion or error lets the next loadPhotoOfTheDay start a
                // new load.
                isLoading.set(false);
            }

            @Override
            public void onError(final Throwable e) {
                Timber.e(e, "LoadPhoto: onError");
                onErrorLoadWallpaper(e);
                isLoading.set(false);
            }

            @Override
            public void onNext(final Drawable drawable) {
                Timber.d("LoadPhoto: onNext drawable[%s]", drawable);
                updateWallpaper(drawable, SHOW_AFTER_LOADED || isFirstTime);
                if (isFirstTime) {
                    isFirstTime = false;
                }
            }
        };
    }

    @Nullable
    private Drawable getWallpaper(@NonNull final Context context, int wallMode) {

        Drawable drawable = null;
        switch (wallMode) {
            // A missing custom image falls through to the device wallpaper.
            case Cfg.WALLPAPER_MODE_CUSTOM:
                drawable = WallpapersStatic.getInstance().getWallpaper(context);
                if (drawable != null) {
                    break;
                }
                Timber.w("Failed to get custom wallpaper.");
                // falls back to the device wallpaper
            case Cfg.WALLPAPER_MODE_SYSTEM:
                try {
                    // Tries peekFastDrawable first and peekDrawable if that throws; if both fail,
                    // drawable stays null.
                    drawable = WallpaperManager.getInstance(context).peekFastDrawable();
                } catch (Exception e) {
                    try {
                        drawable = WallpaperManager.getInstance(context).peekDrawable();
                    } catch (Exception ignored) { /* ignored */}
                }
                break;

            default:
                break;
        }

        // Example: mode is custom, and both the custom image and the device wallpaper fail. The
        // default resource is returned and the mode is reset to -1, so the next call sees a
        // mismatch and tries the real source again. Unknown modes also end up here.
        if (drawable == null) {
            sWallpaperMode = -1;
            drawable = getDefaultWallpaper(context);
        }

        return drawable;
    }

    public void loadWallpaper(@NonNull final ImageView view,
                              @Nullable final IPhotoLoadedListener callbacks) {
        // The mode is read on every call, so a settings change takes effect on the next load.
        int wallMode = Cfg.getInstance().getInt("ui_wallpaper_mode");

        // Same mode as the cache: mode 1 still drops the cache if the custom image was changed
        // (changed flag).
        if (sWallpaperMode == wallMode) {
            switch (wallMode) {
                case Cfg.WALLPAPER_MODE_CUSTOM:
                    WallpapersStatic wall = WallpapersStatic.getInstance();
                    if (wall.isChanged()) {
                        wall.setChanged(false);
                        sWallpaper.clear();
                    }
                    break;
            }
        } else {
            sWallpaper.clear();
        }

        if (view != null) {
            synchronized (mViews) {
                // Views stay registered until removeWallpaper, and the same view is listed once.
                if (!mViews.contains(view)) {
                    mViews.add(view);
                }
            }
        }

        Drawable drawable = sWallpaper.get();
        if (drawable == null) {
            sWallpaperMode = wallMode;

            // For the photo of the day, the view shows nothing new yet. It is told that loading
            // started, and it gets its image when the subscriber's onNext runs. A supplied
            // listener is stored in the view's tag so later success or error reaches it.
            if (wallMode == Cfg.WALLPAPER_MODE_PHOTO_OF_THE_DAY) {
                if (view != null) {
                    if (callbacks != null) {
                        view.setTag(callbacks);
                        callbacks.onStartLoad(view);
                    } else {
                        mDefaultPhotoLoaderListener.onStartLoad(view);
                    }
                }

                loadPhotoOfTheDay();
                return;
            } else {
                drawable = getWallpaper(getCnxt(), wallMode);
                if (drawable != null) {
                    sWallpaper = new WeakReference<>(drawable);
                }
            }
        } else {
            // On a cache hit the view shows the cached photo at once, and a background refresh
            // starts only when the photo is due for an update.
            if (wallMode == Cfg.WALLPAPER_MODE_PHOTO_OF_THE_DAY) {
                if (PhotoOfTheDayManager.getInstance().isUpdateTime()) {
                    Timber.d("LoadPhoto isUpdateTime for POTD");
                    loadPhotoOfTheDay();
                }
            }
        }

        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    private Drawable getDefaultWallpaper(Context context) {
        return ResUtils.getDrawable(context, mDefaultWallpaperRes);
    }

    private void loadPhotoOfTheDay() {
        // Skips when a load is already in progress, so overlapping calls do not start a second
        // load.
        if (!isLoading.get()) {
            Timber.d("LoadPhoto start loading...");
            createNewSubscriber();
            PhotoOfTheDayManager.getInstance().loadPhoto()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .unsubscribeOn(Schedulers.immediate())
                                .subscribe(mSubscriber);
            this.isLoading.set(true);
        } else {
            Timber.d("LoadPhoto isLoading not load");
        }
    }

    private void updateWallpaper(final Drawable drawable, final boolean updateViews) {

        Timber.d("updateWallpaper drawable[%s] views[%s]", drawable, mViews);

        if (drawable != null) {
            // The weak reference is replaced only when the drawable is a new object.
            if (drawable != sWallpaper.get()) {
                sWallpaper = new WeakReference<>(drawable);
            }
            if (updateViews) {
                synchronized (mViews) {
                    for (ImageView view : mViews) {
                        Timber.d("updateWallpaper view[%s]", view);
                        final ImageView imageView = view;
                        imageView.setImageDrawable(drawable);
                        Object tag = imageView.getTag();
                        // Every registered view gets the image, but only views whose tag holds a
                        // listener are notified.
                        if (tag != null && (tag instanceof IPhotoLoadedListener)) {
                            IPhotoLoadedListener callback = (IPhotoLoadedListener) tag;
                            callback.onPhotoLoaded(imageView);
                        }
                    }
                }
            }
        }
    }

    private void onErrorLoadWallpaper(final Throwable e) {
        if (mViews != null) {
            synchronized (mViews) {
                for (ImageView view : mViews) {
                    final ImageView imageView = view;
                    Object tag = imageView.getTag();
                    IPhotoLoadedListener listener;
                    // On error, every registered view is notified: views without a listener tag
                    // fall back to the default listener.
                    if (tag != null && (tag instanceof IPhotoLoadedListener)) {
                        listener = (IPhotoLoadedListener) tag;
                        listener.onError(e, view);
                    } else {
                        listener = mDefaultPhotoLoaderListener;
                        listener.onError(e, view);
                    }
                }
            }
        }
    }

    private Context getCnxt() {
        return Appz.getAppContext();
    }

    public void removeWallpaper(@NonNull final ImageView view) {
        synchronized (mViews) {
            // After removal the view no longer receives wallpaper updates or error callbacks.
            mViews.remove(view);
        }
    }

}
