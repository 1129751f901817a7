/*
 * Contract for one feed item across sources: identity, author, text, links, media, location,
 * timestamps, and per-item state such as seen, read, open, engagement and like. It extends
 * Serializable, so implementations and the values they hold must also serialize. The media and
 * location types it returns extend Serializable too.
 */
package com.lantaro.core.models;

import java.io.Serializable;

public interface IContent extends Serializable {

    /**
     * Local numeric id, kept apart from the server's string id below.
     */
    long getId();

    void setId(long id);

    String getServerId();

    void setServerId(String id);

    String getSource(); // Source User
    void setSource(String source); // Source User

    String getSourceId(); // Source User
    void setSourceId(String sourceId); // Source User

    String getSourceIcon(); // Source User
    void setSourceIcon(String sourceIcon); // Source User

    IContentMedia getSourceImage(); // Source User
    void setSourceImage(IContentMedia sourceImage); // Source User

    String getTitle();
    void setTitle(String title);

    String getText();
    void setText(String text);

    String getUrl();
    void setUrl(String url);

    String shareUrl();
    void setShareUrl(String shareUrl);

    boolean hasUrl();

    String getImage();
    void setImage(String image);

    boolean hasImage();

    IContentMedia getContentImage();
    void setContentImage(IContentMedia image);

    IContentMedia getContentVideo();
    void setContentVideo(IContentMedia video);

    IContentLocation getLocation();
    void setLocation(IContentLocation location);

    long getDate();
    void setDate(long date);

    long getLoadedDate();
    void setLoadedDate(long loadedDate);

    int getType();
    void setType(int type);

    /**
     * The content subclasses shown return a ContentStream ordinal here, for example 2 for
     * Instagram.
     */
    int getStream();
    void setStream(int stream);

    int getSeen();
    void setSeen(int seen);

    boolean isUnread();

    boolean isOpen();
    void setOpen(boolean open);

    int getRead();
    void setRead(int read);

    int getEngagement();
    void setEngagement(int engagement);

    boolean hasLiked();
    void setHasLiked(boolean hasLiked);

    int getColor();
    void setColor(int color);

    boolean isEmpty();

}
