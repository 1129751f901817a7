/*
 * Holds a reply's meta block, of which only the integer code is read.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

public class InstaMeta {

    @SerializedName(value = "code")
    public int code;
}
