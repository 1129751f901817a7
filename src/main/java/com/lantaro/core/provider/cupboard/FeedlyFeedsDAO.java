/*
 * Stores and queries feed items in the Content table through a Cupboard DatabaseCompartment bound
 * once, at construction, to the given SQLiteDatabase. Items are keyed by serverId: add runs has,
 * which runs get, before put, so adding a serverId that is already stored writes nothing, while
 * update puts unconditionally. The list queries filter on the date, seen and read columns, which
 * hold enum ordinals, and sort by date or by engagement. The Observable methods wrap the same list
 * queries and run them only when subscribed. Every method that touches the compartment must be
 * called before destroy, which nulls it.
 */
package com.lantaro.core.provider.cupboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.IFeedsDAO;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class FeedlyFeedsDAO implements IFeedsDAO<IContent>  {

    /**
     * Static, so one lock is shared by every instance of this class, and compartment creation is
     * serialized across all of them.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Package-private and set by initDB. It is nulled by destroy, after which any query here
     * throws NullPointerException.
     */
    DatabaseCompartment dataCompartment;


    /**
     * Protected, so a subclass can call it again to rebind the DAO to another database.
     */
    protected void initDB(SQLiteDatabase database ) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

    public FeedlyFeedsDAO(SQLiteDatabase database) {
        initDB(database);
    }


    @Override
    public IContent get(String feedlyId) {
        // Takes at most one row matching the bound serverId. The result is null when none matches,
        // and has relies on that to mean the item is absent.
        return (IContent) dataCompartment.query(getTableClass()).withSelection(
                "serverId = ?", feedlyId).limit(1).get();
    }

    @Override
    public boolean add(IContent feed) {
        boolean res = false;
        // Checking has first makes add idempotent per serverId: a duplicate returns false and
        // leaves the stored row untouched.
        boolean has = has(feed.getServerId());
        Timber.d("addFeed %s, has=%b", feed, has);
        if (has) {
            Timber.w("addFeed has don't add");
        } else {
            // A negative row id from put is treated as a failed insert, so add returns false.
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
        // Returns the number of rows deleted, 0 when no row has that serverId.
        return dataCompartment.delete(getTableClass(), "serverId = ?", feed.getServerId());
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize) {
        // Sort 0 means newest first, with engagement breaking ties between equal dates.
        return  getFeeds( fromPosition, maxSize, 0);
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int pos, final int maxSize) {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override
            public void call(Subscriber<? super List<IContent>> subscriber)
            {
                // The query runs on the subscribing thread at subscription time, not when the
                // Observable is created. It emits one list, then completes.
                subscriber.onNext( getFeeds(0, maxSize ));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize, int sort, long olderThan, boolean onlyNotSeen) {
        Timber.d("getFeeds from=%d, max=%d, notOlderThan=%d, notSeen=%b", fromPosition, maxSize, olderThan, onlyNotSeen);

        // The bound is inclusive. With olderThan=1000 and onlyNotSeen true, the selection is "seen
        // <> <SEEN ordinal> and date >= 1000", so an item dated exactly 1000 is returned.
        return dataCompartment.query(getTableClass())
                .withSelection((onlyNotSeen ?
                        String.format("seen <> %d and date >= %d" , SeenType.SEEN.ordinal(), olderThan) :
                        String.format("date >= %d", olderThan)))
                .orderBy( sort == 0 ?
                        "date DESC, engagement DESC;" :
                        "engagement DESC, date DESC;" )
                .limit( maxSize)
                .list();
    }

    @Override
    public List<IContent> getFeeds(int fromPosition, int maxSize, int sort) {
        Timber.d("getFeeds from=%d, max=%d", fromPosition, maxSize);

        // Rows without a serverId are excluded. Any other non-zero sort ranks by engagement first.
        return dataCompartment.query(getTableClass())
                .withSelection("serverId IS NOT NULL")
                .orderBy( sort == 0 ?
                        "date DESC, engagement DESC;" :
                        "engagement DESC, date DESC;" )
                .limit( maxSize )
                .list();
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(final int pos, final int maxSize, final int sort) {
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
    public boolean has(String serverId) {
        return get(serverId) != null ;
    }


    @Override
    public void markRead(List<IContent> contents) {
        // Rows are set to READ_MARKED, a different enum constant from the READ value that
        // getReadContents selects.
        ContentValues values = new ContentValues(1);
        values.put("read", ReadType.READ_MARKED.ordinal() );

        List<String> ids = getIds(contents);
        // The early return also prevents an "in ()" clause. getIds drops items whose serverId is
        // null, so a list of only such items updates nothing.
        if (ids.isEmpty()) {
            return;
        }
        // One bound placeholder per id
        StringBuilder placeholders = new StringBuilder("?");
        // Builds one placeholder per id. For 3 ids this gives "?,?,?", and the ids are bound as
        // arguments rather than spliced into the SQL.
        for (int i = 1; i < ids.size(); i++) {
            placeholders.append(",?");
        }
        dataCompartment.update(getTableClass(), values, "serverId in (" + placeholders + ")",
                ids.toArray(new String[ids.size()]));
    }

    @Override
    public void removeSource(String sourceId) {
        // Deletes every stored item whose sourceId equals the argument and logs the count.
        int deleted = dataCompartment.delete(
                getTableClass(), "sourceId = ?", sourceId);
        Timber.d("removeSource = %s, removed=%d", sourceId, deleted);
    }

    @Override
    public void updateLoadedTime(long loadTime) {
        ContentValues values = new ContentValues(1);
        values.put("loadedTime", loadTime );

        // Raises loadedTime up to loadTime on rows below it. For rows at 5, 10 and 20 with
        // loadTime 10, they become 10, 10 and 20, and 1 row is updated.
        final int res = dataCompartment.update(getTableClass(), values,
                String.format("loadedTime < %d", loadTime));
        Timber.d("updateLoadedTime = %d, updated=%d", loadTime, res);
    }

    @Override
    public void clearAll() {
        // "date >= 0" matches every row with a non-negative date. The stored last update time is
        // then reset to 0.
        dataCompartment.delete(getTableClass(), "date >= 0");
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
    }

    @Override
    public IContent getHot() {


        // Returns the newest NOT_SEEN item, or null when there is none.
        IContent hot = (IContent) dataCompartment.query(getTableClass()).
                withSelection( String.format("seen = %d" ,
                        SeenType.NOT_SEEN.ordinal()) ).
                orderBy( "date DESC;").// by date
                limit(1).get();

        return hot;
    }

    @Override
    public List<IContent> getReadContents() {
        // Caps the result at the 100 newest rows whose read column equals READ's ordinal.
        List<IContent> contents = dataCompartment.query(getTableClass()).
                withSelection(String.format("read = %d",
                        ReadType.READ.ordinal())).
                orderBy( "date DESC;").limit(100).list();
        return contents;
    }

    @Override
    public void destroy() {
        dataCompartment = null;
    }

    /**
     * Returns a raw Class, which is why results of get are cast to IContent.
     */
    private Class getTableClass() {
        return Content.class;
    }

    @Override
    public long clearOld() {
        // Age pass first: every row dated before the point DateUtils gives for seven days ago is
        // deleted.
        long minDate = DateUtils.getDateAgo(7);
        long deleted = dataCompartment.delete(getTableClass(), String.format("date < %d", minDate));
        Timber.d("clearOld() older then %s = %d", minDate, deleted);

        long excessDeleted = 0;
        // Count pass: the remaining rows are loaded into memory newest first, and when more than
        // 350 remain, the older tail is deleted one entity at a time.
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

        // Returns the sum of both passes.
        return deleted + excessDeleted;
    }

    /**
     * Loads every NOT_SEEN row. getNotSeenCount counts them by list size.
     */
    public List<IContent> notSeenFeeds() {
        return dataCompartment.query(getTableClass()).
                withSelection(String.format( "seen = %d", SeenType.NOT_SEEN.ordinal())).
                list();
    }

    @Override
    public long getNotSeenCount() {
        return notSeenFeeds().size();
    }

    @Override
    public long getNewFeedsCount() {
        Timber.d("Feedly getNewFeedsCount");

        // Finds the date of the newest SEEN row, then counts non-SEEN rows on or after it, capped
        // at 100 by the limit. If that date is 500, unseen rows dated 500 or later are counted.
        // With no SEEN row, the date stays 0 and every unseen row with a non-negative date counts.
        long date = 0;
        List<IContent> contents = dataCompartment.query(getTableClass())
                .withSelection(String.format("seen = %d",
                        SeenType.SEEN.ordinal()))
                .orderBy("date DESC;" )// by date
                .limit(1).list();

        Timber.d("Feedly getNewFeedsCount not Seen contents[%s]", contents);

        if(contents.size()>0) {
            date = contents.get(0).getDate();
        }

        long newCount = getCount( dataCompartment.query(getTableClass())
                .withSelection(String.format("seen <> %d and date >= %d",
                        SeenType.SEEN.ordinal(), date)).limit(100).
                        getCursor());

        Timber.d("Feedly getNewFeedsCount notSeen > date[%d] = res[%d]", date, newCount);

        return newCount;
    }

    @Override
    public long getAllCount() {
        return getCount(dataCompartment.query(getTableClass()).getCursor());
    }

    /**
     * Reads the row count and closes the cursor, so callers must not reuse it. The int count is
     * widened to long.
     */
    private long getCount(Cursor c) {
        int res = c.getCount();
        c.close();
        return res;
    }

    @Override
    public long getFromLastLoaded() {
        // Takes the newest item (sort 0) and counts every row sharing its loadedTime. Returns 0
        // when the table is empty.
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
        // Unlike add, update does not check serverId. Cupboard's put inserts, or replaces by the
        // entity's _id.
        dataCompartment.put(content);
    }

    /**
     * Skips null serverIds, so the result can be shorter than the input, or empty.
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
