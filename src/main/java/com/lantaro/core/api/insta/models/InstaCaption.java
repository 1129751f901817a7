/*
 * Gson target for a post's caption: its text, author, id and creation time, each read from the
 * JSON key of the same name.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaCaption {

    @SerializedName("created_time")
    public String created_time;

    @SerializedName("from")
    public InstaUser from;

    @SerializedName("id")
    public String id;

    @SerializedName("text")
    public String text;
}
