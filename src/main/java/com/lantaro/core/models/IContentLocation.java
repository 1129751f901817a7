/*
 * Serializable place attached to an item: a numeric server id, latitude and longitude as doubles,
 * and a name.
 */
package com.lantaro.core.models;

import java.io.Serializable;

public interface IContentLocation extends Serializable {

    long getServerId();
    void setServerId(long serverId);

    double getLatitude();
    void setLatitude(double latitude);

    double getLongitude();
    void setLongitude(double longitude);

    String getName();
    void setName(String Name);
}
