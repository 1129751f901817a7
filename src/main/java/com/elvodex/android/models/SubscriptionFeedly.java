/*
 * Gson model of one feed, used both in subscription lists and in search results. It adds two local
 * flags, for subscription state and lock-screen display, to the server fields, and its identity is
 * whatever getId resolves.
 */
package com.elvodex.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SubscriptionFeedly implements Serializable {

    public Integer _id;

    @SerializedName("id")
    private String id;

    @SerializedName("feedId")
    private String feedId;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("website")
    public String url;

    @SerializedName("iconUrl")
    public String iconUrl;

    @SerializedName("coverUrl")
    public String coverUrl;

    @SerializedName("coverColor")
    public String coverColor;

    @SerializedName("partial")
    public Boolean partial;

    @SerializedName("language")
    public String language;

    @SerializedName("visualUrl")
    public String visualUrl;

    @SerializedName("contentType")
    public String contentType;
    @SerializedName("topics")
    public List<String> topics;

    /**
     * These flags are not annotated, so Gson fills them only from keys of the same name. Since a
     * no-arg constructor exists, Gson runs it, and absent keys keep these initial values.
     */
    public boolean isSubsribed = false;

    public boolean isShowOnTheLock = true;

    public SubscriptionFeedly(){
        super();
    }

    // Search results carry feedId instead of id
    public String getId() {
        return id == null ? feedId : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Compares resolved ids only, so a search result with feedId X equals a subscription with
        // id X. An object with no id equals nothing, not even itself, and any argument of another
        // type throws ClassCastException at the cast.
        return o != null && ((SubscriptionFeedly) o).getId() != null && getId() != null && ((SubscriptionFeedly) o).getId().equals(getId());
    }
}
