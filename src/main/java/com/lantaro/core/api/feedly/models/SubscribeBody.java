/*
 * Request body carrying a subscription id and the categories to file it under.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscribeBody {
    @SerializedName("id")
    public String id;
    @SerializedName("categories")
    public List<CategoryFeedly> categories;

}
