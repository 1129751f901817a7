/*
 * Gson target for a post's comment block: the reported count and the comment list, which is read
 * from the JSON key data.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstaComments {

    @SerializedName("count")
    public int count;

    @SerializedName("data")
    public List<InstaComment> comments;

    @Override
    public String toString() {
        // The list prints through each InstaComment's toString, and a null list prints as null.
        return String.format("[Comments:%d,{%s}]", count, comments);
    }
}
