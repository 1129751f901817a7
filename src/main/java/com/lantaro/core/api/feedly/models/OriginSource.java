/*
 * Holds the stream id, title and page url of an entry's origin, which FeedFeedly uses as fallbacks
 * for source id, name and icon.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * OriginSource - Origin section of FeedFeedly
 */
public class OriginSource {
  @SerializedName("streamId")
  public String streamId;

  @SerializedName("title")
  public String title;

  @SerializedName("htmlUrl")
  public String htmlUrl;

  @Override
  public String toString() {
    return String.format("OriginSource[%s,%s,%s]",streamId,title,htmlUrl);
  }

}
