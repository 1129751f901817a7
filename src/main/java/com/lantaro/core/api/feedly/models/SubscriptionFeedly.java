/*
 * Describes one subscription parsed from JSON and stored through the table base class, which
 * leaves @Ignore fields out of storage. The server id may arrive as either "id" or "feedId".
 * getServerId() resolves the two and drives equality, hashing and toString(). isSubsribed and
 * showOnLock have no JSON key annotation and default to false and true.
 */
package com.lantaro.core.api.feedly.models;

import android.text.TextUtils;

import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.provider.cupboard.TableClass;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * sub details
 */
public class SubscriptionFeedly extends TableClass implements Serializable {

  @SerializedName("id")
  private String serverId;

  // used in some feedly incoming data for same as server id
  @SerializedName("feedId")
  @Ignore
  private String feedId;

  public String getServerId() {
    // Falls back to feedId when id is null or empty, and then to "", storing the result so the
    // method never returns null. A result with only feedId set reports that value from then on.
    if (TextUtils.isEmpty(serverId)) {
      serverId = feedId;
    }
    if (serverId == null) {
      serverId = "";
    }
    return serverId;
  }

  public String getImage() {
      // Returns the first non-empty of visual url, icon url and a favicon derived from the
      // website, or null when all three are empty.
      return (ImageUtils.isNotEmpty(visualUrl)) ? visualUrl :
              (ImageUtils.isNotEmpty(iconUrl)) ? iconUrl :
                      ImageUtils.isNotEmpty(url) ? ImageUtils.getFavIcon(url) :
                              null;
  }

  public void setServerId(String id) {
    serverId = id;
  }

  @SerializedName("title")
  public String title;

  @SerializedName("contentType")
  @Ignore
  public String contentType;

  @SerializedName("language")
  public String language;

  @SerializedName("description")
  @Ignore
  public String description;

  @SerializedName("coverUrl")
  public String coverUrl;

  @SerializedName("coverColor")
  public String coverColor;

  @SerializedName("website")
  public String url;

  @SerializedName("iconUrl")
  public String iconUrl;

  @SerializedName("visualUrl")
  public String visualUrl;

  @SerializedName("categories")
  public List<CategoryFeedly> categories;

  @SerializedName("topics")
  public List<String> topics;


  @SerializedName("partial")
  @Ignore
  public Boolean partial;

  public boolean isSubsribed = false;

  public boolean showOnLock = true;

  @Override
  public int hashCode() {
    // Hashes getServerId() rather than the field, so an object built from "feedId" matches one
    // built from "id" with the same value.
    return new HashCodeBuilder( 247, 25 )
        .append( getServerId() )
        .toHashCode( );
  }


  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SubscriptionFeedly)) {
      return false;
    }

    SubscriptionFeedly rhs = (SubscriptionFeedly) obj;
    return new EqualsBuilder().
        append(this.getServerId(), rhs.getServerId())
        .isEquals();
  }

  @Override
  public String toString() {
    return String.format("FS[<%s>id:%s|show:%b|cat:%s]", title, getServerId(), showOnLock, categories);
  }

}
