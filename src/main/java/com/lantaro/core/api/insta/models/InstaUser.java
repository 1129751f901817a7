/*
 * A user as read by Gson, and also a TableClass subclass. fullName and profilePicture carry
 * Cupboard's @Ignore, so they are left out of the stored table, while userId, userName and
 * showOnLock are kept.
 */
package com.lantaro.core.api.insta.models;

import com.lantaro.core.provider.cupboard.TableClass;
import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.annotation.Ignore;

@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal", "WeakerAccess"})
public class InstaUser extends TableClass {

    // Has no SerializedName alias. It starts as false and is the only field that toString adds
    // beyond the id and the name.
    public boolean showOnLock = false;

    @SerializedName(value = "id")
    public String userId;

    @SerializedName(value = "username")
    public String userName;

    @Ignore
    @SerializedName(value = "full_name")
    public String fullName;

    @Ignore
    @SerializedName(value = "profile_picture")
    public String profilePicture;

    @Override
    public String toString() {
        return String.format("[InstaUser:%s,%s,%b]", userId, userName, showOnLock);
    }
}
