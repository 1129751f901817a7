/*
 * Serves a photo of the day as an Android Drawable. The day's id is an eight-digit yyyyMMdd string
 * taken from a clock shifted by Binfo.POTD_UPDATE_TIME. newPhoto turns an id into a server URL
 * sized by PhotoUtils and a cache file name in the app's files directory. The Cfg key
 * ui_wallpaper_autoupdate_id keeps the id of the last saved photo, which lets getPhoto rebuild the
 * cached photo and isUpdateTime tell whether a newer one is due. loadPhoto joins these steps: it
 * emits the cached or default image first, then a freshly downloaded one, and then swaps the cache
 * file.
 */
package com.lantaro.core.api.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.lantaro.core.Appz;
import com.lantaro.core.Binfo;
import com.lantaro.core.R;
import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.StringUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.lantaro.core.utils.perf.PerfMeasure;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class PhotoOfTheDayManager {

    /**
     * Filled with the server address (R.string.photos_server_url), the day id and the size file
     * name.
     */
    private static final String PHOTO_URL_TEMPLATE =
			"%s/static/wallpapers/%s/%s.jpg";

    /**
     * Cache file name inside getDir(), keyed by photo id; for example, id X gives potd_X.jpg.
     */
    private static final String PHOTO_FILE_TEMPLATE =  "potd_%s.jpg";

    /**
     * Created lazily by getInstance on its first call and kept for the rest of the process.
     */
    private static PhotoOfTheDayManager sInstance = null;
    /**
     * Drawable shown when no cache file exists. Set it with setDefaultPhotoRes before subscribing
     * to loadPhoto.
     */
    @DrawableRes
    int mDefaultPhotoRes;
    /**
     * Formats the day id and also parses it back to local midnight in getPhoto, using the default
     * time zone both ways.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");



    private PhotoOfTheDayManager() {
    }

    public static PhotoOfTheDayManager getInstance() {
        if(sInstance == null) {
            sInstance = new PhotoOfTheDayManager();
        }
        return sInstance;
    }

    public void setDefaultPhotoRes(@DrawableRes int res) {
        mDefaultPhotoRes = res;
    }

    /**
     * Nothing runs until subscription, and the work then runs on the subscribing thread.
     * loadBitmapSync blocks on Glide's future, so subscribe on a background thread. A subscriber
     * gets at most two items: a placeholder, then the final drawable. The stream ends with
     * onCompleted and never calls onError, because download failures come back as a null bitmap.
     */
    public Observable<Drawable> loadPhoto() {
        return Observable.create(new Observable.OnSubscribe<Drawable>() {
            @Override
            public void call(Subscriber<? super Drawable> sub) {
                Drawable drawable = null;
                Context context = Appz.getAppContext().getApplicationContext();
                File file = null;
                Bitmap bitmap = null;
                // loadedPhoto is rebuilt from the saved id and is null before any photo has been
                // saved. currentPhoto is the photo due now.
                Photo loadedPhoto = getPhoto(context, true);
                Photo currentPhoto = getPhoto(context, false);


                if(loadedPhoto != null && StringUtils.isNotEmpty(loadedPhoto.cache_file)) {
                    Timber.d("LoadPhoto get from cache file [%s]", loadedPhoto.cache_file);
					file = new File(getDir(), loadedPhoto.cache_file);
                }

                // True when the due id differs from the saved one, which means the cached image is
                // out of date.
                boolean isUpdateTime = isUpdateTime(currentPhoto);
                if(file != null && file.exists()) {
                    Timber.d("LoadPhoto load from cache file [%s]", file.getAbsoluteFile());
                    drawable = Drawable.createFromPath(file.getAbsolutePath());
                    // An out-of-date cached image is emitted at once as a placeholder. An
                    // up-to-date one waits for the single emit below, so it is not sent twice.
                    if(drawable != null && isUpdateTime) {
                        sub.onNext(drawable);
                    }
                } else {
                    // There is no cache file yet, so the default resource stands in while a
                    // download is tried.
                    sub.onNext(ResUtils.getDrawable(context, mDefaultPhotoRes));
                }

                // Downloads only when the device is online and either the cache could not be
                // decoded or a newer photo is due. When offline, the cached drawable, if any,
                // stays the result.
                if (drawable == null || isUpdateTime) {
                    if (NetworkDetector.getInstance(context).isOnline()) {
                        int width = Cfg.getInstance().getScreenWidth();
                        int height = Cfg.getInstance().getScreenHeight();

                        // Cfg reports 0 before a screen size has been saved, and 720x1280 is then
                        // used as the decode target.
                        if (width == 0 || height == 0) {
                            Timber.w("LoadPhoto to file width or height is 0");
                            width = 720;
                            height = 1280;
                        }
                        Timber.d("LoadPhoto to file photo[%s]", currentPhoto);
                        // The URL already encodes the size bucket from PhotoUtils; width and
                        // height here only set Glide's centerCrop target.
                        String url = currentPhoto.url;
                        Timber.d("LoadPhoto to file [%dx%d] url[%s]", width, height, url);

                        bitmap = loadBitmapSync(url, width, height);
                        if(bitmap != null && (drawable == null || isUpdateTime)) {
                            Timber.d("LoadPhoto bitmap size[%dx%d]",
                                    bitmap.getWidth(), bitmap.getHeight());

                            drawable = new BitmapDrawable(context.getResources(), bitmap);
                        }
                    }
                }

                // Emits the downloaded drawable, or the cached one when no download replaced it.
                if (drawable != null) {
                    sub.onNext(drawable);
                } else {
                    Timber.e("LoadPhoto drawable is null. Did not load photo.");
                }

                // Only a successful download changes the cache. The bitmap is written under the
                // current id's file name and that id is stored. After that, the file named after
                // the previously saved id is removed.
                if(bitmap != null) {
                    savePhoto(bitmap , currentPhoto);
                    deletePhoto(loadedPhoto);
                }
                sub.onCompleted();
            }
        });
    }

    /**
     * Does nothing when no photo was saved before or when its file is already gone.
     */
    private void deletePhoto(Photo loadedPhoto) {
        if(loadedPhoto != null && StringUtils.isNotEmpty(loadedPhoto.cache_file)) {
            File file = new File(getDir(), loadedPhoto.cache_file);
            if(file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The app-private files directory, where savePhoto, deletePhoto and loadPhoto all look.
     */
    private File getDir() {
        return Appz.getAppContext().getFilesDir();
    }

    /**
     * Stores the id in Cfg after the write call, so later getPhoto(true) and isUpdateTime calls
     * treat this photo as the saved one.
     */
    private void savePhoto(Bitmap bitmap , Photo photo) {
        String fileName = photo.cache_file;
        Timber.d("LoadPhoto savePhoto %s", fileName);
        ImageUtils.saveBitmapToFile(getDir(), fileName, bitmap);
        Cfg.getInstance().put(Appz.getAppContext(), "ui_wallpaper_autoupdate_id" , photo.id);
    }

    /**
     * Blocks until Glide has fetched the image and center-cropped it to width by height, and times
     * the call with PerfMeasure. Any exception is logged and gives null.
     */
    private Bitmap loadBitmapSync(String url, int width, int height) {
        PerfMeasure measure = new PerfMeasure("loadBitmapSync:" + url);
        measure.start();
        Bitmap bmp = null;
        try {
            FutureTarget<Bitmap> future = Glide
                    .with(Appz.getAppContext())
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .into(width, height);
            bmp = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Timber.e(e, "loadBitmapSync InterruptedException:%s", e.getCause());
        } catch (ExecutionException e) {
            e.printStackTrace();
            Timber.e(e, "loadBitmapSync ExecutionException:%s", e.getCause());
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e, "loadBitmapSync some error:%s", e.getCause());
        }
        measure.stop();
        return bmp;
    }

    /**
     * Blocks until Glide has downloaded the source file for the given size. Any error is logged
     * and gives null.
     */
    private File loadFileSync(String url, int width, int height) {
        File file = null;
        try {
            FutureTarget<File> target = Glide
                    .with(Appz.getAppContext())
                    .load(url)
                    .downloadOnly(width, height);
            file = target.get(); //should block thread :(
        } catch (Exception e) {
            Timber.e(e, "LoadPhoto some error:%s", e.getCause());
        }

        return file;
    }

    /**
     * Fetches a fixed set of remote images through loadBitmapSync, one of them twice, so
     * PerfMeasure logs a time for each fetch.
     */
    private void testServers(int width, int height) {

        String someImage = "http://venturebeat.com/wp-content/uploads/2016/02/Telegram-578x374.jpeg";
        loadBitmapSync(someImage, width, height);

        String urlDropbox = "https://www.dropbox.com/s/50g3e2o4jovy49s/l.jpg?dl=1";
        loadBitmapSync(urlDropbox, width, height);

        String webFlow = "http://uploads.webflow.com/54f318783bc4fd5b7ac525d1/56cebffda3c39d501657be6f_l.jpg";
        loadBitmapSync(webFlow, width, height);
        loadBitmapSync(webFlow, width, height);

        String twitsNearby = "http://mirror-host.example/wallpapers/1/l.jpg";
        loadBitmapSync(twitsNearby, width, height);
    }

    /**
     * With lastLoaded true, returns a photo for the saved id, or null if none is saved; with
     * false, returns the photo due now. The due id comes from a day that starts POTD_UPDATE_TIME
     * after local midnight. For example, with an update time of 6 h and a period of 24 h, the id
     * at 03:00 is yesterday's and at 07:00 it is today's.
     */
    private Photo getPhoto(Context context, boolean lastLoaded) {
        Photo mPhoto;
        String lastPhotoNum = Cfg.getInstance().getString("ui_wallpaper_autoupdate_id");
        if(lastLoaded && StringUtils.isEmpty(lastPhotoNum)) {
            return null;
        }

        long firstLaunch = Cfg.getInstance().getLong("ui_wallpaper_autoupdate_firsttime");
        long now = System.currentTimeMillis();
        String currentPhotoNum = dateFormat.format(now);

        long todayTime = now;
        try {
            // Parsing the formatted day back gives today's local midnight.
            todayTime = dateFormat.parse(currentPhotoNum).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Before the update time, steps back one period so the previous day's photo stays current.
        if(now - todayTime < Binfo.POTD_UPDATE_TIME) {
            todayTime -= Binfo.POTD_UPDATE_PERIOD;
        }
        todayTime += Binfo.POTD_UPDATE_TIME;
        currentPhotoNum = dateFormat.format(todayTime);

        // Records the first computed switch time only once, while the stored value is still 0.
        if(firstLaunch == 0) {
            Timber.d("LoadPhoto lastTime[%s]", new Date(todayTime));
            Cfg.getInstance().put(context, "ui_wallpaper_autoupdate_firsttime", todayTime);
        }

        if(!lastPhotoNum.equals(currentPhotoNum)) {
            Timber.d("LoadPhoto new PhotoNum[%s]", currentPhotoNum);
        }

        // Both cases build a fresh Photo from an id alone; nothing is read from disk here.
        String photoNum = (!lastLoaded) ? currentPhotoNum : lastPhotoNum;

        mPhoto = newPhoto(photoNum);
        return mPhoto;
    }

    /**
     * The URL takes the form server/static/wallpapers/<id>/<size>.jpg, so the h bucket gives
     * .../<id>/h.jpg. Width and height come from that bucket, and the cache file is potd_<id>.jpg.
     */
    private Photo newPhoto(String id) {
        Photo mPhoto = new Photo();
        mPhoto.id = id;
        PhotoUtils.PhotoSize size = PhotoUtils.getPhotoSize();

        mPhoto.url = String.format(PHOTO_URL_TEMPLATE,
                Appz.getAppContext().getString(R.string.photos_server_url), mPhoto.id, size.getFileName());

        mPhoto.width = size.getWidth();
        mPhoto.height = size.getHeight();

        mPhoto.cache_file = String.format(PHOTO_FILE_TEMPLATE, mPhoto.id);
        return mPhoto;
    }


    /**
     * Public check of whether the saved photo is older than the one due now.
     */
    public boolean isUpdateTime() {
        Photo photo = getPhoto(Appz.getAppContext(), false);
        return isUpdateTime(photo);
    }

    private boolean isUpdateTime(Photo photo) {
        String lastLoadedPhoto = Cfg.getInstance().getString("ui_wallpaper_autoupdate_id");
        // Any mismatch counts, including a saved id from another day or no saved id at all.
        return !photo.id.equals(lastLoadedPhoto);
    }

}
