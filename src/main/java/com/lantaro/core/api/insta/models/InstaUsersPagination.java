/*
 * Gson target for user-list paging, made of a next_cursor and a next_url.
 */
package com.lantaro.core.api.insta.models;

import com.lantaro.core.utils.StringUtils;
import com.google.gson.annotations.SerializedName;

public class InstaUsersPagination {

    @SerializedName(value = "next_cursor")
    public String next_cursor;

    @SerializedName(value = "next_url")
    public String next_url;

    /**
     * Decides whether more pages exist by next_cursor alone, so a present next_url with an empty
     * cursor gives false.
     */
    public boolean hasNext() {
        return StringUtils.isNotEmpty(next_cursor);
    }

    @Override
    public String toString() {
        return String.format("page{cursor[%s],url[%s]}", next_cursor, next_url);
    }
}
