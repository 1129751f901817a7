/*
 * Serializable media contract covering URL, pixel size, color and thumbnail status; as
 * ContentMedia shows, isThumbnail may return true even when the flag set is false.
 */
package com.lantaro.core.models;

import java.io.Serializable;

public interface IContentMedia extends Serializable {

    String getUrl();
    void setUrl(String url);

    int getHeight();
    void setHeight(int height);

    int getWidth();
    void setWidth(int width);

    int getColor();
    void setColor(int color);

    void setThumbnail(boolean thumbnail);
    boolean hasUrl();
    boolean isThumbnail();

}
