/*
 * Describes a media attachment whose JSON "href" fills url; FeedFeedly checks the type prefix to
 * pick images.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * media
 */

public class Enclosure {
  @SerializedName("length")
  public int length;

  @SerializedName("type")
  public String type;

  @SerializedName("href")
  public String url;

  @Override
  public String toString() {
    return String.format("Enclosure[%s,%s,%d]",url,type,length);
  }

}
