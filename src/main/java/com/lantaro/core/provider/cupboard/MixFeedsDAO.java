/*
 * Persists feed items as MixContent rows in SQLite through a Cupboard compartment, keyed by
 * serverId, and serves feed listings, read marking, counts and pruning. Read and seen states are
 * stored as ReadType and SeenType ordinals, so selections compare integers built with
 * String.format, and reordering those enums would change the meaning of stored rows. Listing goes
 * through getFeeds with a date-or-engagement ordering, either directly or wrapped in an Observable
 * that queries when subscribed. clearOld prunes by age and then by a 350-row cap. The compartment
 * is created in the constructor and cleared by destroy, after which calls throw.
 */
package com.lantaro.core.provider.cupboard;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.MixContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.IFeedsDAO;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class MixFeedsDAO implements IFeedsDAO<IContent> {
    /**
     * Static, so initDB calls from every instance of this class serialize on one lock.
     */
    private static final Object INIT_LOCK = new Object();
    DatabaseCompartment dataCompartment;

    protected void initDB(SQLiteDatabase database) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

    public MixFeedsDAO(SQLiteDatabase database) {
        initDB(database);
    }

    @Override
    public IContent get(String serverId) {
        // First row with that serverId, or null when none exists.
        return (IContent) dataCompartment.query(getTableClass()).withSelection("serverId = ?", serverId).limit(1).get();
    }

    @Override
    public boolean add(final IContent feed) {
        // Duplicate serverIds are refused before anything is written.
        boolean has = has(feed.getServerId());
        Timber.d("addFeed %s, has=%b", feed, has);
        if (has) {
            Timber.w("addFeed has don't add");
            return false;
        } else if (dataCompartment.put(feed) < 0) {
            Timber.w("addFeed failed");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public long remove(IContent feed) {
        return dataCompartment.delete(getTableClass(), "serverId = ?", feed.getServerId());
    }

    @Override
    public List<IContent> getFeeds(final int position, final int maxSize) {
        // Sort type 0 orders by date first.
        return getFeeds(position, maxSize, 0);
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int position, final int maxSize) {
        // The query runs on each subscription, on the subscribing thread unless a scheduler is
        // applied, and emits one list before completing.
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> subscriber) {
                subscriber.onNext(getFeeds(0, maxSize));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public List<IContent> getFeeds(final int position, final int maxSize, int sortType, long notOlderThan, boolean isNew) {
        Timber.d("getFeeds from=%d, max=%d, notOlderThan=%d", position, maxSize, notOlderThan, isNew);

        // Example: isNew with notOlderThan 1000 gives seen <> (SEEN ordinal) and date >= 1000;
        // without isNew only the date bound applies. Values are formatted with %d, so only numbers
        // reach the SQL.
        String selection = isNew ?
                String.format("seen <> %d and date >= %d", SeenType.SEEN.ordinal(), notOlderThan) :
                String.format("date >= %d", notOlderThan);

        // Sort type 0 gives newest first with engagement as tiebreak; any other value ranks by
        // engagement first.
        String orderBy = sortType == 0 ? "date DESC, engagement DESC;" : "engagement DESC, date DESC;";

        return dataCompartment.query(getTableClass())
                .withSelection(selection)
                .orderBy(orderBy)
                .limit(maxSize)
                .list();
    }

    @Override
    public List<IContent> getFeeds(final int position, final int maxSize, int sortType) {
        Timber.d("getFeeds from=%d, max=%d", position, maxSize);
        String orderBy = sortType == 0 ? "date DESC, engagement DESC;" : "engagement DESC, date DESC;";

        // serverId IS NOT NULL selects every row that has a server id.
        return dataCompartment.query(getTableClass())
                .withSelection("serverId IS NOT NULL")
                .orderBy(orderBy)
                .limit(maxSize)
                .list();
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int position, final int maxSize, final int sortType) {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> subscriber) {
                subscriber.onNext(getFeeds(0, maxSize, sortType));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public boolean has(String serverId) {
        return get(serverId) != null;
    }

    @Override
    public void markRead(List<IContent> contents) {
        ContentValues values = new ContentValues(1);
        values.put("read", ReadType.READ_MARKED.ordinal());
        // one bound placeholder per id
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < contents.size(); i++) {
            if (placeholders.length() != 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        // Example: three contents build serverId in (?,?,?), bound to getIds in list order; those
        // rows get read set to READ_MARKED, which getReadContents does not return because it
        // matches READ only.
        dataCompartment.update(getTableClass(), values, "serverId in (" + placeholders + ")", getIds(contents));
    }

    @Override
    public void removeSource(String sourceId) {
        // Deletes every item of that source, not a single row.
        final int res = dataCompartment.delete(getTableClass(), "sourceId = ?", sourceId);
        Timber.d("removeSource = %s, removed=%d", sourceId, res);
    }

    @Override
    public void updateLoadedTime(final long loadedTime) {
        final ContentValues values = new ContentValues(1);
        values.put("loadedTime", loadedTime);
        // Raises only rows older than loadedTime; example: rows at 5, 10 and 20 with loadedTime 15
        // end at 15, 15 and 20.
        final int res = dataCompartment.update(getTableClass(), values, String.format("loadedTime < %d", loadedTime));
        Timber.d("updateLoadedTime = %d, updated=%d", loadedTime, res);
    }

    @Override
    public void clearAll() {
        // date >= 0 matches every row with a non-negative date; the stored last-update time is
        // then reset to 0.
        dataCompartment.delete(getTableClass(), "date >= 0");
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
    }

    @Override
    public IContent getHot() {
        // Newest NOT_SEEN item, or null when there is none.
        return (IContent) dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d", SeenType.NOT_SEEN.ordinal()))
                .orderBy("date DESC;")
                .limit(1)
                .get();
    }

    @Override
    public List<IContent> getReadContents() {
        return dataCompartment.query(getTableClass())
                .withSelection(String.format("read = %d", ReadType.READ.ordinal()))
                .orderBy("date DESC;")
                .list();
    }

    @Override
    public void destroy() {
        dataCompartment = null;
    }

    @Override
    public long clearOld() {
        // Cutoff from DateUtils.getDateAgo(7); rows dated before it are deleted first.
        long old = DateUtils.getDateAgo(7);
        final int res = dataCompartment.delete(getTableClass(), String.format("date < %d", old));

        Timber.d("clearOld() older then %s = %d", old, res);

        List<IContent> all = dataCompartment.query(getTableClass()).orderBy("date DESC;").list();

        // keep only the newest 350 entries
        if (all.size() > 350) {
            // Deletes row by row past index 349 of the date-descending list; example: 400
            // remaining rows lose indices 350 to 399, which is 50 rows, and the return adds 50 to
            // the age-based count.
            for (int i = 350; i < all.size(); i++) {
                dataCompartment.delete(all.get(i));
            }
            Timber.d("clearOld() deleted = %d", (long) (all.size() - 350));

            return res + all.size() - 350;
        }

        return res;
    }

    @Override
    public long getNotSeenCount() {
        // Loads all NOT_SEEN rows through notSeenFeeds and counts them.
        return notSeenFeeds().size();
    }

    @Override
    public long getNewFeedsCount() {
        Timber.d("Feedly getNewFeedsCount");
        // Finds the newest SEEN item; its date becomes the lower bound, or 0 when nothing is seen.
        List<IContent> seen = dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d", SeenType.SEEN.ordinal()))
                .orderBy("date DESC;")
                .limit(1)
                .list();

        Timber.d("Feedly getNewFeedsCount not Seen contents[%s]", seen);
        long date = 0;
        if (seen.size() > 0) {
            date = seen.get(0).getDate();
        }

        // Example: newest seen date 500 and unseen items dated 400, 500 and 600 count 2, since the
        // bound is inclusive.
        List<IContent> notSeen = dataCompartment.query(getTableClass())
                .withSelection(String.format("seen <> %d and date >= %d", SeenType.SEEN.ordinal(), date))
                .list();

        Timber.d("Feedly getNewFeedsCount notSeen > date[%d] = res[%d]", date, notSeen.size());

        return notSeen.size();
    }

    @Override
    public long getAllCount() {
        // Loads every row to count it; the ordering does not affect the size.
        List<IContent> content = dataCompartment.query(getTableClass()).orderBy("date DESC;").list();
        return content.size();
    }

    @Override
    public long getFromLastLoaded() {
        // Newest item by date, then the count of rows sharing its loadedTime; an empty table gives
        // 0.
        List<IContent> content = getFeeds(0, 1);
        if (content == null || content.size() <= 0) {
            return 0;
        }

        IContent first = content.get(0);
        if (first == null) {
            return 0;
        }

        List<IContent> contentFirst = dataCompartment.query(getTableClass())
                .withSelection(String.format("loadedTime = %d", first.getLoadedDate()))
                .list();

        return contentFirst.size();
    }

    @Override
    public void update(IContent content) {
        // Unlike add, there is no serverId check: Cupboard's put inserts when _id is null and
        // otherwise replaces the row with that _id.
        dataCompartment.put(content);
    }

    private String[] getIds(List<IContent> list) {
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) {
            // Order matches the placeholders built in markRead.
            ids[i] = String.valueOf(list.get(i).getServerId());
        }

        return ids;
    }

    private Class getTableClass() {
        // Queries return MixContent rows, which callers see as IContent.
        return MixContent.class;
    }

    public List<IContent> notSeenFeeds() {
        // Matches NOT_SEEN exactly, unlike the seen <> SEEN filters in getFeeds and
        // getNewFeedsCount.
        String selection = String.format("seen = %d", SeenType.NOT_SEEN.ordinal());

        return dataCompartment.query(getTableClass())
                .withSelection(selection)
                .list();
    }
}
