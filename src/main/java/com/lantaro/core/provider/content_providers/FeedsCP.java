/*
 * Stores feed items in a local SQLite table and serves them through a content provider, while also
 * acting as the feed data-access object that reads and writes those same rows through a
 * ContentResolver. Rows are created by add, which filters by age or by the user list, rejects
 * duplicate server ids, then inserts through the resolver into insert. Reads go through query into
 * getContentListFromDb, which turns cursor rows into Content objects using column indexes cached
 * in static fields. The database handle is one static field shared by every instance, opened in
 * onCreate and closed in destroy. Seen and read states are stored as enum ordinals, and
 * getFeedsList reorders the unseen page and adds placeholder content when the table is empty or
 * all rows are seen.
 */
package com.lantaro.core.provider.content_providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lantaro.core.Appz;
import com.lantaro.core.Config;
import com.lantaro.core.base.utils.CommonUtils;
import com.lantaro.core.base.utils.DateUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.ReadType;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IFeedsDAO;
import com.lantaro.core.utils.colors.MaterialColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;

import timber.log.Timber;

/**
 * One class plays two roles: the provider instance the system creates, which owns the database,
 * and DAO instances built with FeedsCP(Context), which never touch the database directly and
 * instead go through the resolver.
 */
public class FeedsCP extends ContentProvider implements IFeedsDAO<com.lantaro.core.models.IContent> {

    /*
    * Column names for feeds
    * */
    public static final String KEY_ID = "_id";
    public static final String KEY_SERVER_ID = "serverId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DATE = "date";
    public static final String KEY_LOADED_DATE = "loaded_date";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_URL = "ad_url";
    public static final String KEY_SOURCE_NAME = "source_name";
    public static final String KEY_SOURCE_ID = "source_id";
    public static final String KEY_TEXTHTML = "textHtml";
    public static final String KEY_SEEN = "seen";
    public static final String KEY_READ_MARK = "read_mark";
    public static final String KEY_COLOR = "color";
    public static final String KEY_COLOR_BRIGHT = "color_bright";
    public static final String KEY_COLOR_DARK = "color_dark";

    /**
     * Base URI for the whole table; the matcher maps it to ADS, and appending a row id (for
     * example "/42") makes it an AD_ID URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.elvodex.provider.ads/ads");

    /**
     * Matches LAST_AD, which query answers with getLastAd's raw aggregate query instead of the
     * query builder.
     */
    public static final Uri CONTENT_URI_LAST_MESSAGES = Uri.parse("content://com.elvodex.provider.ads/ads_last");

    // Create the constants used to differentiate between the different URI
    // requests.
    private static final int ADS = 1;
    private static final int AD_ID = 2;
    private static final int LAST_AD = 3;

    //---for content provider---
    public static final String[] ADS_PROJECTION = new String[]{
            KEY_ID,
            KEY_SERVER_ID,
            KEY_TITLE,
            KEY_URL,
            KEY_IMAGE_URL,
            KEY_DATE,
            KEY_TEXTHTML,
            KEY_SEEN,
            KEY_SOURCE_NAME,
            KEY_SOURCE_ID,
            KEY_COLOR,
            KEY_COLOR_BRIGHT,
            KEY_COLOR_DARK,
            KEY_READ_MARK,
            KEY_LOADED_DATE
    };
    /**
     * These clauses compare against enum ordinals, so the declaration order of ReadType and
     * SeenType is part of the stored data; reordering the constants changes what existing rows
     * mean.
     */
    static final String _WHERE_READ_MARK =
            KEY_READ_MARK + " == " + ReadType.READ.ordinal();
    static final String _WHERE_NOT_SEEN =
            KEY_SEEN + " == " + SeenType.NOT_SEEN.ordinal();
    static final String _WHERE_SEEN =
            KEY_SEEN + " == " + SeenType.SEEN.ordinal();

    static final String _ORDER_DATE = KEY_DATE + " DESC";
    /**
     * The LIMIT is put inside the sort order because ContentResolver.query has no limit argument;
     * the query builder appends the order text after ORDER BY, giving "ORDER BY date DESC LIMIT
     * 1".
     */
    static final String _ORDER_DATE_FIRST = KEY_DATE + " DESC LIMIT 1";

    private static final String ADS_TABLE = "feeds";

    /**
     * Used by remove, so only rows already marked SEEN are deleted; an unseen row with the same
     * server id stays in the table.
     */
    static final String _WHERE_DELETE_BY_SERVER_ID =
            _WHERE_SEEN + " and " + KEY_SERVER_ID + " like '%s'";
    /**
     * Formatted with the page size, e.g. 20 gives "date DESC,seen ASC, _id DESC LIMIT 20": newest
     * first, and among equal dates the lower seen ordinal and then the higher row id win.
     */
    static final String _ORDER_NOTSEEN_AND_UNLOCKED_DATE_LIMIT_X = KEY_DATE + " DESC," + KEY_SEEN + " ASC, " + KEY_ID + " DESC LIMIT %d";
    /**
     * Built once with Locale.US so the two ordinals are always written as ASCII digits, e.g. "seen
     * in (0, 2) " if those are the ordinals.
     */
    static final String _WHERE_NOT_SEEN_AND_UNLOCKED = String.format(Locale.US, "%s in (%d, %d) ", KEY_SEEN, SeenType.NOT_SEEN.ordinal(), SeenType.UNLOCKED.ordinal());
    /**
     * Callers fill %s with escapeQuoted output, so a quote inside the id is doubled and cannot end
     * the literal early.
     */
    static final String _WHERE_FIND_BY_SERVER_ID = KEY_SERVER_ID + " like '%s'";
    static final String _WHERE_FIND_BY_SOURCE_ID = KEY_SOURCE_ID + " like '%s'";
    /**
     * The %s takes a raw long, e.g. 1500 gives "loaded_date = 1500"; getFromLastLoaded fills it.
     */
    static final String _WHERE_FIND_BY_LOADEDTIME = KEY_LOADED_DATE + " = %s";
    /**
     * Formatted with Locale.US by clearOld so the cutoff is written as plain digits without
     * grouping separators.
     */
    static final String _WHERE_DATE_OLDER_THEN_X = KEY_DATE + " < %d";

    private static final String OLD_DATABASE_NAME = "ads.db";

    private static final String DATABASE_NAME = "feeds.db";
    /**
     * onUpgrade drops and recreates the table, so raising this number erases every stored feed on
     * the next open.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Static, so the handle opened by the provider instance is the same one seen by getRowCount
     * and clearTable on any instance; null means it is not open.
     */
    private static SQLiteDatabase adsDB;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.elvodex.provider.ads", "ads", ADS);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads/*", AD_ID);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads_last", LAST_AD);
    }

    /**
     * Owns the table schema; onCreate builds it on a fresh file and onUpgrade rebuilds it on any
     * version change.
     */
    private static class AdsDatabaseHelper extends SQLiteOpenHelper {
        /**
         * seen and read_mark default to 0, so rows inserted by addFeed, which sets neither, start
         * with the ordinal-0 state of each enum.
         */
        private static final String DATABASE_CREATE =
                "create table " + ADS_TABLE + " ("
                        + KEY_ID + " INTEGER primary key autoincrement, "
                        + KEY_SERVER_ID + " TEXT, "
                        + KEY_TITLE + " TEXT, "
                        + KEY_URL + " TEXT, "
                        + KEY_IMAGE_URL + " TEXT,"
                        + KEY_DATE + " INTEGER,"
                        + KEY_TEXTHTML + " TEXT,"
                        + KEY_SEEN + " INTEGER DEFAULT 0,"
                        + KEY_SOURCE_ID + " TEXT,"
                        + KEY_SOURCE_NAME + " TEXT,"
                        + KEY_COLOR + " INTEGER,"
                        + KEY_COLOR_BRIGHT + " INTEGER,"
                        + KEY_COLOR_DARK + " INTEGER,"
                        + KEY_READ_MARK + " INTEGER DEFAULT 0,"
                        + KEY_LOADED_DATE + " INTEGER ); ";


        public AdsDatabaseHelper(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Exceptions are only printed here, so a failed create leaves the database open
            // without the feeds table, and later queries then throw.
            try {
                Timber.i("onCreate database ");
                db.execSQL("DROP TABLE IF EXISTS " + OLD_DATABASE_NAME);
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {

            Timber.i("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops both tables before recreating, so no row survives an upgrade regardless of
            // oldVersion.
            db.execSQL("DROP TABLE IF EXISTS " + OLD_DATABASE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE);
            onCreate(db);
        }
    }


    /**
     * Falls back to the application context when the provider is not attached, so calls to
     * onCreate from getRowCount or clearTable can still open the file. Returns false when opening
     * fails, leaving adsDB null.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext() != null ? getContext() : Appz.getAppContext();
        FeedsCP.AdsDatabaseHelper dbHelper = new FeedsCP.AdsDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            adsDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            adsDB = null;
            Timber.e("Database Opening exception");
        }
        return (adsDB != null);
    }

    @Override
    public String getType(Uri uri) {
        // The three MIME types follow the Android dir/item convention: ADS and LAST_AD return
        // sets, AD_ID one row; any other URI throws.
        switch (uriMatcher.match(uri)) {
            // Get all feed records
            case ADS:
                return "vnd.android.cursor.dir/vnd.swipe.ads";
            // Get a particular feed
            case AD_ID:
                return "vnd.android.cursor.item/vnd.swipe.ads";
            case LAST_AD:
                return "vnd.android.cursor.dir/vnd.swipe.ads_last";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Every branch except LAST_AD runs on the query builder, so the caller's selection, arguments
     * and sort order are passed through unchanged.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Set the table we're querying.
        queryBuilder.setTables(ADS_TABLE);


        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            // The LAST_AD cursor gets no notification URI and ignores projection, selection and
            // sort order; it may be null when the database is not open.
            case LAST_AD:
                cursor = getLastAd();
                break;
            // For "ads/7" this adds "_id='7'" (the segment is escaped as a literal) and then falls
            // into the default branch, where the caller's selection is ANDed to it by the builder.
            case AD_ID:
                // If query is for one particular ad, add the ID to appendWhere()
                queryBuilder.appendWhere(KEY_ID + "=");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                // fall through
            default:

                // If no sort order is specified, use the default
                String orderBy;
                // Without a sort order the rows come oldest first, with _id breaking ties between
                // equal dates.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = KEY_DATE + " ASC" + "," + KEY_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // Apply the query to the underlying database.
                cursor = queryBuilder.query(adsDB, projection, selection,
                        selectionArgs, null, null, orderBy);

                // Register the contexts ContentResolver to be notified if
                // the cursor result set changes.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        // Return a cursor to the query result.
        return cursor;
    }


    /**
     * Any insert URI writes to the same table; the returned URI is always built from CONTENT_URI,
     * so addFeed can read the new id from its last segment.
     */
    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        // Insert the new row, will return the row number if
        // successful.
        long rowID = adsDB.insert(ADS_TABLE, "not_null", _initialValues);

        // Return a URI to the newly inserted row on success.
        if (rowID > 0) {
            // The change notification uses the new row's URI, e.g. ".../ads/42"; observers
            // registered with descendant notifications on CONTENT_URI also receive it.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        // SQLiteDatabase.insert returns -1 on failure, which lands here as an SQLException;
        // addFeed catches it as a generic exception and returns -1.
        throw new SQLException("Failed to insert row into " + _uri);
    }


    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case ADS:
                // Delete all feed records
                count = adsDB.delete(ADS_TABLE, where, whereArgs);
                break;
            // For "ads/7" with where "seen == 1" the clause becomes "_id = '7' AND (seen == 1)";
            // without where it is just "_id = '7'".
            case AD_ID:
                // Delete a particular feed
                String id = uri.getPathSegments().get(1);
                count = adsDB.delete(
                        ADS_TABLE,
                        KEY_ID
                                + " = "
                                + DatabaseUtils.sqlEscapeString(id)
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notify change
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * Mirrors delete: ADS applies the caller's where to the whole table, AD_ID narrows to one _id
     * and ANDs any extra where in parentheses.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case ADS:
                count = adsDB.update(ADS_TABLE, values, where,
                        whereArgs);
                break;
            case AD_ID:
                count = adsDB.update(ADS_TABLE, values, KEY_ID
                                + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                + ')' : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify change.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    ///////////////////////////////////FEEDS MODEL FUNCTIONS/////////////////////////////

    int maxOldCount = 120;
    /**
     * Used by the system to create the provider; this instance's contentResolver stays null, so
     * DAO methods that check it only log and return.
     */
    public FeedsCP() {
        super();
    }

    private ContentResolver contentResolver;


    /**
     * DAO constructor: stores the resolver that every DAO method uses, while the database itself
     * is opened only by the system-created provider.
     */
    public FeedsCP(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Returns the newest row whose server id matches, or null when none match or the resolver is
     * missing.
     */
    @Override
    public IContent get(String id) {
        List<IContent> list = getContentListFromDb(String.format(_WHERE_FIND_BY_SERVER_ID, escapeQuoted(id)), "date DESC LIMIT 1");
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * shouldAddContent runs first, so filtered content never reaches the database; true means a
     * new row was inserted with a positive id.
     */
    @Override
    public boolean add(IContent dto) {
        return shouldAddContent(dto) && addFeed(contentResolver, dto) > 0;
    }

    /**
     * Removes only seen rows with this server id; the count returned by the resolver is the
     * result.
     */
    @Override
    public long remove(IContent data) {
        return contentResolver.delete(CONTENT_URI, String.format(_WHERE_DELETE_BY_SERVER_ID, escapeQuoted(data.getServerId())), null);
    }

    /**
     * Doubles single quotes for SQL string literals, e.g. "it's" becomes "it''s"; null passes
     * through as null.
     */
    private static String escapeQuoted(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize) {
        return getFeedsList(position, maxSize);
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(int pos, int maxSize) {
        return Observable.empty();
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize, int sortType, long notOlderThan, boolean notSeen) {
        return null;
    }

    @Override
    public List<IContent> getFeeds(int position, int maxSize, int sortType) {
        return getFeedsList(position, maxSize);
    }

    @Override
    public Observable<List<IContent>> getFeedsObs(int pos, int maxSize, int sortType) {
        return Observable.empty();
    }

    /**
     * True when get finds at least one row; a missing resolver makes get return null, so this then
     * answers false.
     */
    @Override
    public boolean has(String id) {
        return get(id) != null;
    }

    /**
     * Builds a quoted, comma-separated list such as "'a','b'" for updateRead's IN clause; an empty
     * list produces an empty IN list.
     */
    @Override
    public void markRead(List<com.lantaro.core.models.IContent> ids) {

        StringBuilder sbIds = new StringBuilder();
        for (IContent id : ids) {
            if (sbIds.length() != 0) {
                sbIds.append(",");
            }
            sbIds.append("'").append(escapeQuoted(id.getServerId())).append("'");
        }
        updateRead(contentResolver, sbIds.toString());
    }

    /**
     * An empty or null source id deletes nothing and logs -1; delete failures are printed and also
     * leave -1 in the log.
     */
    @Override
    public void removeSource(@NonNull String sourceId) {
        int res = -1;
        if (!TextUtils.isEmpty(sourceId)) {
            try {
                res = contentResolver.delete(CONTENT_URI, String.format(_WHERE_FIND_BY_SOURCE_ID, escapeQuoted(sourceId)), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Timber.d("removeFeedsFromDB: source_id=%s, removed=%d", sourceId, res);
    }

    /**
     * Delegates to the private overload, which stamps the given time onto every row loaded
     * earlier.
     */
    @Override
    public void updateLoadedTime(long mLastUpdateTime) {
        updateLoadedTime(contentResolver, mLastUpdateTime);
    }

    @Override
    public void clearAll() {
        clearTable();
    }

    @Override
    public IContent getHot() {
        return null;
    }

    /**
     * Selects read_mark equal to READ, so rows marked through markRead, which stores READ_MARKED,
     * are not included.
     */
    @Override
    public List<IContent> getReadContents() {
        return getContentListFromDb(_WHERE_READ_MARK, null);
    }

    /**
     * getContext is null on DAO instances, so only the system-created provider closes the shared
     * database; every instance drops its resolver, after which its DAO methods only log.
     */
    @Override
    public void destroy() {
        if (adsDB != null && getContext() != null) {
            adsDB.close();
            adsDB = null;
        }
        contentResolver = null;
    }

    /**
     * Deletes rows whose date is below the cutoff returned by DateUtils.getDateAgo(7) and returns
     * the deleted count.
     */
    @Override
    public long clearOld() {
        // clear posts older than 7 days
        long oldDate = DateUtils.getDateAgo(7);
        return contentResolver.delete(CONTENT_URI, String.format(Locale.US, _WHERE_DATE_OLDER_THEN_X, oldDate), null);
    }

    /**
     * For non-stream content the age check uses DateUtils.daysAgo, so an item whose day count is 7
     * is still accepted and 8 is rejected.
     */
    private boolean shouldAddContent(IContent feed) {
        // Instagram posts are checked against the user list, others are skipped when older than 7 days
        return feed.getStream() == ContentStream.INSTAGRAM.ordinal()
                ? ContentManager.getInstance().instaUsers().shouldAdd(feed)
                : DateUtils.daysAgo(feed.getDate()) <= 7;
    }

    /**
     * Counts only rows whose seen value equals the NOT_SEEN ordinal; UNLOCKED rows are not
     * included.
     */
    @Override
    public long getNotSeenCount() {
        return CommonUtils.getRowCount(contentResolver, CONTENT_URI, _WHERE_NOT_SEEN, null, null);
    }

    @Override
    public long getNewFeedsCount() {
        return 0;
    }

    @Override
    public long getAllCount() {
        return CommonUtils.getRowCount(contentResolver, CONTENT_URI, null, null, null);
    }

    /**
     * Takes the first item of the feed page and counts rows that share its loaded_date, i.e. how
     * many rows came in the same load batch; 0 when the page is empty or null.
     */
    @Override
    public long getFromLastLoaded() {

        List<IContent> feedses = getFeeds(0, 1);
        if (feedses != null && feedses.size() > 0) {
            IContent feed = feedses.get(0);
            if (feed != null) {
                return CommonUtils.getRowCount(contentResolver, CONTENT_URI,
                        String.format(Locale.US, _WHERE_FIND_BY_LOADEDTIME, feed.getLoadedDate()), null, null);
            }
        }

        return 0;
    }

    /**
     * Writes all fields, including seen and read, onto every row with the same server id.
     */
    @Override
    public void update(com.lantaro.core.models.IContent image) {
        updateFeed(contentResolver, image);
    }

    /**
     * max(date) without GROUP BY returns one row, and SQLite fills the other bare columns from the
     * row holding that maximum date, so this yields the newest feed. On an empty table it still
     * returns one row with NULL values, and ORDER BY has no effect on a single row.
     */
    public Cursor getLastAd() {
        String lastAdQuery = "SELECT  " + KEY_ID + ", "
                + KEY_TITLE + ", "
                + KEY_URL + ", "
                + KEY_IMAGE_URL + ", "
                + KEY_SERVER_ID + ", "
                + "max(" + KEY_DATE + ") " + KEY_DATE + ", "
                + KEY_TEXTHTML + ", "
                + KEY_SEEN + ", "
                + KEY_SOURCE_NAME + ","
                + KEY_SOURCE_ID + ","
                + KEY_COLOR + ","

                + KEY_LOADED_DATE + " FROM " + ADS_TABLE
                + " ORDER BY " + KEY_SERVER_ID + " DESC";
        return (adsDB != null
                ? adsDB.rawQuery(lastAdQuery, null)
                : null);
    }


    /**
     * Opens the database on demand when it is closed, then reads the single count(*) value; the
     * long result comes from getInt.
     */
    public long getRowCount() {
        if (adsDB == null) {
            onCreate();
        }
        Cursor mCount = adsDB.rawQuery("select count(*) from " + ADS_TABLE, null);
        mCount.moveToFirst();
        long count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    /**
     * Deletes every row and also resets the stored last update time to 0; returns the deleted
     * count, or -1 if the delete threw.
     */
    public int clearTable() {
        if (adsDB == null) {
            onCreate();
        }
        int res = -1;
        try {
            res = adsDB.delete(ADS_TABLE, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
        return res;
    }

    /**
     * Builds placeholder content that is never stored: ids -2 and -3 cannot clash with
     * autoincrement ids, which start at 1. The first-start version carries bundled images and
     * text; the other one has only a grey material color.
     */
    public static Content getHellowContent(Context context, boolean isFirstStart) {
        Content c = new Content();
        if (isFirstStart && !Config.IS_OFFLINE) {
            c.imageRes1 = "start1.jpg";
            c.imageRes2 = "start1.jpg";
            c.setContentImage(null);
            c.serverId = "empty_content";
            c.setSource("Corgi");
            c.title = "Hello!";
            c.setText("Hi");
            c.date = System.currentTimeMillis();
            c.setId(-2);
            c.color = Color.GRAY;
        } else {
            c.setContentImage(null);
            c.serverId = "hello_content";
            c.title = null;
            c.date = System.currentTimeMillis();
            c.setId(-3);
            MaterialColors.MaterialColor color = MaterialColors.getColor(MaterialColors.MDC_GREY);
            c.color = color.color;
        }
        return c;
    }

    public static Content getHellowContent(Context context) {
        // An empty table counts as a first start.
        boolean isFirstStart = CommonUtils.getRowCount(context.getContentResolver(), CONTENT_URI) == 0;

        return getHellowContent(context, isFirstStart);
    }

    /**
     * Updates only when seen is 0 or below and the id is a real row id, so placeholders with ids
     * -2 and -3 are never written.
     */
    private static void markReadContentById(Context context, Content c) {
        long id = c.getId();
        Timber.d("markReadContentById: id=%s, %s", id, c.read);

        // Only unseen (new) content should be updated
        if (c.seen <= 0 && id > 0) {
            String selection = KEY_ID + " = ?";
            // Which rows to update, based on the ID
            String[] selectionArgs = {"" + id};

            // New value for one column
            ContentValues values = new ContentValues();

            values.put(KEY_READ_MARK, ReadType.READ.ordinal());
            int updatedRowsNum = context.getContentResolver().update(
                    CONTENT_URI
                    , values
                    , selection
                    , selectionArgs);

            Timber.d("markReadContentById row was update = %s", updatedRowsNum);
        }
    }


    /**
     * where: can be null
     */
    private List<com.lantaro.core.models.IContent> getContentListFromDb(String where, String order) {
        // Returns null when there is no resolver; otherwise returns a list, empty when the query
        // fails or matches nothing. Rows are read with the fixed ADS_PROJECTION, which keeps the
        // cached static column indexes valid for every call.
        List<com.lantaro.core.models.IContent> contentList = null;
        if (contentResolver == null) {
            Timber.w(" contentResolver is null!!!"
                    + "  getContentListFromDb:" +
                    "where= " + where + ";"
                    + "sortOrder=" + order);
        } else {
            Timber.v("getContentListFromDb:" +
                    "where= " + where + " ;"
                    + "sortOrder= " + order + " ");
            contentList = new ArrayList<com.lantaro.core.models.IContent>();

            Cursor cr = null;
            try {

                cr = contentResolver.query(CONTENT_URI
                        , ADS_PROJECTION
                        , where
                        , null
                        , order);
                if (cr != null) {

                    int res_num = cr.getCount();
                    StringBuilder sb = new StringBuilder(" Columns[");
                    int i = 0;
                    for (String col : cr.getColumnNames()) {
                        sb.append(i).append("-").append(col).append(",");
                        i++;
                    }
                    sb.append("]");

                    if (res_num > 0) {
                        Content feeds;

                        cr.moveToFirst();
                        // The indexes are filled once from the first non-empty cursor and then
                        // reused across all instances and calls, so a different projection would
                        // read the wrong columns.
                        if (idIndex < 0) {
                            initIndex(cr);
                        }
                        do {

                            feeds = new Content();
                            String image = null;
                            if (imageIndex > -1) {
                                image = cr.getString(imageIndex);
                            }
                            feeds.setImage(image);

                            // These fallbacks apply only when a column is missing from the cursor,
                            // e.g. the id becomes -13 and dates become 0.
                            int id = -13;
                            if (idIndex > -1) {
                                id = cr.getInt(idIndex);
                            }
                            feeds.setId(id);

                            String serverId = "";
                            if (serverIdIndex > -1) {
                                serverId = cr.getString(serverIdIndex);
                            }
                            feeds.serverId = serverId;

                            long dateTime = 0;
                            if (dateIndex > -1) {
                                dateTime = cr.getLong(dateIndex);
                            }
                            feeds.date = dateTime;

                            dateTime = 0;
                            if (loadedDateIndex > -1) {
                                dateTime = cr.getLong(loadedDateIndex);
                            }
                            feeds.loadedTime = dateTime;

                            int seenVal = 0;
                            if (FeedsCP.seenIndex > -1) {
                                seenVal = cr.getInt(FeedsCP.seenIndex);
                            }
                            feeds.seen = seenVal;

                            seenVal = 0;
                            if (FeedsCP.readMarkIndex > -1) {
                                seenVal = cr.getInt(FeedsCP.readMarkIndex);
                            }
                            feeds.read = seenVal;

                            String type = "";

                            if (urlIndex > -1) {
                                type = cr.getString(urlIndex);
                            }

                            feeds.setUrl(type);

                            type = "";
                            if (nameIndex > -1) {
                                type = cr.getString(nameIndex);
                            }
                            feeds.title = type;

                            type = "";
                            if (textHtmlIndex > -1) {
                                type = cr.getString(textHtmlIndex);
                            }
                            feeds.setText(type);

                            type = "";
                            if (sourceNameIndex > -1) {
                                type = cr.getString(sourceNameIndex);
                            }
                            feeds.setSource(type);

                            if (sourceIdIndex > -1) {
                                feeds.setSourceId(cr.getString(sourceIdIndex));
                            }

                            if (serverIdIndex > -1) {
                                type = cr.getString(serverIdIndex);
                            }
                            feeds.setServerId(type);

                            seenVal = 0;
                            if (colorIndex > -1) {
                                seenVal = cr.getInt(colorIndex);
                            }
                            feeds.color = seenVal;

                            contentList.add(feeds);
                        } while (cr.moveToNext());
                    }
                    // Setting cr to null after closing keeps the finally block from closing it a
                    // second time.
                    cr.close();
                    cr = null;
                }
                if (cr != null) {
                    cr.close();
                }
            } catch (Exception ex) {
                // Any exception drops the rest of the rows; the list built so far is still
                // returned.
                Timber.e(ex, "getContentListFromDb error: %s", ex.getMessage());
                if (cr != null) {
                    cr.close();
                }
            } finally {
                if (cr != null) {
                    cr.close();
                    cr = null;
                }
            }
        }
        return contentList;
    }


    /**
     * Returns null only when there is no resolver; otherwise always a list, possibly with
     * placeholder content.
     */
    private List<IContent> getFeedsList(int position, int max) {

        List<IContent> resultFeedsArray = new ArrayList<>();

        Timber.v("getFeedsList:");
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! getFeedsList: ");
            return null;
        } else {
            List<IContent> feedsArray = new ArrayList<>();
            try {
                // get not seen feeds with limit
                String order = String.format(Locale.US, _ORDER_NOTSEEN_AND_UNLOCKED_DATE_LIMIT_X, max);
                String where = _WHERE_NOT_SEEN_AND_UNLOCKED;
                // Both counts are taken before the page is read and are used only to choose the
                // placeholder and reordering cases below.
                int unseeenCount = (int) CommonUtils.getRowCount(contentResolver, CONTENT_URI, _WHERE_NOT_SEEN, null, null);
                int allCount = (int) CommonUtils.getRowCount(contentResolver, CONTENT_URI, null, null, null);

                feedsArray = getContentListFromDb(where, order);
                // An empty table yields just the first-start placeholder, before any reordering.
                if (allCount == 0) {
                    feedsArray.add(getHellowContent(Appz.getAppContext(), true));
                    return feedsArray;
                }

                int res_num = feedsArray.size();

                if (res_num == 0) {
                    Timber.v("getFeedsList cursor is empty");
                }
                // Reordering happens only when the newest row in the page is UNLOCKED. With unseen
                // rows present, the first NOT_SEEN row in the page moves to index 0; if the page
                // has none, the newest NOT_SEEN row is fetched and prepended, so the list can hold
                // max + 1 items. With no unseen rows, a non-first-start placeholder is prepended.
                if (feedsArray.size() > 0 && feedsArray.get(0).getSeen() == (SeenType.UNLOCKED.ordinal())) {
                    boolean isAddedFirst = false;
                    if (unseeenCount > 0) {
                        for (IContent image : feedsArray) {
                            if (image.getSeen() != SeenType.NOT_SEEN.ordinal()) continue;
                            Timber.v("getFeedsList notSeenCount=%s > 0. Move not seen %s to the first."
                                    , unseeenCount
                                    , image);
                            // Changing the list inside the for-each is possible only because the
                            // loop breaks right after, before the iterator advances again.
                            feedsArray.remove(image);
                            feedsArray.add(0, image);
                            isAddedFirst = true;
                            break;
                        }
                        // not seen posts not found, read first not seen post
                        if (!isAddedFirst) {
                            List<IContent> list = getContentListFromDb(_WHERE_NOT_SEEN, _ORDER_DATE_FIRST);
                            if (list != null && list.size() > 0) {
                                feedsArray.add(0, list.get(0));
                                Timber.v("getFeedsList notSeenCount=%s > 0. Add not seen %s to the first."
                                        , unseeenCount
                                        , list.get(0));
                            }
                        }
                    } else {
                        // all posts are seen, add empty first
                        feedsArray.add(0, getHellowContent(getContext(), false));
                    }
                }

                // A non-empty table whose rows are all outside the NOT_SEEN and UNLOCKED states
                // gives an empty page, which is replaced by a single placeholder.
                if (feedsArray.size() == 0) {
                    feedsArray.add(0, getHellowContent(getContext(), false));
                }

                resultFeedsArray.addAll(feedsArray);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultFeedsArray;
    }


    /**
     * Cursor column positions shared by all instances; -1 means not yet read or column absent.
     * initIndex fills all except the two color variants, which stay -1.
     */
    public static int idIndex = -1;
    public static int serverIdIndex = -1;
    public static int nameIndex = -1;
    public static int urlIndex = -1;
    public static int imageIndex = -1;
    public static int dateIndex = -1;
    public static int textHtmlIndex = -1;
    public static int seenIndex = -1;
    public static int sourceNameIndex = -1;
    public static int sourceIdIndex = -1;
    public static int colorIndex = -1;
    public static int colorBrIndex = -1;
    public static int colorDrkIndex = -1;
    public static int readMarkIndex = -1;
    public static int loadedDateIndex = -1;

    /**
     * Looks up each column by name and logs any that are missing; with ADS_PROJECTION the lookups
     * give positions 0 to 14 in projection order, e.g. date is 5.
     */
    private void initIndex(Cursor cr) {

        if (cr != null) {

            dateIndex = cr.getColumnIndex(KEY_DATE);
            if (dateIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_DATE = " + dateIndex + ", no column with title:date");
            }
            loadedDateIndex = cr.getColumnIndex(KEY_LOADED_DATE);
            if (loadedDateIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_LOADED_DATE = " + loadedDateIndex + ", no column with title:loaded_date");
            }

            idIndex = cr.getColumnIndex(KEY_ID);
            if (idIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_ID = " + idIndex + ", no column with title:_id");
            }
            serverIdIndex = cr.getColumnIndex(KEY_SERVER_ID);
            if (serverIdIndex < 0) {
                Timber.e("index of AdsContentProvider.SERVER_ID_INDEX = " + serverIdIndex + ", no column with title:serverId");
            }
            imageIndex = cr.getColumnIndex(KEY_IMAGE_URL);
            if (imageIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_IMAGE_URL = " + imageIndex + ", no column with title:image_url");
            }
            urlIndex = cr.getColumnIndex(KEY_URL);
            if (urlIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_URL = " + urlIndex + ", no column with title:ad_url");
            }
            sourceNameIndex = cr.getColumnIndex(KEY_SOURCE_NAME);
            if (sourceNameIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SOURCE_NAME = " + sourceNameIndex + ", no column with title:source_name");
            }
            sourceIdIndex = cr.getColumnIndex(KEY_SOURCE_ID);
            if (sourceIdIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SOURCE_ID = " + sourceIdIndex + ", no column with title:source_id");
            }
            nameIndex = cr.getColumnIndex(KEY_TITLE);
            if (nameIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_TITLE = " + nameIndex + ", no column with title:title");
            }
            textHtmlIndex = cr.getColumnIndex(KEY_TEXTHTML);

            if (textHtmlIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_TEXTHTML = " + textHtmlIndex + ", no column with title:textHtml");
            }
            colorIndex = cr.getColumnIndex(KEY_COLOR);
            if (colorIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_COLOR = " + colorIndex + ", no column with title:color");
            }


            seenIndex = cr.getColumnIndex(KEY_SEEN);
            if (seenIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SEEN = " + seenIndex + ", no column with title:seen");
            }
            readMarkIndex = cr.getColumnIndex(KEY_READ_MARK);
            if (readMarkIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_READ_MARK = " + readMarkIndex + ", no column with title:read_mark");
            }
        }

    }


    /**
     * Returns the new row id, or -1 when the resolver is missing, a row with the same server id
     * exists, or the insert fails.
     */
    private long addFeed(ContentResolver contentResolver, com.lantaro.core.models.IContent feeds) {
        long res = -1L;
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! add: ");
        } else {

            // seen, read_mark and the colors are not set, so a new row takes the schema defaults
            // for seen and read_mark and NULL colors.
            ContentValues values = new ContentValues();
            values.put(KEY_IMAGE_URL, feeds.getImage());
            values.put(KEY_TITLE, feeds.getTitle());
            values.put(KEY_URL, feeds.getUrl());
            values.put(KEY_DATE, feeds.getDate());
            values.put(KEY_TEXTHTML, feeds.getText());
            values.put(KEY_SOURCE_NAME, feeds.getSource());
            values.put(KEY_SOURCE_ID, feeds.getSourceId());
            values.put(KEY_SERVER_ID, feeds.getServerId());
            values.put(KEY_LOADED_DATE, feeds.getLoadedDate());


            Timber.v("Adding feed: %s, date=%s, contentImage=%s, loadedDate=%s", feeds, feeds.getDate(), feeds.getImage(), feeds.getLoadedDate());

            Cursor uc;
            try {
                // The duplicate check is a separate query before the insert, so two concurrent
                // adds of the same server id can both pass it.
                uc = contentResolver.query(CONTENT_URI
                        , ADS_PROJECTION
                        , String.format(_WHERE_FIND_BY_SERVER_ID, escapeQuoted(feeds.getServerId()))
                        , null
                        , null);
                if (uc != null && uc.getCount() > 0) {
                    uc.close();
                    // Feed with this server id is already stored to feeds DB
                    Timber.d("Adding feed: contains with this id %s", feeds.getServerId());
                    res = -1L;
                } else {
                    // The id is parsed from the last URI segment, e.g. ".../ads/42" gives 42; a
                    // null URI or null cursor throws here and ends in the generic catch with -1.
                    Uri ret_uri = contentResolver.insert(CONTENT_URI, values);
                    String str = ret_uri.toString();
                    String[] arr = str.split("/");
                    res = Integer.parseInt(arr[arr.length - 1]);
                    Timber.d("Adding feed: Inserted row uri %s, parsed id=%d", ret_uri, res);
                    uc.close();
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                res = -1L;
            } catch (Exception ex) {
                Timber.e(ex, "Adding %s failed.", feeds);
                res = -1L;
            }
        }
        return res;
    }


    /**
     * Returns the number of rows updated; 0 means no row has this server id and -1 means the
     * update threw or there is no resolver.
     */
    private long updateFeed(ContentResolver contentResolver, IContent feeds) {
        long res = -1L;
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! updateFeed: ");
        } else {

            ContentValues values = new ContentValues();

            values.put(KEY_IMAGE_URL, feeds.getImage());
            values.put(KEY_TITLE, feeds.getTitle());
            values.put(KEY_URL, feeds.getUrl());
            values.put(KEY_DATE, feeds.getDate());
            values.put(KEY_TEXTHTML, feeds.getText());
            values.put(KEY_SOURCE_NAME, feeds.getSource());
            values.put(KEY_SOURCE_ID, feeds.getSourceId());
            values.put(KEY_SERVER_ID, feeds.getServerId());
            values.put(KEY_LOADED_DATE, feeds.getLoadedDate());
            values.put(KEY_SEEN, feeds.getSeen());
            values.put(KEY_READ_MARK, feeds.getRead());

            Timber.v("updateFeed: [%s]", feeds);
            try {

                res = contentResolver.update(CONTENT_URI
                        , values
                        , String.format(FeedsCP._WHERE_FIND_BY_SERVER_ID, escapeQuoted(feeds.getServerId()))
                        , null);
                if (res == 0) {
                    Timber.w("updateFeed: failed : no rows updated");
                }

            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                res = -1L;
            } catch (Exception ex) {
                Timber.e(ex, "updateFeed %s failed.", feeds);
                res = -1L;
            }
        }
        return res;
    }

    /**
     * Writes the color through the row URI, e.g. ".../ads/42", which the AD_ID branch of update
     * turns into "_id = '42'"; returns the updated count, or -1 on a general failure.
     */
    private static long updateColors(ContentResolver contentResolver, Content c) {
        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_ID, c.getId());
        values.put(FeedsCP.KEY_COLOR, c.color);


        Timber.d("Update Colors feed id = %s, date=%s, title=%s"
                , c.getId(), c.title, c.date);
        long res = c.getId();
        try {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, c.getId());

            res = contentResolver.update(uri, values, null, null);
        } catch (SQLiteConstraintException e) {
        } catch (Exception ex) {
            Timber.e(ex, "Update Colors %s failed."
                    , c.getId());
            res = -1;
        }
        return res;
    }

    //-------- mark feeds as read by their server ids
    private static long updateRead(ContentResolver contentResolver, String strIds) {
        // strIds must already be a quoted, escaped, comma-separated list as built by markRead; it
        // is inserted into the IN clause as is.
        ContentValues values = new ContentValues();

        // Stores READ_MARKED, a different ordinal from the READ used by markReadContentById and
        // getReadContents.
        values.put(KEY_READ_MARK, ReadType.READ_MARKED.ordinal());

        // Which rows to update, based on the server ids
        String where = KEY_SERVER_ID + " in (" + strIds + ")";
        Timber.v("Update Read feed ids = %s ", strIds);
        long res = -1L;
        try {

            res = contentResolver.update(CONTENT_URI, values, where, null);
        } catch (SQLiteConstraintException ex) {
            Timber.e(ex, "Update Read  %s failed.", strIds);
        } catch (Exception ex) {
            Timber.e(ex, "Update Read  %s failed.", strIds);
            res = -1L;
        }
        return res;
    }


    /**
     * Moves every row with an older loaded_date up to the given time, e.g. with 1000 a row at 900
     * becomes 1000 and a row at 1000 is untouched; rows with NULL loaded_date are not matched.
     * Returns the updated count, or -1 on failure.
     */
    private long updateLoadedTime(ContentResolver contentResolver, long mLastLoadedTime) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOADED_DATE, mLastLoadedTime);

        // Rows loaded before the given time
        String where = KEY_LOADED_DATE + " < " + mLastLoadedTime + " ";
        Timber.d("Update Loaded time feed ids = %s", mLastLoadedTime);
        long res = -1;
        try {
            res = contentResolver.update(CONTENT_URI, values, where, null);
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
            Timber.e("Update Loaded time  " + mLastLoadedTime + " failed.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Timber.e("Update Loaded time  " + mLastLoadedTime + " failed.");
            res = -1;
        }
        return res;
    }

}
