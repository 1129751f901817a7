package com.lantaro.core.utils.colors;

import android.graphics.Bitmap;

/**
 * Derives a single color from a bitmap.
 */
public interface IColorPopulator {
    /** Returns color populated from given bitmap
     *
     * @param bitmap bitmap
     *
     * @return Material Design color
     */
    int populate(final Bitmap bitmap);
}
