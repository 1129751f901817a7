/*
 * Top-level Gson target for a user-list reply: users under data, cursor paging and the meta block.
 */
package com.lantaro.core.api.insta.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstaUsersResponce {

    @SerializedName(value = "data")
    public List<InstaUser> users;

    @SerializedName(value = "pagination")
    public InstaUsersPagination pagination;

    @SerializedName(value = "meta")
    public InstaMeta meta;
}
