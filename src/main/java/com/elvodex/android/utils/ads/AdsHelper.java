package com.elvodex.android.utils.ads;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import timber.log.Timber;

/**
 * Web ads shown over the in-lock web reader. No ad service is connected in this build, so every
 * request ends with "no ad" and the reader is left as it is.
 */
public class AdsHelper {

    private static AdsHelper sInstance;

    public static synchronized AdsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AdsHelper();
        }
        return sInstance;
    }

    private AdsHelper() {
    }

    /**
     * Would show an ad inside the container; with no ad service nothing is added.
     */
    public void showWebAd(@NonNull ViewGroup container) {
        Timber.d("showWebAd: no ad service, nothing shown in [%s]", container);
    }
}
