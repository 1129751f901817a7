/*
 * Holds an id and label pair read from JSON for entry categories and tags.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

public class IdLable {
    @SerializedName("id")
    public String id;

    @SerializedName("label")
    public String label;

}
