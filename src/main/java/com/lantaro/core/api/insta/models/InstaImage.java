package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

/**
 * One image or video rendition: its url and pixel size; width and height are 0 when absent.
 */
public class InstaImage {

    @SerializedName(value = "url")
    public String url;

    @SerializedName(value = "width")
    public int width;

    @SerializedName(value = "height")
    public int height;

    @Override
    public String toString() {
        return String.format("[%s,%dx%d]", url, width, height);
    }
}
