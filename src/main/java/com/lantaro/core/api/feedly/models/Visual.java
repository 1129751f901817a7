/*
 * Adds processor and content type to the inherited image url and size; toString() prints height
 * before width, so "300x200" means height 300.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * visual
 */

public class Visual extends Image {

  @SerializedName("processor")
  public String processor;

  @SerializedName("contentType")
  public String contentType;

  @Override
  public String toString() {
    return String.format("Visual[%s,%dx%d,%s,%s]",url,height,width,processor,contentType);
  }
}
