/*
 * Keeps feed items in one SQLite table and serves them both as an Android content provider and
 * through the IFeedsDAO methods. The provider entry points query, insert, update and delete work
 * on the static adsDB that onCreate opens. Most DAO methods instead go through the ContentResolver
 * given to the Context constructor and address CONTENT_URI. Selections are built by formatting
 * string templates with values whose quotes escapeQuotes has doubled. Rows are mapped to Content
 * objects through column positions cached in static fields, and getFeedsList builds the visible
 * page, putting a not-seen item or a placeholder first.
 */
package com.elvodex.android.provider.content_providers;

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
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvodex.android.Appz;
import com.elvodex.android.Config;
import com.elvodex.android.R;
import com.elvodex.android.base.utils.CommonUtils;
import com.elvodex.android.base.utils.DateUtils;
import com.elvodex.android.base.utils.MaterialDesignUtils;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.models.SeenType;
import com.elvodex.android.provider.IFeedsDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * An instance built with the no-argument constructor has a null contentResolver, and one built
 * with a Context is not attached, so its getContext() is null. The two kinds share only static
 * state: adsDB and the cached column indexes.
 */
public class FeedsCP extends ContentProvider implements IFeedsDAO {

    private static final String DATABASE_NAME = "feeds.db";
    /**
     * Used only as a table name in DROP TABLE IF EXISTS, so a database without such a table is
     * left unchanged.
     */
    private static final String OLD_DATABASE_NAME = "ads.db";
    /**
     * Raising this makes the next open run onUpgrade, which drops and recreates the feeds table
     * and discards every stored row.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String ADS_TABLE = "feeds";
    /**
     * uriMatcher maps the ads path to ADS and ads/<segment> to AD_ID; the DAO reads and writes
     * address this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.elvodex.provider.ads/ads");
    /**
     * Matches LAST_AD; query answers it from getLastAd, while update and delete throw for it.
     */
    public static final Uri CONTENT_URI_LAST_MESSAGES = Uri.parse("content://com.elvodex.provider.ads/ads_last");

    public static final String KEY_ID = "_id";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_DATE = "date";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COLOR = "color";
    public static final String KEY_COLOR_BRIGHT = "color_bright";
    public static final String KEY_COLOR_DARK = "color_dark";
    public static final String KEY_SEEN = "seen";
    public static final String KEY_READ_MARK = "read_mark";

    public static final String KEY_SOURCE_NAME = "source_name";
    public static final String KEY_SOURCE_ID = "source_id";
    public static final String KEY_TEXTHTML = "textHtml";
    public static final String KEY_URL = "ad_url";
    public static final String KEY_SERVER_ID = "serverId";
    public static final String KEY_LOADED_DATE = "loaded_date";

    /**
     * getContentListFromDb and addFeed query with this exact list, so positions cached from one
     * cursor fit the later cursors.
     */
    public static final String[] ADS_PROJECTION = {
            KEY_ID, KEY_SERVER_ID, KEY_TITLE, KEY_URL, KEY_IMAGE_URL, KEY_DATE, KEY_TEXTHTML,
            KEY_SEEN, KEY_SOURCE_NAME, KEY_SOURCE_ID, KEY_COLOR, KEY_COLOR_BRIGHT, KEY_COLOR_DARK,
            KEY_READ_MARK, KEY_LOADED_DATE
    };

    /**
     * clearOldContents fills this with Locale.US, so the epoch value is written in ASCII digits.
     */
    static final String _WHERE_DATE_OLDER_THEN_X = KEY_DATE + " < %d";
    static final String _WHERE_READ_MARK = KEY_READ_MARK + " == 1";
    /**
     * Compares with the enum ordinal, so reordering the SeenType constants changes which stored
     * rows match.
     */
    static final String _WHERE_NOT_SEEN = FeedsCP.KEY_SEEN + " == " + SeenType.NOT_SEEN.ordinal();
    /**
     * Lists the literal seen values 0 and 2 instead of ordinals, so it does not follow a change in
     * SeenType order.
     */
    static final String _WHERE_NOT_SEEN_AND_UNLOCKED = FeedsCP.KEY_SEEN + " in (0, 2) ";
    static final String _WHERE_SEEN = FeedsCP.KEY_SEEN + " == " + SeenType.SEEN.ordinal();
    /**
     * Newest date first, ties broken by the lower seen value and then by the higher _id.
     * getFeedsList fills the limit, e.g. max 20 ends the string with LIMIT 20, which
     * SQLiteQueryBuilder places after ORDER BY.
     */
    static final String _ORDER_NOTSEEN_AND_UNLOCKED_DATE_LIMIT_X = KEY_DATE + " DESC," + KEY_SEEN + " ASC, " + KEY_ID + " DESC LIMIT %d";
    /**
     * The LIMIT 1 inside the sort string makes a read return at most the newest matching row.
     */
    static final String _ORDER_DATE_FIRST = KEY_DATE + " DESC LIMIT 1";
    static final String _ORDER_DATE = KEY_DATE + " DESC";
    /**
     * Deletes by server id only rows already marked SEEN. The value goes into a LIKE literal, so %
     * or _ in it act as wildcards and ASCII case is ignored.
     */
    static final String _WHERE_DELETE_BY_SERVER_ID = _WHERE_SEEN + " and " + KEY_SERVER_ID + " like '%s'";
    static final String _WHERE_FIND_BY_SERVER_ID = KEY_SERVER_ID + " like '%s'";
    static final String _WHERE_FIND_BY_SOURCE_ID = KEY_SOURCE_ID + " like '%s'";
    /**
     * The %s receives the long from getLoadedDate, so the match is exact equality on loaded_date.
     */
    static final String _WHERE_FIND_BY_LOADEDTIME = KEY_LOADED_DATE + " = %s";

    /**
     * Filled by initIndex on the first non-empty read and shared by every instance. -1 means
     * unresolved, and getContentListFromDb then falls back to a default value for that field.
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

    int maxOldCount = 120;

    /**
     * Codes from uriMatcher.match. NO_MATCH sends getType, delete and update to their exception
     * branch, but query to its default branch, which reads the whole table.
     */
    private static final int ADS = 1;
    private static final int AD_ID = 2;
    private static final int LAST_AD = 3;
    /**
     * Set only by the Context constructor and cleared by destroy. Some DAO paths test it and
     * return null or -1; others pass it straight on.
     */
    private ContentResolver contentResolver;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads", ADS);
        // The wildcard takes any single segment, so query, update and delete read the row id from
        // path segment 1, the one after ads.
        uriMatcher.addURI("com.elvodex.provider.ads", "ads/*", AD_ID);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads_last", LAST_AD);
    }

    /**
     * Static, so every FeedsCP instance shares this one connection.
     */
    private static SQLiteDatabase adsDB;

    private static class AdsDatabaseHelper extends SQLiteOpenHelper {
        public AdsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * The autoincrement _id is the row id that insert appends to CONTENT_URI. seen and
         * read_mark default to 0 when an insert omits them, as addFeed does.
         */
        private static final String DATABASE_CREATE = "create table " + ADS_TABLE + " ("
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
                + KEY_LOADED_DATE + " INTEGER "
                + "); ";

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                Timber.i("onCreate database ");
                db.execSQL("DROP TABLE IF EXISTS " + OLD_DATABASE_NAME);
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.i("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + OLD_DATABASE_NAME);
            // Drops the feeds table whatever the old version was, so every upgrade starts with an
            // empty table.
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE);
            onCreate(db);
        }
    }

    /**
     * Used when the platform creates the provider. contentResolver stays null, so the DAO methods
     * that rely on it do not reach the database on this instance.
     */
    public FeedsCP() {

    }

    /**
     * DAO constructor. Only the resolver is kept, and getContext() stays null here because the
     * instance is not attached.
     */
    public FeedsCP(Context context) {
        this.contentResolver = context.getContentResolver();
    }


    @Override
    public boolean onCreate() {
        Context context = getContext();
        AdsDatabaseHelper dbHelper = new AdsDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            // getWritableDatabase runs AdsDatabaseHelper.onCreate for a new file, or onUpgrade
            // when DATABASE_VERSION is higher than the stored version.
            adsDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            adsDB = null;
            Timber.e("Database Opening exception");
        }
        // false reports a failed open. getRowCount and clearTable call onCreate again while adsDB
        // is null.
        return (adsDB != null);
    }


    @Override
    public String getType(Uri uri) {

        // Any unmatched URI throws.
        switch (uriMatcher.match(uri)) {
            //---get all ads---
            case ADS:
                return "vnd.android.cursor.dir/vnd.swipe.ads";
            //---get a particular ad---
            case AD_ID:
                return "vnd.android.cursor.item/vnd.swipe.ads";
            case LAST_AD:
                return "vnd.android.cursor.dir/vnd.swipe.ads_last";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sort) {

        Cursor cursor;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ADS_TABLE);

        switch (uriMatcher.match(uri)) {
            // AD_ID has no break and falls into default. The id filter from appendWhere is ANDed
            // with the caller's selection, and both cases share the sorting and notification
            // steps.
            case AD_ID:
                //---if getting a particular ad---
                qb.appendWhere(KEY_ID + "=");
                // The segment is quoted as a string literal, e.g. ads/42 gives _id='42'. SQLite
                // converts that text to a number for the INTEGER column, so it matches row 42.
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            default:
                //---if getting all ads---
                String orderBy;

                if (TextUtils.isEmpty(sort)) {
                    // Without a sort the order is oldest first, with _id breaking date ties.
                    orderBy = KEY_DATE + " ASC," + KEY_ID + " ASC";
                } else {
                    orderBy = sort;
                }

                // groupBy and having are null. A DAO sort string may carry its own LIMIT, which
                // ends up after ORDER BY.
                cursor = qb.query(
                        adsDB,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy
                );
                //---register to watch a content URI for changes---
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case LAST_AD:
                // LAST_AD ignores projection, selection and sort, and its cursor gets no
                // notification URI.
                cursor = getLastAd();
                break;
        }
        return cursor;
    }


    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        //---add a new ad---
        long rowID = adsDB.insert(ADS_TABLE, "not_null", _initialValues);
        //---if added successfully---
        if (rowID > 0) {
            // The returned URI is always CONTENT_URI plus the new row id, e.g. .../ads/42,
            // whatever _uri was; addFeed parses the id back from it.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        // SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1, so any
        // failed insert ends here.
        throw new SQLException("Failed to insert row into " + _uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;

        switch (uriMatcher.match(uri)) {
            case AD_ID:

                String segment = uri.getPathSegments().get(1);
                // Matches the escaped id segment and ANDs any caller where clause in parentheses,
                // so OR terms inside it stay inside. whereArgs bind only to ? marks in that
                // clause.
                count = adsDB.delete(ADS_TABLE, KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs
                );
                break;
            case ADS:
                // A null where deletes all rows and returns their count.
                count = adsDB.delete(ADS_TABLE, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        int count;
        switch (uriMatcher.match(uri)) {
            case ADS:
                // Only the columns present in values change; the others keep their stored values.
                count = adsDB.update(ADS_TABLE, values, where, whereArgs);
                break;
            case AD_ID:
                String segment = uri.getPathSegments().get(1);
                count = adsDB.update(ADS_TABLE, values, KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /******** IFeedsDAO ********/

    @Override
    public IContent getFeed(String feedId) {
        // Uses the LIKE filter and the LIMIT 1 sort, so at most the newest row with that server id
        // comes back. Returns null when nothing matches or the resolver is missing.
        List<IContent> feedsList = getContentListFromDb(String.format(_WHERE_FIND_BY_SERVER_ID, escapeQuotes(feedId)), _ORDER_DATE_FIRST);
        return (feedsList != null && feedsList.size() > 0) ? feedsList.get(0) : null;
    }

    @Override
    public boolean addFeed(IContent feed) {
        // Items whose date is more than seven days old are refused before any query. Otherwise
        // this is true only when the private addFeed returned a positive row id, so an existing
        // server id also yields false.
        return (shouldAddContent(feed) && addFeed(contentResolver, feed) > 0 ? true : false);
    }

    @Override
    public long removeFeed(IContent feed) {
        // Removes only rows that are SEEN and match the server id, and returns the number removed.
        return contentResolver.delete(CONTENT_URI, String.format(_WHERE_DELETE_BY_SERVER_ID, escapeQuotes(feed.getServerId())), null);
    }


    @Override
    public List<IContent> getFeeds(int currentPosition, int maxSize) {
        // Returns null when the resolver is missing. Otherwise getFeedsList adds a placeholder to
        // an empty page, so the list is empty only when an exception was caught there.
        List<IContent> contents = getFeedsList(currentPosition, maxSize);
        return contents;
    }

    @Override
    public boolean hasFeed(String id) {
        // Same LIKE lookup as getFeed, so an id that differs only in ASCII case also counts as
        // present.
        return (getFeed(id) != null ? true : false);
    }

    @Override
    public void markRead(List<IContent> contents) {
        // Builds a quoted, comma-separated list, e.g. ids a and b'c give 'a','b''c', for the IN
        // clause in updateRead. An empty list gives in (), which SQLite accepts and which matches
        // no row.
        StringBuilder idStr = new StringBuilder();
        for (IContent c : contents) {
            if (idStr.length() != 0) {
                idStr.append(",");
            }
            idStr.append("\'").append(escapeQuotes(c.getServerId())).append("\'");
        }
        // updateRead stores 2, not the 1 that markReadContentById writes.
        updateRead(contentResolver, idStr.toString());
    }

    @Override
    public void removeSourceFeeds(@NonNull String sourceId) {
        int res = -1;
        // A null or empty id skips the delete, and res stays -1 in the log. A delete that throws
        // is printed and also leaves -1.
        if (!TextUtils.isEmpty(sourceId)) {
            try {
                res = contentResolver.delete(CONTENT_URI,
                        String.format(_WHERE_FIND_BY_SOURCE_ID, escapeQuotes(sourceId)),
                        null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Timber.d("removeFeedsFromDB: source_id=%s, removed=%d", sourceId, res);
    }

    @Override
    public void updateLoadedTime(long loadedTime) {
        updateLoadedTime(contentResolver, loadedTime);
    }

    @Override
    public List<IContent> getReadContents() {
        // Matches read_mark exactly 1, so rows that markRead set to 2 are not returned.
        return getContentListFromDb(_WHERE_READ_MARK, null);
    }

    @Override
    public void destroy() {
        // Only the attached provider closes the static connection, which affects every instance.
        // getRowCount and clearTable reopen it, but the other paths do not.
        if (getContext() != null && adsDB != null) {
            adsDB.close();
            adsDB = null;
        }
        // Later DAO calls on this instance then take their null-resolver branches.
        contentResolver = null;
    }

    @Override
    public long clearOldContents() {
        // Rows whose date is strictly below the seven-day cutoff are deleted; a row exactly at the
        // cutoff stays.
        long daysAgo = DateUtils.getDateAgo(7);
        long deletedFeedsNum = contentResolver.delete(CONTENT_URI, String.format(Locale.US, _WHERE_DATE_OLDER_THEN_X, daysAgo), null);
        return deletedFeedsNum;
    }

    private boolean shouldAddContent(IContent content) {
        // Compares whole days: a daysAgo of 7 is accepted and 8 is refused. Newer items, and any
        // item for which daysAgo gives a negative count, pass.
        int daysAgo = DateUtils.daysAgo(content.getDate());
        return (daysAgo <= 7);
    }

    @Override
    public long getNotSeenCount() {
        // Counts only the NOT_SEEN ordinal. The page query in getFeedsList also takes seen value
        // 2.
        return CommonUtils.getRowCount(contentResolver, CONTENT_URI, _WHERE_NOT_SEEN, null, null);
    }

    @Override
    public long getAllCount() {
        // A null selection counts every row.
        return CommonUtils.getRowCount(contentResolver, CONTENT_URI, null, null, null);
    }

    @Override
    public long getFromLastLoaded() {
        // The first item of getFeeds(0, 1) can be a not-seen item moved forward or a placeholder,
        // not necessarily the newest stored row.
        List<IContent> feeds = getFeeds(0, 1);
        if (feeds != null && feeds.size() > 0) {
            IContent lastLoaded = feeds.get(0);
            if (lastLoaded != null) {
                // Counts rows whose loaded date equals that item's loaded date exactly.
                return CommonUtils.getRowCount(contentResolver, CONTENT_URI, String.format(_WHERE_FIND_BY_LOADEDTIME, lastLoaded.getLoadedDate()), null, null);
            }
        }
        return 0;
    }

    @Override
    public void updateContent(IContent content) {
        // Writes every mapped field, seen and read mark included, to all rows matching the server
        // id through LIKE. _id and the color columns are not written.
        updateFeed(contentResolver, content);
    }

    /******** Internal methods ********/

    public Cursor getLastAd() {

        // With max() and no GROUP BY, SQLite returns one row whose other columns come from the row
        // with the largest date, so the ORDER BY has one row to sort. On an empty table that row
        // holds nulls. color_bright, color_dark and read_mark are not selected, and the method
        // returns null while adsDB is null.
        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TITLE + ", " + KEY_URL + ", " + KEY_IMAGE_URL + ", " + KEY_SERVER_ID + ", max(" + KEY_DATE + ") " + KEY_DATE + ", " + KEY_TEXTHTML + ", " + KEY_SEEN + ", " + KEY_SOURCE_NAME + ", " + KEY_SOURCE_ID + ", " + KEY_COLOR + ", " + KEY_LOADED_DATE +
                " FROM " + ADS_TABLE + " ORDER BY " + KEY_SERVER_ID + " DESC";

        return adsDB != null ? adsDB.rawQuery(selectQuery, null) : null;
    }


    public long getRowCount() {
        if (adsDB == null) {
            // Reopens the shared database after destroy or a failed open; if the open fails again,
            // adsDB stays null.
            onCreate();
        }
        // count(*) always yields exactly one row, so moveToFirst succeeds, and the count is read
        // as an int.
        Cursor mCount = adsDB.rawQuery("select count(*) from " + ADS_TABLE, null);
        mCount.moveToFirst();
        long count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    public int clearTable() {
        if (adsDB == null) {
            onCreate();
        }
        int res = -1;
        // A null where removes every row and returns their count. On failure the stack trace is
        // printed and -1 is returned.
        try {
            res = adsDB.delete(ADS_TABLE, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The last-update time is reset to 0 even when the delete failed.
        SettingsUtils.setLastUpdateTime(0);
        return res;
    }

    /**
     * Builds a placeholder item that is never stored. The bare grey item (server id hello_content,
     * id -3) is chosen when isFirst is false or Config.IS_OFFLINE is set, and cx is not read in
     * that branch. Otherwise the welcome item (server id empty_content, id -2) takes its source,
     * title and text from resources. The negative ids keep placeholders apart from stored rows,
     * whose ids are positive.
     */
    public static Content getHellowContent(Context cx, boolean isFirst) {
        MaterialDesignUtils.MDColor mdColor;
        Content res = new Content();
        if (!isFirst || Config.IS_OFFLINE) {
            res.setImage(null);
            res.serverId = "hello_content";
            res.title = null;
            res.date = System.currentTimeMillis();
            res.setId(-3L);
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
            res.color = mdColor.color;
        } else {
            res.imageRes1 = "start1.jpg";
            res.imageRes2 = "start1.jpg";
            res.setImage(null);
            res.serverId = "empty_content";
            res.setSource(cx.getString(R.string.hello_lable));
            res.title = cx.getString(R.string.hello_title);
            res.setText(cx.getString(R.string.hello_text));
            res.date = System.currentTimeMillis();
            res.setId(-2L);
            res.color = cx.getResources().getColor(R.color.suprematizm_green_1);
        }
        return res;

    }

    public static Content getHellowContent(Context cx) {
        // The welcome variant is chosen only when the resolver counts zero rows under CONTENT_URI.
        return getHellowContent(cx, (CommonUtils.getRowCount(cx.getContentResolver(), CONTENT_URI) == 0));
    }

    /**
     * Writes read_mark 1 for the row with this _id. Items whose seen value is above 0 and items
     * without a positive id, such as the placeholders, are skipped.
     */
    private static void markReadContentById(Context cx, Content getContent) {
        long id = getContent.getId();
        Timber.d("markReadContentById: id=%s, %s", id, getContent.read);
        if (getContent.seen > 0) return;
        if (id > 0) {
            String selection = KEY_ID + " = ?";
            // The id is bound as a ? argument instead of being formatted into the clause.
            String[] selectionArgs = {"" + id};
            ContentValues values = new ContentValues();
            values.put(KEY_READ_MARK, 1);
            int updatedRowsNum = cx.getContentResolver().update(FeedsCP.CONTENT_URI, values, selection, selectionArgs);
            Timber.d("markReadContentById row was update = %s", updatedRowsNum);
        }
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private List<IContent> getContentListFromDb(String where, String sortOrder) {
        // Returns null here rather than an empty list; getFeed and getFromLastLoaded check for
        // null.
        if (contentResolver == null) {
            Timber.w(" contentResolver is null!!!  getContentListFromDb:where= %s;sortOrder=%s", where, sortOrder);
            return null;
        }
        Timber.v("getContentListFromDb:where= %s ;sortOrder= %s ", where, sortOrder);

        List<IContent> contents = new ArrayList<>();
        IContent c;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    FeedsCP.CONTENT_URI,
                    ADS_PROJECTION,
                    where,
                    null,
                    sortOrder
            );
            if (cursor != null) {
                int res_num = cursor.getCount();
                StringBuilder cbuilder = new StringBuilder(" Columns[");
                int ci = 0;
                for (String columnName : cursor.getColumnNames()) {
                    cbuilder.append(ci).append("-").append(columnName).append(",");
                    ci++;
                }
                cbuilder.append("]");
                if (res_num > 0) {
                    cursor.moveToFirst();
                    // Positions are resolved once, from the first non-empty cursor in any
                    // instance, and reused after that.
                    if (idIndex < 0) {
                        initIndex(cursor);
                    }
                    do {
                        c = new Content();
                        c.setImage(imageIndex > -1 ? cursor.getString(imageIndex) : null);
                        // A missing column yields a default: -13 for the id, 0 for numbers, an
                        // empty string or null for text.
                        c.setId(idIndex > -1 ? cursor.getInt(idIndex) : -13);
                        c.serverId = serverIdIndex > -1 ? cursor.getString(serverIdIndex) : "";
                        c.date = dateIndex > -1 ? cursor.getLong(dateIndex) : 0;
                        c.loadedTime = loadedDateIndex > -1 ? cursor.getLong(loadedDateIndex) : 0;
                        c.seen = seenIndex > -1 ? cursor.getInt(seenIndex) : 0;
                        c.read = readMarkIndex > -1 ? cursor.getInt(readMarkIndex) : 0;
                        c.setUrl(urlIndex > -1 ? cursor.getString(urlIndex) : "");
                        c.title = nameIndex > -1 ? cursor.getString(nameIndex) : "";
                        c.setText(textHtmlIndex > -1 ? cursor.getString(textHtmlIndex) : "");
                        c.setSource(sourceNameIndex > -1 ? cursor.getString(sourceNameIndex) : "");
                        c.setSourceId(sourceIdIndex > -1 ? cursor.getString(sourceIdIndex) : null);
                        c.setServerId(serverIdIndex > -1 ? cursor.getString(serverIdIndex) : "");
                        c.color = colorIndex > -1 ? cursor.getInt(colorIndex) : 0;
                        contents.add(c);
                    } while (cursor.moveToNext());
                }
                // Nulling the reference after closing stops the finally block from closing the
                // cursor again. If an exception is thrown, the finally block closes it instead.
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            // The error is logged, and any items read before the failure are still returned.
            Timber.e(e, "getContentListFromDb error: %s", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return contents;
    }

    /**
     * Builds the visible page from at most max rows with seen 0 or 2, newest first, then adjusts
     * its head. An empty table yields only the welcome placeholder. If the newest item is
     * UNLOCKED, a NOT_SEEN item is moved or fetched to the front, or the bare placeholder goes
     * first when none exists. A page that is still empty gets the bare placeholder.
     */
    private List<IContent> getFeedsList(int position, int max) {
        Timber.v("getFeedsList:");
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! getFeedsList: ");
            return null;
        }
        List<IContent> res = new ArrayList<>();

        List<IContent> contentList = new ArrayList<>();

        int allCount;
        int notSeenCount;
        try {
            // e.g. max 20 sorts by date DESC, seen ASC, _id DESC, with LIMIT 20.
            String order = String.format(Locale.US, _ORDER_NOTSEEN_AND_UNLOCKED_DATE_LIMIT_X, max);
            String where = _WHERE_NOT_SEEN_AND_UNLOCKED;
            // Both counts are taken before the page is read. The not-seen count uses NOT_SEEN
            // alone, so UNLOCKED rows never make it positive.
            notSeenCount = (int) CommonUtils.getRowCount(contentResolver, CONTENT_URI, _WHERE_NOT_SEEN, null, null);
            allCount = (int) CommonUtils.getRowCount(contentResolver, CONTENT_URI, null, null, null);
            contentList = getContentListFromDb(where, order);
            // With no rows at all the welcome placeholder is returned alone, and the head
            // adjustments below are skipped.
            if (allCount == 0) {
                //  no data
                contentList.add(getHellowContent(Appz.getAppContext(), true));
                return contentList;
            }
            int res_num = contentList.size();
            if (res_num == 0) {
                Timber.v("getFeedsList cursor is empty");
            }
            // The head changes only when the newest item is UNLOCKED; a NOT_SEEN newest item
            // already stands first.
            if (contentList.size() > 0 && contentList.get(0).getSeen() == SeenType.UNLOCKED.ordinal()) {
                boolean isAddedFirst = false;

                if (notSeenCount > 0) {
                    //  put a not seen item first
                    for (IContent c : contentList) {
                        if (c.getSeen() == SeenType.NOT_SEEN.ordinal()) {
                            Timber.v("getFeedsList notSeenCount=%s > 0. Move not seen %s to the first.", notSeenCount, c);
                            // Removing inside the for-each works only because the loop breaks
                            // right after. Iterating on would throw
                            // ConcurrentModificationException.
                            contentList.remove(c);
                            contentList.add(0, c);
                            isAddedFirst = true;
                            break;
                        }
                    }
                    if (!isAddedFirst) {
                        // Newer rows with other seen values can fill all max places. The newest
                        // NOT_SEEN row is then fetched and put first, so the list holds max + 1
                        // items.
                        List<IContent> notSeenFirst = getContentListFromDb(_WHERE_NOT_SEEN, _ORDER_DATE_FIRST);
                        if (notSeenFirst != null && notSeenFirst.size() > 0) {
                            contentList.add(0, notSeenFirst.get(0));
                            Timber.v("getFeedsList notSeenCount=%s > 0. Add not seen %s to the first.", notSeenCount, notSeenFirst.get(0));
                        }
                    }

                } else {
                    // No NOT_SEEN row exists, so the bare placeholder leads. getContext() may be
                    // null on a DAO instance, and that branch does not read it.
                    contentList.add(0, getHellowContent(getContext(), false));
                }
            }

            // Rows exist, but none has seen 0 or 2, so the page is empty and the bare placeholder
            // fills it.
            if (contentList.size() == 0) {
                contentList.add(0, getHellowContent(getContext(), false));
            }
            res.addAll(contentList);
        } catch (Exception e) {
            // res is filled only on the last step, so any failure returns an empty list, not null.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Resolves each position by column name. A missing column logs an error and leaves -1, which
     * the reader maps to a default. colorBrIndex and colorDrkIndex are not set here and stay -1.
     */
    private void initIndex(Cursor cursor) {
        if (cursor != null) {
            dateIndex = cursor.getColumnIndex(KEY_DATE);
            if (dateIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_DATE = -1, no column with title:" + KEY_DATE);
            }
            loadedDateIndex = cursor.getColumnIndex(KEY_LOADED_DATE);
            if (loadedDateIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_LOADED_DATE = -1, no column with title:" + KEY_LOADED_DATE);
            }
            idIndex = cursor.getColumnIndex(KEY_ID);
            if (idIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_ID = -1, no column with title:" + KEY_ID);
            }
            serverIdIndex = cursor.getColumnIndex(KEY_SERVER_ID);
            if (serverIdIndex < 0) {
                Timber.e("index of AdsContentProvider.SERVER_ID_INDEX = -1, no column with title:" + KEY_SERVER_ID);
            }
            imageIndex = cursor.getColumnIndex(KEY_IMAGE_URL);
            if (imageIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_IMAGE_URL = -1, no column with title:" + KEY_IMAGE_URL);
            }
            urlIndex = cursor.getColumnIndex(KEY_URL);
            if (urlIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_URL = -1, no column with title:" + KEY_URL);
            }
            sourceNameIndex = cursor.getColumnIndex(KEY_SOURCE_NAME);
            if (sourceNameIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SOURCE_NAME = -1, no column with title:" + KEY_SOURCE_NAME);
            }
            sourceIdIndex = cursor.getColumnIndex(KEY_SOURCE_ID);
            if (sourceIdIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SOURCE_ID = -1, no column with title:" + KEY_SOURCE_ID);
            }
            nameIndex = cursor.getColumnIndex(KEY_TITLE);
            if (nameIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_TITLE = -1, no column with title:" + KEY_TITLE);
            }
            textHtmlIndex = cursor.getColumnIndex(KEY_TEXTHTML);
            if (textHtmlIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_TEXTHTML = -1, no column with title:" + KEY_TEXTHTML);
            }
            colorIndex = cursor.getColumnIndex(KEY_COLOR);
            if (colorIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_COLOR = -1, no column with title:" + KEY_COLOR);
            }
            seenIndex = cursor.getColumnIndex(KEY_SEEN);
            if (seenIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_SEEN = -1, no column with title:" + KEY_SEEN);
            }
            readMarkIndex = cursor.getColumnIndex(KEY_READ_MARK);
            if (readMarkIndex < 0) {
                Timber.e("index of AdsContentProvider.KEY_READ_MARK = -1, no column with title:" + KEY_READ_MARK);
            }
        }
    }

    /**
     * Looks for a row with a matching server id first and inserts only when none is found. Returns
     * the new row id, or -1 when the resolver is missing, the id already exists or the insert
     * fails. seen and read_mark take the table defaults, and no color is written.
     */
    private long addFeed(ContentResolver contentResolver, IContent c) {
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! addFeed: ");
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_IMAGE_URL, c.getImage());
        values.put(FeedsCP.KEY_TITLE, c.getTitle());
        values.put(FeedsCP.KEY_URL, c.getUrl());
        values.put(FeedsCP.KEY_DATE, c.getDate());
        values.put(FeedsCP.KEY_TEXTHTML, c.getText());
        values.put(FeedsCP.KEY_SOURCE_NAME, c.getSource());
        values.put(FeedsCP.KEY_SOURCE_ID, c.getSourceId());
        values.put(FeedsCP.KEY_SERVER_ID, c.getServerId());
        values.put(FeedsCP.KEY_LOADED_DATE, c.getLoadedDate());
        long result = -1;
        Timber.v("Adding feed: %s, date=%s, image=%s, loadedDate=%s", c, c.getDate(), c.getImage(), c.getLoadedDate());
        try {
            Cursor cursor = contentResolver.query(
                    FeedsCP.CONTENT_URI,
                    ADS_PROJECTION,
                    String.format(_WHERE_FIND_BY_SERVER_ID, escapeQuotes(c.getServerId())),
                    null,
                    null
            );
            // For a duplicate the cursor is closed and result stays -1.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                Timber.d("Adding feed: contains with this id %s", c.getServerId());
            } else {
                Uri row = contentResolver.insert(FeedsCP.CONTENT_URI, values);
                // e.g. .../ads/42 split on / has 42 as its last part, which becomes the row id. An
                // id past the int range makes parseInt throw, and the generic catch returns -1.
                String[] strings = row.toString().split("/");
                result = Integer.parseInt(strings[strings.length - 1]);
                Timber.d("Adding feed: Inserted row uri %s, parsed id=%d", row, result);
                cursor.close();
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
            result = -1;
        } catch (Exception ex) {
            Timber.e(ex, "Adding %s failed.", c);
            result = -1;
        }

        return result;
    }

    /**
     * Returns the count of updated rows, 0 when no server id matched, or -1 when the resolver is
     * missing or the update threw.
     */
    private long updateFeed(ContentResolver contentResolver, IContent c) {
        if (contentResolver == null) {
            Timber.e("contentResolver == null!!! updateFeed: ");
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_IMAGE_URL, c.getImage());
        values.put(FeedsCP.KEY_TITLE, c.getTitle());
        values.put(FeedsCP.KEY_URL, c.getUrl());
        values.put(FeedsCP.KEY_DATE, c.getDate());
        values.put(FeedsCP.KEY_TEXTHTML, c.getText());
        values.put(FeedsCP.KEY_SOURCE_NAME, c.getSource());
        values.put(FeedsCP.KEY_SOURCE_ID, c.getSourceId());
        values.put(FeedsCP.KEY_SERVER_ID, c.getServerId());
        values.put(FeedsCP.KEY_LOADED_DATE, c.getLoadedDate());
        values.put(FeedsCP.KEY_SEEN, c.getSeen());
        values.put(FeedsCP.KEY_READ_MARK, c.getRead());

        long result = -1;
        Timber.v("updateFeed: [%s]", c);
        try {
            result = contentResolver.update(FeedsCP.CONTENT_URI, values, String.format(_WHERE_FIND_BY_SERVER_ID, escapeQuotes(c.getServerId())), null);
            if (result == 0) {
                Timber.w("updateFeed: failed : no rows updated");
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Timber.e(ex, "updateFeed %s failed.", c);
        }

        return result;
    }

    /**
     * Addresses the row through its id in the URI, and the values also write that same id into
     * _id. Returns the updated count, or -1 on a general failure. On a constraint failure it
     * returns the feed id, because result starts as that id and that catch leaves it.
     */
    private static long updateColors(ContentResolver contentResolver, Content feed) {

        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_ID, feed.getId());
        values.put(FeedsCP.KEY_COLOR, feed.color);

        Timber.d("Update Colors feed id = %s, date=%s, title=%s", feed.getId(), feed.title, feed.date);
        long result = feed.getId();
        try {
            Uri notificationsIUri = ContentUris.withAppendedId(FeedsCP.CONTENT_URI, feed.getId());
            result = contentResolver.update(notificationsIUri, values, null, null);
        } catch (SQLiteConstraintException ex) {
        } catch (Exception ex) {
            Timber.e(ex, "Update Colors %s failed.", feed.getId());
            result = -1;
        }
        return result;
    }

    /**
     * Sets read_mark to 2 on every row whose server id is in the list. The ids are placed into the
     * clause as text, so they must already be quoted and escaped as markRead does. Returns the
     * updated count, or -1 when the update threw.
     */
    private static long updateRead(ContentResolver contentResolver, String ids) {

        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_READ_MARK, 2);

        String where = FeedsCP.KEY_SERVER_ID + " in (" + ids + ")";

        Timber.v("Update Read feed ids = %s ", ids);
        long result = -1;
        try {
            Uri notificationsIUri = FeedsCP.CONTENT_URI;
            result = contentResolver.update(notificationsIUri, values, where, null);
        } catch (SQLiteConstraintException ex) {
            Timber.e(ex, "Update Read  %s failed.", ids);
        } catch (Exception ex) {
            Timber.e(ex, "Update Read  %s failed.", ids);
            result = -1;
        }
        return result;
    }

    /**
     * Raises loaded_date to loadedTime on each row where it is lower and leaves higher values
     * alone. Rows with a null loaded_date fail the < test and stay null.
     */
    private long updateLoadedTime(ContentResolver contentResolver, long loadedTime) {

        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_LOADED_DATE, loadedTime);
        String where = FeedsCP.KEY_LOADED_DATE + " < " + loadedTime + " ";

        Timber.d("Update Loaded time feed ids = %s", loadedTime);
        long result = -1;
        try {
            Uri notificationsIUri = FeedsCP.CONTENT_URI;
            result = contentResolver.update(notificationsIUri, values, where, null);
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
            Timber.e("Update Loaded time  " + loadedTime + " failed.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Timber.e("Update Loaded time  " + loadedTime + " failed.");
            result = -1;
        }
        return result;
    }
}
