/*
 * Gson target for a post's likes: the reported count and the liking users under data.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstaLikes {

    @SerializedName("count")
    public int count;

    @SerializedName("data")
    public List<InstaUser> users;

    @Override
    public String toString() {
        // count comes straight from JSON and is not derived from the size of users.
        return String.format("[InstaLikes:%d,%s]", count, users);
    }
}
