/*
 * Stores and reads ad items through Cupboard, mapping IContent objects onto the AdContent table.
 * The constructor wraps the given database in a DatabaseCompartment that every method then uses;
 * destroy clears it, after which no query can run. Single-item lookups and duplicate checks key on
 * serverId, and add refuses an item whose serverId is already stored. List queries filter and sort
 * by date and engagement. The count helpers run a query and close its cursor, and clearOld trims
 * rows by age and by total count.
 */
package com.lantaro.core.provider.cupboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.IFeedsDAO;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class AdsDAO implements IFeedsDAO<IContent> {
    /**
     * Static, so creating the compartment is serialized across every AdsDAO instance, not just
     * within one.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Package-private; null after destroy.
     */
    DatabaseCompartment dataCompartment;

    protected void initDB(SQLiteDatabase database) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

    public AdsDAO(SQLiteDatabase database) {
        initDB(database);
    }

    @Override
    public IContent get(String id) {
        // Returns the first row with this serverId, or null, which is what has relies on.
        return (AdContent) dataCompartment.query(getTableClass()).withSelection("serverId = ?", id).limit(1).get();
    }

    @Override
    public boolean add(IContent feed) {
        // The duplicate check is a separate query before put; false is returned both for a
        // duplicate and for a failed insert.
        boolean has = has(feed.getServerId());
        Timber.d("addFeed %s, has=%b", feed, has);
        if (has) {
            Timber.w("addFeed has don't add");
            return false;
        }
        long res = dataCompartment.put(feed);
        if (res < 0) {
            Timber.w("addFeed failed");
            return false;
        }

        return true;
    }

    @Override
    public long remove(IContent feed) {
        // Deletes every row with the item's serverId and returns how many were removed.
        return dataCompartment.delete(getTableClass(), "serverId = ?", feed.getServerId());
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize) {
        return getFeeds(position, maxSize, 0);
    }

    private String getFeedsSelection() {
        // Rows whose date is 0 or negative are left out of the lists and counts that use this
        // selection.
        return "date > 0";
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int pos, final int maxSize) {
        return getFeedsObs(pos, maxSize, 0);
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize, int sortType, long notOlderThan, boolean notSeen) {
        if (notSeen) {
            // Values are formatted straight into the SQL text with %d; position appears only in
            // the log, so results start at the newest match. With sortType 0 and notOlderThan 1000
            // the query returns rows with date >= 1000 that are not SEEN, ordered by date DESC
            // then engagement DESC, up to maxSize.
            Timber.d("getFeeds from=%d, max=%d, notOlderThan=%d", position, maxSize, notOlderThan, notSeen);
            return dataCompartment.query(getTableClass())
                    .withSelection(String.format("seen <> %d and date >= %d", SeenType.SEEN.ordinal(), notOlderThan))
                    .orderBy(sortType == 0 ? "date DESC, engagement DESC;" : "engagement DESC, date DESC;")
                    .limit(maxSize).list();
        }

        Timber.d("getFeeds from=%d, max=%d, notOlderThan=%d", position, maxSize, notOlderThan);
        return dataCompartment.query(getTableClass())
                .withSelection(String.format("date >= %d", notOlderThan))
                .orderBy(sortType == 0 ? "date DESC, engagement DESC;" : "engagement DESC, date DESC;")
                .limit(maxSize).list();
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize, int sortType) {
        String selection = getFeedsSelection();
        Timber.d("getFeeds from=%d, max=%d, selection[%s]", position, maxSize, selection);
        // sortType 0 orders by date; any other value orders by id, newest first.
        DatabaseCompartment.QueryBuilder query = dataCompartment.query(getTableClass()).withSelection(selection)
                .orderBy(sortType == 0 ? "date DESC;" : "id DESC;").limit(maxSize);
        // cupboard's offset() refuses values below 1, so the first page is queried without it.
        if (position > 0) query.offset(position);
        return query.list();
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int pos, final int maxSize, final int sortType) {
        // The query runs once per subscriber, when it subscribes and on its thread; one list is
        // emitted and then completion.
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> sub) {
                sub.onNext(getFeeds(pos, maxSize, sortType));
                sub.onCompleted();
            }
        });
    }

    @Override
    public boolean has(String id) {
        return get(id) != null;
    }

    @Override
    public void markRead(List<IContent> items) {
        ContentValues values = new ContentValues(1);
        values.put("read", ReadType.READ_MARKED.ordinal());
        String[] ids = getIds(items);
        // one bound placeholder per id
        StringBuilder placeholders = new StringBuilder();
        // For three items this builds "?,?,?", so the clause reads serverId in (?,?,?) with the
        // ids bound as arguments.
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        // Ids that have no stored row are simply not matched.
        dataCompartment.update(getTableClass(), values, "serverId in (" + placeholders + ")", ids);
    }

    @Override
    public void removeSource(String sourceId) {
        int res = dataCompartment.delete(getTableClass(), "sourceId = ?", sourceId);
        Timber.d("removeSource = %s, removed=%d", sourceId, res);
    }

    @Override
    public void updateLoadedTime(long time) {
        ContentValues values = new ContentValues(1);
        values.put("loadedTime", time);
        // This only raises loadedTime: with rows at 5 and 9 and time 7, the row at 5 becomes 7 and
        // the row at 9 is left as it is.
        int res = dataCompartment.update(getTableClass(), values, String.format("loadedTime < %d", time));
        Timber.d("updateLoadedTime = %d, updated=%d", time, res);
    }

    @Override
    public void clearAll() {
        // The rows with date >= 0 are deleted, then the stored last update time is reset to 0, the
        // same reset DBOpenHelper.onUpgrade makes.
        dataCompartment.delete(getTableClass(), "date >= 0");
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
    }

    @Override
    public IContent getHot() {
        // Returns the newest NOT_SEEN item with a positive date, or null.
        return (IContent) dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d and (%s)", SeenType.NOT_SEEN.ordinal(), getFeedsSelection()))
                .orderBy("date DESC;")
                .limit(1).get();
    }

    @Override
    public List<IContent> getReadContents() {
        // Matches ReadType.READ only; rows set by markRead carry READ_MARKED and are not returned.
        return dataCompartment.query(getTableClass())
                .withSelection(String.format("read = %d and (%s)", ReadType.READ.ordinal(), getFeedsSelection()))
                .orderBy("date DESC;").list();
    }

    @Override
    public void destroy() {
        dataCompartment = null;
    }

    /**
     * clear items older then 1 week and more then 350 items
     */
    @Override
    public long clearOld() {
        // Two passes: first an age cutoff, then a cap that keeps the newest 350 rows.
        long date = DateUtils.getDateAgo(7);
        long res = dataCompartment.delete(getTableClass(), String.format("date < %d", date));
        Timber.d("clearOld() older then %s = %d", date, res);

        long res1 = 0;
        // Loads every row into memory to find the tail; with 420 rows left, indices 350 to 419 are
        // deleted one by one and res1 is 70.
        List<IContent> items = dataCompartment.query(getTableClass()).orderBy("date DESC;").list();
        if (items.size() > 350) {
            int index = 350;
            for (int i = index; i < items.size(); i++) {
                dataCompartment.delete(items.get(i));
            }
            res1 = items.size() - 350;
            Timber.d("clearOld() deleted = %d", res1);
        }

        return res + res1;
    }

    public List<IContent> notSeenFeeds() {
        // getNotSeenCount loads this whole list just to read its size.
        return dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d and (%s)", SeenType.NOT_SEEN.ordinal(), getFeedsSelection()))
                .list();
    }

    @Override
    public long getNotSeenCount() {
        return notSeenFeeds().size();
    }

    @Override
    public long getNewFeedsCount() {
        Timber.d("Insta getNewFeedsCount");
        long date = 0;

        // Finds the newest item already marked SEEN; its date becomes the cutoff, which stays 0 if
        // nothing has been seen.
        List<IContent> notSeenContents = dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d and (%s)", SeenType.SEEN.ordinal(), getFeedsSelection()))
                .orderBy("date DESC;")
                .limit(1).list();

        Timber.d("Insta getNewFeedsCount not Seen contents[%s]", notSeenContents);
        if (notSeenContents.size() > 0) {
            date = notSeenContents.get(0).getDate();
        }

        // Counts rows that are not SEEN, have a positive date and a date at or after the cutoff,
        // capped at 100 by the limit. With the newest seen item at 500 and unseen items at 400,
        // 500 and 600, the result is 2.
        long res = getCount(dataCompartment.query(getTableClass())
                .withSelection(String.format("seen <> %d and date >= %d and (%s)", SeenType.SEEN.ordinal(), date, getFeedsSelection()))
                .limit(100).getCursor());
        Timber.d("Insta getNewFeedsCount notSeen > date[%d] = res[%d]", date, res);
        return res;
    }

    @Override
    public long getAllCount() {
        // Counts every row, without the date > 0 filter.
        return getCount(dataCompartment.query(getTableClass()).getCursor());
    }

    @Override
    public long getFromLastLoaded() {
        // Takes the newest item by date and counts the rows whose loadedTime equals that item's
        // loaded date; returns 0 when there is no item.
        List<IContent> list = getFeeds(0, 1);
        if (list != null && list.size() > 0) {
            IContent instaContent = list.get(0);
            if (instaContent != null) {
                return getCount(dataCompartment.query(getTableClass())
                        .withSelection(String.format("loadedTime = %d", instaContent.getLoadedDate())).getCursor());
            }
        }
        return 0;
    }

    @Override
    public void update(IContent feed) {
        // Unlike add, put does no serverId duplicate check; it inserts the entity or replaces it
        // by its id.
        dataCompartment.put(feed);
    }

    private String[] getIds(List<IContent> items) {
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getServerId();
        }

        return ids;
    }

    private Class getTableClass() {
        // Every query in this class targets the AdContent table.
        return AdContent.class;
    }

    private long getCount(Cursor cursor) {
        // Takes ownership of the cursor and closes it after reading the count.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
