/*
 * Holds a token response: access and refresh tokens, the expires_in number, token type, and id,
 * plan and state strings mapped straight from JSON keys.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

public class TokenResponce {

  @SerializedName("access_token")
  public String access_token;

  @SerializedName("refresh_token")
  public String refresh_token;

  @SerializedName("expires_in")
  public long expires_in;

  @SerializedName("token_type")
  public String token_type;

  @SerializedName("id")
  public String id;

  @SerializedName("plan")
  public String plan;

  @SerializedName("state")
  public String state;

}
