package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * alternate link of an entry
 */

public class AlternateHref  {
  /**
   * Link to the entry on its source site.
   */
  @SerializedName("href")
  public String href;

  @SerializedName("type")
  public String type;

}
