/*
 * Request body for a token refresh: the constructor fixes grant_type to "refresh_token", and the
 * caller fills in the token and client credentials.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenBody {

  @SerializedName("refresh_token")
  public String refresh_token;

  @SerializedName("client_id")
  public String client_id;

  @SerializedName("client_secret")
  public String client_secret;

  @SerializedName("grant_type")
  public final String grant_type;

  public RefreshTokenBody() {
    grant_type = "refresh_token";
  }

}
