package com.lantaro.core.api.feedly;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of an id page, holding the ids and the cursor for the next page.
 */
public class IdsResponse {

    /**
     * Mapped from the JSON key "continuation".
     */
    @SerializedName("continuation")
    public String continuation;

    @SerializedName("ids")
    public List<String> ids;
}
