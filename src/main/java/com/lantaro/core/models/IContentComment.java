/*
 * Serializable comment on an item: a numeric server id, its author as an InstaUser, and its text.
 */
package com.lantaro.core.models;

import com.lantaro.core.api.insta.models.InstaUser;

import java.io.Serializable;

public interface IContentComment extends Serializable {

    long getServerId();
    void setServerId(long serverId);

    InstaUser getFrom();
    void setFrom(InstaUser from);

    String getText();
    void setText(String text);

}
