package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the code-for-token exchange; grant_type is final and set in the constructor, so it is
 * always "authorization_code". Fields left null are not sent, because Gson skips nulls.
 */
public class AuthTokenBody {

  @SerializedName("code")
  public String code;

  @SerializedName("client_id")
  public String client_id;

  @SerializedName("client_secret")
  public String client_secret;

  @SerializedName("redirect_uri")
  public String redirect_uri;

  /**
   * Filled by FeedlyClient.getToken from the stored refresh token, though the code exchange does
   * not need it.
   */
  @SerializedName("refresh_token")
  public String refresh_token;

  @SerializedName("grant_type")
  public final String grant_type;

  public AuthTokenBody() {
    grant_type = "authorization_code";
  }

}
