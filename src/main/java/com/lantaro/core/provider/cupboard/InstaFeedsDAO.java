/*
 * Stores and queries InstaContent items through a Cupboard compartment, with the same add, get,
 * mark and trim logic as the other feed DAOs. Most reads are narrowed by a source filter from
 * getFeedsSelection. That filter is built from the InstaUser records of ContentManager's
 * instaUsers DAO, according to the Cfg unselect-all setting. Building it can also remove user
 * records, so those reads change stored users as a side effect. getAllCount, clearOld, markRead,
 * removeSource and updateLoadedTime act on the whole table regardless of the filter.
 */
package com.lantaro.core.provider.cupboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.api.insta.models.InstaUser;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.InstaContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IFeedsDAO;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class InstaFeedsDAO implements IFeedsDAO<IContent> {

    /**
     * Static, so all instances share it, and it serializes compartment creation across them.
     */
    private static final Object INIT_LOCK = new Object();
    DatabaseCompartment dataCompartment;


    protected void initDB(SQLiteDatabase database ) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

    public InstaFeedsDAO(SQLiteDatabase database) {
        initDB(database);
    }


    @Override
    public IContent get(String instaId) {
        // Returns the first row with this serverId, or null; has depends on the null.
        return (IContent ) dataCompartment.query(getTableClass()).withSelection(
                "serverId = ?", instaId).limit(1).get();
    }

    @Override
    public boolean add(IContent feed) {
        boolean res = false;
        // A serverId already stored makes add return false without writing.
        boolean has = has(feed.getServerId());
        Timber.d("addFeed %s, has=%b", feed, has);
        if (has) {
            Timber.w("addFeed has don't add");
        } else {
            final long rowId = dataCompartment.put(feed);
            if (rowId < 0) {
                Timber.w("addFeed failed");
            } else {
                res = true;

            }
        }
        return res;
    }

    @Override
    public long remove(IContent feed) {
        return dataCompartment.delete(getTableClass(), "serverId = ?", feed.getServerId());
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize) {
        // Sort 0 orders newest first, with engagement breaking ties.
        return  getFeeds( fromPosition, maxSize, 0);
    }

    /**
     * With unselect-all on, this is a whitelist: an OR of "sourceId = <userId>" for the users to
     * show, or "sourceId IS NULL" when none exist. With it off, it is a blacklist: an AND of
     * "sourceId <> <userId>", or "sourceId IS NOT NULL" when none exist. For example, show-on-lock
     * users 11 and 22 yield "sourceId = 11 OR sourceId = 22". userId is appended unquoted and
     * unbound.
     */
    private String getFeedsSelection() {
        final boolean insta_show_all = Cfg.getInstance().getInstaUnselectAll();
        Timber.v("getFeedsSelection unselectAll[%b]", insta_show_all);

        if(insta_show_all) {
            List<InstaUser> users = ContentManager.getInstance().instaUsers().
                    getShowOnLock();

            Timber.v("getFeedsSelection showUsers[%s]", users);

            if(users.size()==0) {
                return "sourceId IS NULL";
            }
            StringBuilder builder = new StringBuilder(users.size()*50);

            boolean first = true;

            for (InstaUser user : users) {
                if(!first) {
                    builder.append(" OR ");
                } else {
                    first = false;
                }
                // A user whose showOnLock flag disagrees with the list it came from is deleted
                // from the user store, so every call can remove records.
                if(user.showOnLock) {
                    builder.append("sourceId = "+user.userId);
                } else {
                    Timber.w("not showOnLock remove this user[%s]", user);
                    ContentManager.getInstance().instaUsers().remove(user);
                }
            }
            return builder.toString();

        } else {

            List<InstaUser> users = ContentManager.getInstance().instaUsers().
                    getNotShowOnLock();

            Timber.v("getFeedsSelection notShowUsers[%s]", users);

            if(users.size()==0) {
                return "sourceId IS NOT NULL";
            }
            StringBuilder builder = new StringBuilder(users.size()*50);

            boolean first = true;

            for (InstaUser user : users) {
                if(!first) {
                    builder.append(" AND ");
                } else {
                    first = false;
                }
                // Mirror of the whitelist branch: only users not shown add an exclusion, and any
                // other user is removed.
                if(!user.showOnLock) {
                    builder.append("sourceId <> "+user.userId);
                } else {
                    Timber.w("showOnLock remove this user[%s]", user);
                    ContentManager.getInstance().instaUsers().remove(user);
                }
            }
            return builder.toString();
        }
    }


    @Override
    public Observable<List<IContent>> getFeedsObs(final int pos, final int maxSize) {
        // Delegates with sort 0. The query runs at subscription time.
        return getFeedsObs(pos, maxSize, 0);
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize, int sort, long olderThan, boolean onlyNotSeen) {

        Timber.d("getFeeds from=%d, max=%d, notOlderThan=%d", fromPosition, maxSize, olderThan, onlyNotSeen);

        // Built once per call, so each call consults and may prune the user store.
        String selection = getFeedsSelection();

        // The selection is wrapped in parentheses here, as getHot and the other queries do, so an
        // OR list does not bind with the following "and".
        return dataCompartment.query(getTableClass())
            .withSelection(onlyNotSeen ?
                    String.format("(%s) and (seen <> %d and date >= %d)",
                            selection, SeenType.SEEN.ordinal(), olderThan) :
                    String.format("(%s) and (date >= %d)",
                            selection, olderThan) )
            .orderBy( sort == 0 ?
                    "date DESC, engagement DESC;" :
                    "engagement DESC, date DESC;" )
            .limit( maxSize)
            .list();
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize, int sort) {
        String selection = getFeedsSelection();

        Timber.d("getFeeds from=%d, max=%d, selection[%s]", fromPosition, maxSize, selection);

        // Uses the source filter alone, with no date or seen terms.
        return dataCompartment.query(getTableClass()).withSelection(selection)
                .orderBy( sort == 0 ?
                        "date DESC, engagement DESC;" :
                        "engagement DESC, date DESC;" )
                .limit( maxSize)
                .list();
    }

    @Override
    public Observable<List<IContent>> getFeedsObs( final int pos, final int maxSize, final int sort) {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> subscriber)
            {
                subscriber.onNext( getFeeds(0, maxSize, sort ));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public boolean has(String instaId) {
        return get(instaId) != null ;
    }


    @Override
    public void markRead(List<IContent> contents) {
        // Writes the READ_MARKED ordinal. getReadContents selects READ, a different constant.
        ContentValues values = new ContentValues(1);
        values.put("read", ReadType.READ_MARKED.ordinal() );

        List<String> ids = getIds(contents);
        // Returning early avoids an empty "in ()" when no item has a serverId.
        if (ids.isEmpty()) {
            return;
        }
        // One bound placeholder per id
        StringBuilder placeholders = new StringBuilder("?");
        // One "?" per id, for example "?,?" for 2 ids, with the ids bound as arguments.
        for (int i = 1; i < ids.size(); i++) {
            placeholders.append(",?");
        }
        dataCompartment.update(getTableClass(), values, "serverId in (" + placeholders + ")",
                ids.toArray(new String[ids.size()]));
    }

    @Override
    public void removeSource(String sourceId) {
        int deleted = dataCompartment.delete(
                getTableClass(), "sourceId = ?", sourceId);
        Timber.d("removeSource = %s, removed=%d", sourceId, deleted);
    }

    @Override
    public void updateLoadedTime(long loadTime) {
        ContentValues values = new ContentValues(1);
        values.put("loadedTime", loadTime );

        // Rows whose loadedTime is below loadTime are raised to it; later rows are unchanged.
        final int res = dataCompartment.update(getTableClass(), values,
                String.format("loadedTime < %d", loadTime));
        Timber.d("updateLoadedTime = %d, updated=%d", loadTime, res);
    }

    @Override
    public void clearAll() {
        // Deletes every row with a non-negative date and resets the stored last update time to 0.
        dataCompartment.delete(getTableClass(), "date >= 0");
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
    }

    @Override
    public IContent getHot() {
        // The filter is parenthesized so an OR list stays grouped under the "seen" condition. The
        // result is the newest unseen allowed item, or null.
        String selection = getFeedsSelection();

        IContent hot = (IContent) dataCompartment.query(getTableClass()).
                withSelection( String.format("seen = %d and (%s)" ,
                    SeenType.NOT_SEEN.ordinal(),selection) ).
                orderBy( "date DESC;").// by date
                limit(1).get();

        return hot;
    }

    @Override
    public List<IContent> getReadContents() {
        String selection = getFeedsSelection();

        // Unlike the Feedly DAO, no row cap is applied: every READ row from allowed sources is
        // returned.
        List<IContent> contents = dataCompartment.query(getTableClass()).
                withSelection(String.format("read = %d and (%s)",
                        ReadType.READ.ordinal(), selection)).
                orderBy( "date DESC;").list();
        return contents;
    }

    @Override
    public void destroy() {
        dataCompartment = null;
    }

    private Class getTableClass() {
        return InstaContent.class;
    }

    @Override
    public long clearOld() {
        // Trimming ignores the source filter. It first deletes rows older than seven days, then
        // the older tail past 350 rows.
        long minDate = DateUtils.getDateAgo(7);
        long deleted = dataCompartment.delete(getTableClass(), String.format("date < %d", minDate));
        Timber.d("clearOld() older then %s = %d", minDate, deleted);

        long excessDeleted = 0;
        final List<IContent> contents = dataCompartment.query(getTableClass()).
                orderBy( "date DESC;").list();
        if (contents.size() > 350) {
            // Delete excess contents
            for(int i=349; i<contents.size(); i++) {
                dataCompartment.delete( contents.get(i) );
            }
            excessDeleted = contents.size() - 350;
            Timber.d("clearOld() deleted = %d", excessDeleted);
        }

        return deleted + excessDeleted;
    }

    public List<IContent> notSeenFeeds() {
        String selection = getFeedsSelection();

        // Loads every unseen row from allowed sources; getNotSeenCount counts the list.
        return dataCompartment.query(getTableClass()).
                withSelection(String.format("seen = %d and (%s)", SeenType.NOT_SEEN.ordinal(), selection)).
                list();
    }

    @Override
    public long getNotSeenCount() {
        return notSeenFeeds().size();
    }

    @Override
    public long getNewFeedsCount() {
        Timber.d("Insta getNewFeedsCount");

        long date = 0;
        // getFeedsSelection is built twice in this method, and either build may prune users. The
        // first query finds the newest SEEN allowed row and uses its date as the threshold.
        List<IContent> contents = dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d and (%s)",
                        SeenType.SEEN.ordinal(), getFeedsSelection()))
                .orderBy("date DESC;" )// by date
                .limit(1).list();

        Timber.d("Insta getNewFeedsCount not Seen contents[%s]", contents);

        if(contents.size()>0) {
            date = contents.get(0).getDate();
        }

        // Counts unseen allowed rows dated at or after that threshold, capped at 100. The
        // threshold is 0 when no seen row exists.
        long newCount = getCount( dataCompartment.query(getTableClass())
                .withSelection(String.format("seen <> %d and date >= %d and (%s)",
                        SeenType.SEEN.ordinal(), date, getFeedsSelection())).limit(100).
                        getCursor());

        Timber.d("Insta getNewFeedsCount notSeen > date[%d] = res[%d]", date, newCount);

        return newCount;
    }

    @Override
    public long getAllCount() {
        // Counts every row in the table, with no source filter.
        return getCount(dataCompartment.query(getTableClass()).getCursor());
    }

    @Override
    public long getFromLastLoaded() {
        // The newest item is chosen through the source filter, but rows sharing its loadedTime are
        // counted across all sources.
        List<IContent> contents = getFeeds(0,1);
        if (contents!=null && contents.size() > 0) {
            IContent content = contents.get(0);
            if (content != null) {
                return getCount(dataCompartment.query(getTableClass())
                        .withSelection( String.format("loadedTime = %d",
                                content.getLoadedDate()) ).
                                getCursor());
            }
        }
        return 0;
    }

    @Override
    public void update(IContent content) {
        dataCompartment.put(content);
    }

    /**
     * Closes the cursor after reading its count, and widens the int count to long.
     */
    private long getCount(Cursor c) {
        int res = c.getCount();
        c.close();
        return res;
    }

    /**
     * Collects non-null serverIds for markRead's bound arguments.
     */
    private List<String> getIds(List<IContent> contents) {
        List<String> ids = new ArrayList<>(contents.size());
        for (IContent content : contents) {
            if (content.getServerId() != null) {
                ids.add(content.getServerId());
            }
        }
        return ids;
    }

}
