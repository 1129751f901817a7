/*
 * Chooses one of five fixed wallpaper size buckets from the screen width and caches the choice in
 * sSize for the rest of the process. getPhotoSize is the entry point and is also called by
 * PhotoOfTheDayManager.newPhoto. convert maps a CorgiPhotosClient.Image to a Photo, using that
 * image's URL for the chosen bucket.
 */
package com.lantaro.core.api.photos;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;

import timber.log.Timber;

public class PhotoUtils {

    /**
     * A bucket is chosen while the screen width is at most 10% over the bucket's width.
     */
    private static final float SIZE_FACTOR = 1.1f;
    private static PhotoSize sSize = null;
    private static PhotoSize sSizeL = new PhotoSize(240, 480, "l");
    private static PhotoSize sSizeM = new PhotoSize(480, 960, "m");
    private static PhotoSize sSizeH = new PhotoSize(720, 1280, "h");   //HD (16:9)
    private static PhotoSize sSizeHD = new PhotoSize(1080, 1920, "hd"); //FullHD (16:9)
    private static PhotoSize sSizeQHD = new PhotoSize(1440, 2560, "qhd"); //quadHD (16:9)

    public static class PhotoSize {
        private final int mWidth;
        private final int mHeight;
        private final String mFileName;

        public PhotoSize(int width, int height, String fileName) {
            mWidth = width;
            mHeight = height;
            mFileName = fileName;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getFileName() {
            return mFileName;
        }
    }

    /**
     * Calls getPhotoSize only to make sure sSize is set. The URL is picked by identity against the
     * bucket instances, so sSize must be one of the five.
     */
    static Photo convert(@NonNull CorgiPhotosClient.Image image) {
        getPhotoSize();
        Photo photo = new Photo();

        if (sSize == sSizeL) {
            photo.url =  image.url_l;
        } else if(sSize == sSizeM) {
            photo.url =  image.url_m;
        } else if (sSize == sSizeH) {
            photo.url =  image.url_h;
        } else if (sSize == sSizeHD) {
            photo.url =  image.url_hd;
        } else if (sSize == sSizeQHD) {
            photo.url =  image.url_qhd;
        }

        photo.id = image.id;
        photo.width = sSize.getWidth();
        photo.height = sSize.getHeight();

        return photo;
    }

    public static PhotoSize getPhotoSize() {
        if (sSize == null) {
            // Cfg reports 0 until a size has been saved. The device size is then read and written
            // back to Cfg when the stored height differs from it.
            int width = Cfg.getInstance().getScreenWidth();
            if (width == 0) {
                Context context = Appz.getAppContext();
                Point size = Device.getScreenSize(context);
                width = size.x;
                Timber.d("saveScreenSize [%dx%d]", size.x, size.y);
                if(Cfg.getInstance().getScreenHeight() != size.y) {
                    Cfg.getInstance().setScreenSize(context, size.x, size.y);
                }
            }
            // The limits work out to about 264, 528, 792 and 1188 px. A 1080 px wide screen
            // exceeds 792 but not 1188, so it gets the hd bucket, and any width over 1188 gets
            // qhd.
            if (width <= (sSizeL.getWidth() * SIZE_FACTOR)) {
                sSize = sSizeL;
            } else if (width <= (sSizeM.getWidth() * SIZE_FACTOR)) {
                sSize = sSizeM;
            } else if (width <= (sSizeH.getWidth() * SIZE_FACTOR)) {
                sSize = sSizeH;
            } else if (width <= (sSizeHD.getWidth() * SIZE_FACTOR)) {
                sSize = sSizeHD;
            } else {
                sSize = sSizeQHD;
            }
            Timber.d("Screen width[%d] size[%s]", width, sSize);
        }
        return sSize;
    }
}
