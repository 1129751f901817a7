/*
 * Gson model of a search response: the website, query type, hint, related terms and the matching
 * feeds as SubscriptionFeedly results.
 */
package com.elvodex.android.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchFeedly {
    @SerializedName("website")
    public String url;
    @SerializedName("queryType")
    public String queryType;
    @SerializedName("hint")
    public String hint;
    @SerializedName("related")
    public List<String> related;
    @SerializedName("results")
    public List<SubscriptionFeedly> subscriptions;


}
