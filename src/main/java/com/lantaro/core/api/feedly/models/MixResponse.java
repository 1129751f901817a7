package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MixResponse {
    /**
     * JSON key is "mContinuation", not "continuation"; a response using the other name leaves this
     * field null.
     */
    @SerializedName("mContinuation")
    public String continuation;

    @SerializedName("items")
    public List<FeedFeedly> items;
}
