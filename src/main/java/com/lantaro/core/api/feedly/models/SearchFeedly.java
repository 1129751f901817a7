/*
 * Holds search results: the JSON key "results" fills subscriptions and "website" fills url,
 * alongside the query type, hint and related strings.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * search results given back from server
 */
public class SearchFeedly {

  @SerializedName("queryType")
  public String queryType;

  @SerializedName("hint")
  public String hint;

  @SerializedName("website")
  public String url;

  @SerializedName("results")
  public List<SubscriptionFeedly> subscriptions;

  @SerializedName("related")
  public List<String> related;

}
