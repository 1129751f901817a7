/*
 * Top-level Gson target for a feed reply: the posts under data, the paging info and the meta
 * status block.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstaFeedResponce {

    @SerializedName(value = "data")
    public List<InstaPost> contents;

    @SerializedName(value = "pagination")
    public InstaFeedPagination pagination;

    @SerializedName(value = "meta")
    public InstaMeta meta;
}
