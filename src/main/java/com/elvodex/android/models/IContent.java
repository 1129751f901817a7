/*
 * Common contract for a content item: paired getters and setters cover source and source id, local
 * and server ids, title, text, URL, image URL, seen and read states, loaded and item dates, color
 * and type. Two further methods derive the item's color from a bitmap with the support Palette
 * library. populateMDColor works synchronously and returns a boolean. populateMDColorAsync reports
 * to a Palette.PaletteAsyncListener.
 */
package com.elvodex.android.models;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

public interface IContent {
    String getSource();

    void setSource(String source);

    String getSourceId();

    void setSourceId(String sourceId);

    long getLoadedDate();

    void setLoadedDate(long loadedDate);

    long getId();

    void setId(long id);

    String getServerId();

    void setServerId(String id);

    String getTitle();

    void setTitle(String title);

    String getText();

    void setText(String text);

    String getUrl();

    void setUrl(String url);

    String getImage();

    void setImage(String imageUrl);

    int getSeen();

    void setSeen(int seen);

    int getRead();

    void setRead(int read);

    long getDate();

    void setDate(long date);

    int getColor();

    void setColor(int color);

    void setType(int type);

    int getType();

    void populateMDColorAsync(final Bitmap bitmap, final Palette.PaletteAsyncListener asyncListener);

    boolean populateMDColor(Bitmap bitmap);

}
