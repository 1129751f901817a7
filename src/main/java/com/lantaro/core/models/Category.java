package com.lantaro.core.models;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

/**
 * One cell of the categories grid: a name, the hashtag searched when it is clicked, an image
 * resource and a tint colour. Unset fields stay 0 or null.
 */
public class Category {

    private int id;
    private String name;
    private String hashtag;
    @DrawableRes
    private int imageResId;
    @ColorInt
    private int tintColor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    @DrawableRes
    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(@DrawableRes int imageResId) {
        this.imageResId = imageResId;
    }

    @ColorInt
    public int getTintColor() {
        return tintColor;
    }

    public void setTintColor(@ColorInt int tintColor) {
        this.tintColor = tintColor;
    }

    @Override
    public String toString() {
        return String.format("[Category:%d,%s,#%s]", id, name, hashtag);
    }
}
