/*
 * Serializable Gson model of one feed subscription, carrying the feed's title, website, icons,
 * cover, description, categories, topics and language. It also has three fields that the response
 * keys do not name: an Integer _id and two flags. Identity rests on getId, which falls back from
 * id to feedId, and equals compares those ids.
 */
package com.elvodex.android.api.feedly.models;

import com.google.gson.annotations.SerializedName;
import com.elvodex.android.api.feedly.FeedlyClient;

import java.io.Serializable;
import java.util.List;

public class SubscriptionFeedly implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("feedId")
    private String feedId;
    @SerializedName("title")
    public String title;
    @SerializedName("website")
    public String url;
    @SerializedName("iconUrl")
    public String iconUrl;
    @SerializedName("contentType")
    public String contentType;
    @SerializedName("coverUrl")
    public String coverUrl;
    @SerializedName("coverColor")
    public String coverColor;
    @SerializedName("description")
    public String description;
    @SerializedName("categories")
    public List<FeedlyClient.CategoryFeedly> categories;
    @SerializedName("topics")
    public List<String> topics;
    @SerializedName("visualUrl")
    public String visualUrl;
    @SerializedName("language")
    public String language;
    @SerializedName("partial")
    public Boolean partial;

    public Integer _id;
    public boolean isSubsribed = false;
    /**
     * Defaults to true for every new instance, while isSubsribed defaults to false.
     */
    public boolean isShowOnTheLock = true;

    /**
     * Responses that carry only feedId still get an id: with id null and feedId set, feedId is
     * returned.
     */
    public String getId() {
        return id == null ? feedId : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Equality needs a non-null getId on both sides; if either is null the result is false, even
     * when an object is compared with itself.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && ((SubscriptionFeedly) o).getId() != null && getId() != null){
            return ((SubscriptionFeedly) o).getId().equals(getId());
        }else {
            return false;
        }
    }



}
