/*
 * Gson target for feed paging: the next_max_id cursor and the ready-made next_url for the
 * following page of posts.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaFeedPagination {

    @SerializedName(value = "next_max_id")
    public String next_max_id;

    @SerializedName(value = "next_url")
    public String next_url;

    @Override
    public String toString() {
        return String.format("page{max_id[%s],url[%s]}", next_max_id, next_url);
    }
}
