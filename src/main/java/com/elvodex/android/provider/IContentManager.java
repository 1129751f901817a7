/*
 * Declares what ContentManager offers callers: paging, reading, counting, adding, updating and
 * removing content items, and marking them read, seen or unlocked.
 */
package com.elvodex.android.provider;

import com.elvodex.android.models.IContent;

import java.util.List;

/**
 * This interface makes the main contents list stay consistent
 */
public interface IContentManager {
    void load();
    void loadOld();
    List<IContent> getContents(int page, int perPage);
    void markRead(List<IContent> items);
    void markSeen(IContent content);
    void markUnlocked(IContent content);
    /**
     * ContentManager releases its DAO here and drops its shared instance.
     */
    void destroy();

    IContent getContent(String feed_id);
    List<IContent> getReadContents();
    void clearOldContents();
    boolean addContent(IContent content);
    boolean hasContent(String feed_id);
    IContent getNewestContent();
    long getNotSeenCount();
    long getAllCount();
    long getFromLastLoaded();
    void updateContent(IContent content);
    void removeSourceFeeds(String sourceId);
    void updateLoadedTime( long loadedDate);
}
