/*
 * Holds a block of text content and its direction from JSON; toString() prints direction first.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

public class ContentResponce {
  @SerializedName("content")
  public String content;

  @SerializedName("direction")
  public String direction;

  @Override
  public String toString() {
    return String.format("ContentResponce[%s,%s]",direction,content);
  }
}
