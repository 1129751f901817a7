/*
 * Gson target for a post's three video renditions, reusing InstaImage for each one.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaVideos {

    @SerializedName(value = "standard_resolution")
    public InstaImage standard_resolution;

    @SerializedName(value = "low_resolution")
    public InstaImage low_resolution;

    @SerializedName(value = "low_bandwidth")
    public InstaImage low_bandwidth;

    @Override
    public String toString() {
        // Labels low_bandwidth as thum, so the output follows the same format as InstaImages.
        return String.format("st[%s],low[%s],thum[%s]",
                standard_resolution, low_resolution, low_bandwidth);
    }
}
