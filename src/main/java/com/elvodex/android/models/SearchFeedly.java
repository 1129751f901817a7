/*
 * Gson model of a feed search response: matching feeds arrive under results and are mapped to
 * subscriptions, and website is mapped to url.
 */
package com.elvodex.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchFeedly {

    @SerializedName("queryType")
    public String queryType;

    @SerializedName("hint")
    public String hint;

    @SerializedName("related")
    public List<String> related;

    @SerializedName("results")
    public List<SubscriptionFeedly> subscriptions;

    @SerializedName("website")
    public String url;
}
