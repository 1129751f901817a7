/*
 * Gson target for one feed post: id, type, link, location, image and video renditions, caption,
 * author, likes and the viewer's like flag. getDate turns the created_time string of seconds into
 * milliseconds on its first call and keeps the result in date. toString then wraps that value in a
 * Date.
 */
package com.lantaro.core.api.insta.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import timber.log.Timber;

public class InstaPost {

    /**
     * -1 marks that getDate has not run yet; any other value, including 0, is returned as is.
     */
    public Long date = -1l;

    @SerializedName(value = "id")
    public String id;

    @SerializedName(value = "type")
    public String type;

    @SerializedName(value = "created_time")
    public String created_time;

    public Long getDate() {
        if(date != -1l) {
            return date;
        }

        // Stays 0 when created_time is empty or not a whole number, so that failure is cached as
        // well and is logged only on the first call.
        Long res = 0l;
        if(!TextUtils.isEmpty(created_time)) {
            try {
                res = Long.parseLong(created_time);
                // created_time holds seconds, so for example "123" becomes 123000 ms.
                res *= 1000;
            } catch (NumberFormatException e) {
                Timber.e(e, "Can not convert date");
            }
        } else {
            Timber.e("Can not convert date 'created_time' is empty");
        }
        date = res;
        return date;
    }

    @SerializedName(value = "link")
    public String link;

    @SerializedName(value = "location")
    public InstaLocation location;

    @SerializedName(value = "images")
    public InstaImages images;

    @SerializedName(value = "videos")
    public InstaVideos videos;

    @SerializedName(value = "caption")
    public InstaCaption caption;

    @SerializedName(value = "user")
    public InstaUser user;

    @SerializedName(value = "likes")
    public InstaLikes likes;

    /**
     * Read from user_has_liked; it stays false when the key is absent.
     */
    @SerializedName(value = "user_has_liked")
    public boolean hasLiked;

    @Override
    public String toString() {
        return String.format("[InstaPost:%s, %s, %s, %s, %s, %s, %s]",
        id, type, new Date(getDate()), link, images, caption, user);
    }
}
