/*
 * Image or video metadata read from JSON through Gson's key mapping, with width, height, color and
 * a server-given thumbnail flag. isThumbnail also treats media whose known width or height is
 * below a threshold as a thumbnail. The threshold is Cfg's configured small size, or 260 when that
 * returns 0.
 */
package com.lantaro.core.models;

import android.text.TextUtils;

import com.lantaro.core.cfg.Cfg;
import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.annotation.Ignore;

public class ContentMedia implements IContentMedia {
    /**
     * Fallback threshold in pixels, used when the configured small size is 0.
     */
    private static final int SMALL_IMAGE_SIZE = 260;

    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("color")
    public int color;
    @SerializedName("url")
    public String url;
    @SerializedName("thumbnail")
    public boolean isThumbnail;


    @Ignore
    int smallSize;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }


    @Override
    public void setThumbnail(boolean thumbnail) {
        isThumbnail = thumbnail;
    }

    @Override
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public boolean isThumbnail() {
        // Equivalent to isThumbnail || smallSize(), so the flag wins and the size test runs only
        // when it is false.
        return !isThumbnail && smallSize() || isThumbnail;
    }

    private boolean smallSize() {

        smallSize = Cfg.getInstance().getImagesSmallSize();
        if (smallSize == 0)
            smallSize = SMALL_IMAGE_SIZE;
        // A zero or negative dimension counts as unknown; with threshold 260, 200x0 is small but
        // 0x0 and 300x300 are not.
        return width > 0 && width < smallSize
                || height > 0 && height < smallSize;
    }


    @Override
    public String toString() {
        return String.format(
                "[image:[%s][%dx%d]color[%d]thumb[%b]]",
                url, width, height, color, isThumbnail);
    }
}
