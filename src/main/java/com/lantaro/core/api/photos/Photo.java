package com.lantaro.core.api.photos;

import com.lantaro.core.provider.cupboard.TableClass;
import com.google.gson.annotations.SerializedName;

/**
 * Photo record, both parsed from JSON and stored as a table row.
 */
public class Photo extends TableClass {

    @SerializedName("cache_file")
    public String cache_file;

    @SerializedName("url")
    public String url;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @SerializedName("id")
    public String id;

    /**
     * Field name differs from its JSON key "title"; Gson goes by the annotation.
     */
    @SerializedName("title")
    public String titile;

    @SerializedName("copyright")
    public String copyright;

    @SerializedName("color")
    public int color;

    @Override
    public String toString() {
        return String.format("Photo{id:%s, url:%s, file:%s }", id, url, cache_file);
    }
}
