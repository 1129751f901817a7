/*
 * Holds a category id and label read from JSON. Equality compares only the id, the hash covers
 * both id and label, and toString() shows the label.
 */
package com.lantaro.core.api.feedly.models;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

  /**
   * category details
   */

  public class CategoryFeedly {
    @SerializedName("id")
    public String id;

    @SerializedName("label")
    public String label;

    @Override
    public int hashCode() {
      return new HashCodeBuilder( 1131, 249 )
          .append( id )
          .append( label )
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
      if (!(obj instanceof CategoryFeedly)) {
        return false;
      }

      CategoryFeedly rhs = (CategoryFeedly) obj;
      return new EqualsBuilder().
          append(this.id, rhs.id)
          .isEquals();
    }

    @Override
    public String toString() {
      // Returns null when no label was set.
      return label;
    }
  }
