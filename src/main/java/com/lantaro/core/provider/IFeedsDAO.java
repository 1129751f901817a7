/*
 * Storage contract for feed items of a given ContentType. It covers paged reads sortable by a
 * SORT_ constant in synchronous and rx Observable forms, read and seen tracking, counts, and
 * removal by item, source or age.
 */
package com.lantaro.core.provider;

import com.lantaro.core.models.IContent;

import java.util.List;

import rx.Observable;

public interface IFeedsDAO<ContentType> {
    /**
     * Codes for the sort parameter of getFeeds and getFeedsObs.
     */
    int SORT_LATEST = 0;
    int SORT_POPULAR = 1;
    int SORT_MIX = 2;

    void destroy();

    List<ContentType> getFeeds(int position, int count);

    List<ContentType> getFeeds(int position, int count, int sort);

    /**
     * Unlike the other getFeeds overloads, this one returns IContent whatever ContentType is, and
     * it also takes a loaded time and a flag for seen items.
     */
    List<IContent> getFeeds(int position, int count, int sort, long loadedTime, boolean inludeSeen);

    Observable<List<ContentType>> getFeedsObs(int position, int count);

    Observable<List<ContentType>> getFeedsObs(int position, int count, int sort);

    IContent getHot();

    List<ContentType> getReadContents();

    void markRead(List<ContentType> list);

    ContentType get(String feedId);

    boolean has(String feedId);

    boolean add(ContentType content);

    void update(ContentType content);

    long remove(ContentType content);

    void removeSource(String sourceId);

    void clearAll();

    long clearOld();

    long getNotSeenCount();

    long getAllCount();

    long getNewFeedsCount();

    void updateLoadedTime(long loadedTime);

    long getFromLastLoaded();
}
