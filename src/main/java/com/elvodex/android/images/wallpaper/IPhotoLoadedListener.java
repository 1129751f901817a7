/*
 * Callbacks for one ImageView's photo load: start, success and failure, each given the view
 * concerned.
 */
package com.elvodex.android.images.wallpaper;

import android.support.annotation.NonNull;
import android.widget.ImageView;

public interface IPhotoLoadedListener {

    void onStartLoad(@NonNull final ImageView view);

    void onPhotoLoaded(@NonNull final ImageView view);

    void onError(@NonNull final Throwable t,
                 @NonNull final ImageView view);

}
