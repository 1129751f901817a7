/*
 * Defines the feed storage operations that ContentManager forwards to, implemented by FeedsCP and
 * FeedsDAO as chosen in FeedsDAOBuilder.
 */
package com.elvodex.android.provider;

import com.elvodex.android.models.IContent;

import java.util.List;

/**
 * Interface to get/set feeds
 */
public interface IFeedsDAO {


    /**
     * page and perPage select a slice; ContentManager asks for page 0 with size 1 to get its
     * newest item.
     */
    List<IContent> getFeeds(int page, int perPage);
    IContent getFeed(String feedId);
    List<IContent> getReadContents();
    void markRead(List<IContent> feeds);
    long clearOldContents();
    boolean addFeed(IContent dbFeed);
    long removeFeed(IContent feed);
    void destroy();
    boolean hasFeed(String feed_id);
    long getNotSeenCount();
    long getAllCount();
    long getFromLastLoaded();
    void updateContent(IContent content);
    void removeSourceFeeds(String sourceId);
    void updateLoadedTime( long loadedDate);
}
