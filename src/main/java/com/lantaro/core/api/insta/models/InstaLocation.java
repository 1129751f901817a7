package com.lantaro.core.api.insta.models;

import com.lantaro.core.models.IContentLocation;
import com.google.gson.annotations.SerializedName;

/**
 * Place attached to a post. Gson reads it from the API and Cupboard stores it as JSON through the
 * same annotations, so the keys must stay id, latitude, longitude and name. A missing id reads as
 * 0.
 */
public class InstaLocation implements IContentLocation {

    @SerializedName(value = "id")
    public long serverId;

    @SerializedName(value = "latitude")
    public double latitude;

    @SerializedName(value = "longitude")
    public double longitude;

    @SerializedName(value = "name")
    public String name;

    @Override
    public long getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("[InstaLocation:%d,%s,(%f,%f)]", serverId, name, latitude, longitude);
    }
}
