package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * Image reference of an entry (a thumbnail, and the base of Visual); width and height are 0 when
 * the keys are absent.
 */
public class Image {

  @SerializedName("url")
  public String url;

  @SerializedName("width")
  public int width;

  @SerializedName("height")
  public int height;

  @Override
  public String toString() {
    return String.format("Image[%s,%dx%d]", url, width, height);
  }
}
