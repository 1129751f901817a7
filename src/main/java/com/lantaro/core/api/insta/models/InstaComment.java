/*
 * Gson target for one comment, holding its text, its author and its creation time.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaComment {

    @SerializedName("created_time")
    public String created_time;

    @SerializedName("from")
    public InstaUser from;

    @SerializedName("text")
    public String text;

    @Override
    public String toString() {
        // Prints the text first, then the creation time, then the author through InstaUser's own
        // toString.
        return String.format("[{%s},date[%s]from[%s]]", text, created_time, from);
    }
}
