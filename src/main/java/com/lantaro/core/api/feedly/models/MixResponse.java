/*
 * Holds the entries parsed from one response together with its continuation string.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MixResponse {
    /**
     * Mapped from the JSON key "continuation".
     */
    @SerializedName("continuation")
    public String continuation;

    @SerializedName("items")
    public List<FeedFeedly> items;
}
