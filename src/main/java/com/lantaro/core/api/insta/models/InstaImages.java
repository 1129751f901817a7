/*
 * Gson target for one post's three image renditions, each an InstaImage.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaImages {

    @SerializedName(value = "standard_resolution")
    public InstaImage standard_resolution;

    @SerializedName(value = "low_resolution")
    public InstaImage low_resolution;

    @SerializedName(value = "thumbnail")
    public InstaImage thumbnail;

    @Override
    public String toString() {
        // The labels are st, low and thum, in the same order as the fields.
        return String.format("st[%s],low[%s],thum[%s]",
                standard_resolution, low_resolution, thumbnail);
    }
}
