/*
 * Contract for the content store. It gives accessors for the feed and user DAOs of each kind, plus
 * operations to page, count, mark, add, update and purge content items.
 */
package com.lantaro.core.provider;

import com.lantaro.core.models.IContent;

import java.util.List;

public interface IContentManager {
    IUserDAO instaUsers();

    IUserDAO feedlySources();

    IFeedsDAO instaFeed();

    IFeedsDAO feedlyFeed();

    IFeedsDAO mixFeedlyFeed();

    IFeedsDAO adsFeed();

    void load();

    void loadOld();

    void markRead(List<IContent> contents);

    void markSeen(IContent content);

    void markUnlocked(IContent content);

    void destroy();

    IContent getContent(String feed_id);

    List<IContent> getReadContents();



    /**
     * position is the start offset and count the page size; ContentManager passes them unchanged
     * to IFeedsDAO.getFeeds.
     */
    List<IContent> getContents(int position, int count);

    void clearOldContents();

    boolean addContent(IContent content);

    boolean hasContent(String feed_id);

    IContent getNewestContent();

    long getNotSeenCount();

    long getAllCount();

    long getFromLastLoaded();

    void updateContent(IContent content);

    void removeSourceFeeds(String id);

    void updateLoadedTime(long loadedDate);
}
