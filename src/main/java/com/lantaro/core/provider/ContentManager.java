/*
 * Lazily created singleton that opens one writable database and builds a DAO over it for each feed
 * kind: mixed feeds, Feedly feeds and sources, Instagram users and feeds, and ads. Accessor
 * methods hand out these DAOs. The reading, counting, marking, adding and updating methods
 * delegate only to the Feedly feeds DAO. clearOldContents also touches the Instagram feeds, and
 * clearTable touches every DAO. destroy releases the Feedly feeds DAO and drops the singleton, so
 * the next getInstance builds a fresh one.
 */
package com.lantaro.core.provider;

import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.cupboard.AdsDAO;
import com.lantaro.core.provider.cupboard.DBOpenHelper;
import com.lantaro.core.provider.cupboard.FeedlySourceDAO;
import com.lantaro.core.provider.cupboard.InstaFeedsDAO;
import com.lantaro.core.provider.cupboard.InstaUserDAO;
import com.lantaro.core.provider.cupboard.MixFeedsDAO;
import com.lantaro.core.utils.perf.PerfMeasure;

import java.util.List;

import timber.log.Timber;

public class ContentManager implements IContentManager {
    /**
     * Package-private DAO fields, one per content kind, all built over the single database opened
     * in the constructor.
     */
    IFeedsDAO mFeedlyFeedsDAO;
    IUserDAO mFeedlySourcesDAO;
    IUserDAO mInstaUsersDAO;
    IFeedsDAO mInstaFeedsDAO;
    IFeedsDAO mAdsDao;
    IFeedsDAO mMixFeedsDAO;
    private static ContentManager sInstance = null;

    /**
     * Creates the instance on first call without locking. That first call opens the database on
     * the calling thread.
     */
    public static ContentManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContentManager();
        }
        return sInstance;
    }

    private ContentManager() {
        // Timing covers the database open and all DAO construction.
        PerfMeasure create = new PerfMeasure("ContentManager: Create DAOs").start();

        SQLiteDatabase db = new DBOpenHelper(Appz.getAppContext()).getWritableDatabase();

        mMixFeedsDAO = new MixFeedsDAO(db);
        // The builder's default type yields a FeedlyFeedsDAO over this same db.
        mFeedlyFeedsDAO = new FeedsDAOBuilder().build(db);
        mFeedlySourcesDAO = new FeedlySourceDAO(db);
        mInstaUsersDAO = new InstaUserDAO(db);
        mInstaFeedsDAO = new InstaFeedsDAO(db);
        mAdsDao = new AdsDAO(db);


        create.stop();
    }

    @Override
    public IUserDAO instaUsers() {
        return mInstaUsersDAO;
    }

    @Override
    public IUserDAO feedlySources() {
        return mFeedlySourcesDAO;
    }

    @Override
    public IFeedsDAO instaFeed() {
        return mInstaFeedsDAO;
    }

    @Override
    public IFeedsDAO feedlyFeed() {
        return mFeedlyFeedsDAO;
    }

    @Override
    public IFeedsDAO mixFeedlyFeed() {
        return mMixFeedsDAO;
    }

    @Override
    public IFeedsDAO adsFeed() {
        return mAdsDao;
    }


    @Override
    public List<IContent> getContents(int position, int count) {
        Timber.d("getContents: %d-%d", position, count);
        return mFeedlyFeedsDAO.getFeeds(position, count);
    }

    @Override
    public void load()
    {

    }

    @Override
    public void loadOld() {

    }

    @Override
    public void markRead(List<IContent> contents) {
        mFeedlyFeedsDAO.markRead(contents);
    }

    @Override
    public void markSeen(IContent content) {
        // markSeen and markUnlocked store the SeenType ordinal and then persist through
        // updateContent. Either way the write goes to the Feedly feeds DAO, whatever stream the
        // content came from.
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
        // Only the Feedly feeds DAO is destroyed. Later calls on this object that use it throw
        // NullPointerException, so get a new instance from getInstance.
        if (mFeedlyFeedsDAO != null) {
            mFeedlyFeedsDAO.destroy();
            mFeedlyFeedsDAO = null;
        }
        sInstance = null;
    }

    @Override
    public IContent getContent(String contentId) {
        // The DAO field has a raw type, so the result is cast to IContent.
        return (IContent) mFeedlyFeedsDAO.get(contentId);
    }

    @Override
    public List<IContent> getReadContents() {
        return mFeedlyFeedsDAO.getReadContents();
    }

    @Override
    public void clearOldContents() {
        // The elapsed time covers both clears and is only logged.
        long startTime = System.currentTimeMillis();
        long removed_count = mFeedlyFeedsDAO.clearOld();
        long removed_countInsta = mInstaFeedsDAO.clearOld();
        Timber.d("removeOldFeedsAndCache: removed feedly items =%d, insta items =%d in %d ms", removed_count
                , removed_countInsta, System.currentTimeMillis() - startTime);
    }

    @Override
    public boolean addContent(IContent content) {
        Timber.d("addContent %s", content);
        return mFeedlyFeedsDAO.add(content);
    }

    @Override
    public boolean hasContent(String feed_id) {
        return mFeedlyFeedsDAO.has(feed_id);
    }

    @Override
    public IContent getNewestContent() {
        // Takes the first item of the first page, or null when the DAO returns null or an empty
        // list.
        List<IContent> list = mFeedlyFeedsDAO.getFeeds(0, 1);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    @Override
    public long getNotSeenCount() {
        return mFeedlyFeedsDAO.getNotSeenCount();
    }

    @Override
    public long getAllCount() {
        return mFeedlyFeedsDAO.getAllCount();
    }

    @Override
    public long getFromLastLoaded() {
        return mFeedlyFeedsDAO.getFromLastLoaded();
    }


    @Override
    public void updateContent(IContent content) {
        mFeedlyFeedsDAO.update(content);
    }

    @Override
    public void removeSourceFeeds(String id) {
        mFeedlyFeedsDAO.removeSource(id);
    }

    @Override
    public void updateLoadedTime(long loadedDate) {
        mFeedlyFeedsDAO.updateLoadedTime(loadedDate);
    }

    public void clearTable() {
        // Empties the tables behind all six DAOs, unlike clearOldContents, which calls clearOld on
        // two of them.
        mMixFeedsDAO.clearAll();
        mFeedlyFeedsDAO.clearAll();
        mInstaFeedsDAO.clearAll();
        mFeedlySourcesDAO.clear();
        mInstaUsersDAO.clear();
        mAdsDao.clearAll();
    }
}
