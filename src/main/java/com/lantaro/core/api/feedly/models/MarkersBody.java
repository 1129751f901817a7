/*
 * Request body listing entry ids, with action and type defaulting to marking entries as read.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MarkersBody {

  @SerializedName("action")
  public String action = "markAsRead";

  @SerializedName("type")
  public String type = "entries";

  @SerializedName("entryIds")
  public List<String> entryIds;
}
