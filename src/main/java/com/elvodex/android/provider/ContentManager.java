/*
 * Keeps one shared manager per process and forwards every content query and update to a feeds DAO
 * built by FeedsDAOBuilder with its default type. Callers get it through get, which creates it on
 * the first call. destroy releases the DAO and clears the instance, so the next get builds a new
 * one. markSeen and markUnlocked set the item's seen state and then save it through updateContent.
 */
package com.elvodex.android.provider;

import android.content.Context;

import com.elvodex.android.models.IContent;
import com.elvodex.android.models.SeenType;

import java.util.List;

import timber.log.Timber;

/**
 * This class makes the main contents list stay consistent
 */
public class ContentManager implements IContentManager {

    private static ContentManager sInstance = null;
    /**
     * The builder's default type is CONTENT_PROVIDER, so this is a FeedsCP on the application
     * context.
     */
    IFeedsDAO feedsDAO = new FeedsDAOBuilder().build();

    /**
     * Creates the instance only when none exists; the context goes to the constructor, which does
     * not keep it.
     */
    public static ContentManager get(Context context) {
        if (sInstance == null) {
            sInstance = new ContentManager(context);
        }
        return sInstance;

    }

    private ContentManager(Context context) {
    }

    @Override
    public List<IContent> getContents(int page, int perPage) {
        return feedsDAO.getFeeds(page, perPage);
    }

    @Override
    public  void  load(){
    }

    @Override
    public void loadOld() {

    }

    @Override
    public  void markRead(List<IContent> items){
        feedsDAO.markRead(items);
    }

    @Override
    public void markSeen(IContent content) {
        // Stores the enum ordinal, so the saved value is a position in SeenType and reordering
        // that enum changes what stored values mean.
        content.setSeen(SeenType.SEEN.ordinal());
        updateContent(content);
    }

    @Override
    public void markUnlocked(IContent content) {
        content.setSeen(SeenType.UNLOCKED.ordinal());
        updateContent(content);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run twice without failing; clearing sInstance makes the next
        // get build a fresh manager and DAO.
        if (feedsDAO != null) {
            feedsDAO.destroy();
            feedsDAO = null;
        }
        sInstance = null;
    }

    @Override
    public IContent getContent(String feedId) {
        return feedsDAO.getFeed(feedId);
    }

    @Override
    public List<IContent> getReadContents() {
        return feedsDAO.getReadContents();
    }

    @Override
    public void clearOldContents() {
        // The logged duration covers only the DAO's clearOldContents call.
        long start = System.currentTimeMillis();
        int removed_images = 0;
       long removed_count = feedsDAO.clearOldContents();
        Timber.d("removeOldFeedsAndCache: removed items =%d, removed images =%d in %d ms",
                removed_count, removed_images, (System.currentTimeMillis() - start));
    }

    @Override
    public boolean addContent(IContent content) {
        return feedsDAO.addFeed(content);
    }

    @Override
    public boolean hasContent(String feed_id){
        return feedsDAO.hasFeed(feed_id);
    }

    @Override
    public IContent getNewestContent() {
        // Reads page 0 with one item per page and returns its first element, or null when the DAO
        // returns null or an empty list.
        List<IContent> items = feedsDAO.getFeeds(0, 1);
        return (items != null && items.size() > 0) ? items.get(0) : null;
    }

    @Override
    public long getNotSeenCount() {
        return feedsDAO.getNotSeenCount();
    }

    @Override
    public long getAllCount() {
        return feedsDAO.getAllCount();
    }

    @Override
    public long getFromLastLoaded() {
        return feedsDAO.getFromLastLoaded();
    }

    @Override
    public void updateContent(IContent content) {
        feedsDAO.updateContent(content);
    }

    @Override
    public  void removeSourceFeeds(String sourceId){
        feedsDAO.removeSourceFeeds(sourceId);
    }

    @Override
    public void updateLoadedTime( long loadedDate){
       feedsDAO.updateLoadedTime(loadedDate);
    }
}
