/*
 * Exposes one SQLite table of ad statistics through a ContentProvider. onCreate opens the database
 * into a static handle, and query, insert, update and delete all use that handle. A UriMatcher
 * maps three paths to codes, and each operation branches on the code: the whole stats collection,
 * a single row by id, and a "stats_last" path. Writes send resolver notifications, and query
 * registers its cursors for them, so those cursors are told to reload. The handle is static and
 * shared by every instance in the process, so whichever onCreate ran last decides which database
 * object is used.
 */
package com.lantaro.core.provider.content_providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class AdsStatCP extends ContentProvider {

    // Fields in the provider
    public static final String KEY_ID = "_id";
    /**
     * Column names; the same constants build the CREATE TABLE statement and ADS_STATS_PROJECTION,
     * so renaming one changes both the schema and the projection.
     */
    public static final String KEY_SERVER_ID = "serverId";
    public static final String KEY_AD_ID = "ad_id";
    public static final String KEY_ACTION = "action";
    public static final String KEY_VALUE = "value";
    public static final String KEY_SENT_STATUS = "sent_status";

    /**
     * The schema declares this column as LONG, which SQLite gives numeric affinity, so
     * whole-number values are stored as integers.
     */
    public static final String KEY_TIME = "time";


    // Database details
    private static final String DATABASE_NAME = "stats.db";
    /**
     * Raising this number makes the helper run onUpgrade, which drops the table and every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String STATS_TABLE = "ads_stats";
    /**
     * Static and shared by all instances; set to null when opening fails, a case that
     * getLastContactsMessages and getRowCount test for.
     */
    private static SQLiteDatabase adsDB;
    private static final String TAG = AdsStatCP.class.getName();

    // URI details
    public static final Uri CONTENT_URI = Uri.parse("content://com.elvodex.provider.ads_stats/stats");
    /**
     * Routes query to getLastContactsMessages instead of the general table query.
     */
    public static final Uri CONTENT_URI_LAST_MESSAGES = Uri.parse("content://com.elvodex.provider.ads_stats/stats_last");
    public static final String[] ADS_STATS_PROJECTION = new String[] { KEY_ID, KEY_SERVER_ID, KEY_AD_ID, KEY_ACTION, KEY_VALUE, KEY_SENT_STATUS, KEY_TIME };
    /**
     * Match codes returned by uriMatcher; each switch below branches on them.
     */
    private static final int ADS_STATS = 1;
    private static final int STAT_ID = 2;
    private static final int LAST_STAT = 3;

	private static final UriMatcher uriMatcher;
	static {
		// An unmatched URI gives NO_MATCH; getType, delete and update throw on it, while query's
		// default branch reads the whole table.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats", ADS_STATS);
		// "*" matches any single segment, not only digits; the segment is always escaped as a
		// string literal before it reaches SQL.
		uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats/*", STAT_ID);
		uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats_last", LAST_STAT);
	}

    // Creates a database
    private static class AdsStatsDatabaseHelper extends SQLiteOpenHelper {

        /**
         * AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so a URI built by insert
         * keeps pointing at one row.
         */
        private static final String DATABASE_CREATE = "create table " + STATS_TABLE + " ("
            + KEY_ID + " INTEGER primary key autoincrement, "
            + KEY_AD_ID + " INTEGER, "
            + KEY_SERVER_ID + " INTEGER, "
            + KEY_ACTION + " INTEGER, "
            + KEY_VALUE + " INTEGER, "
            + KEY_SENT_STATUS + " INTEGER, "
            + KEY_TIME + " " + "LONG" + " ); ";

        public AdsStatsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Exceptions from creating the table are printed and not rethrown, so SQLiteOpenHelper
            // still finishes opening the database.
            try {
                Log.w(TAG, "onCreate database ");
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
            // The upgrade keeps no data: the table is dropped and then rebuilt empty by onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + STATS_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        AdsStatsDatabaseHelper dbHelper = new AdsStatsDatabaseHelper(context, DATABASE_NAME, null,
            DATABASE_VERSION);
        try {
            // On the first open the helper creates or upgrades the schema, so this call can run
            // onCreate or onUpgrade above.
            adsDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            adsDB = null;
            Log.e(TAG, "Database Opening exception");
            ex.printStackTrace();
        }
        // Returning false reports to the platform that the provider failed to start.
        return (adsDB == null) ? false : true;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (uriMatcher.match(uri)) {
            case ADS_STATS:
                // Collection and single-row paths get the dir and item MIME types; the "last" path
                // is reported as a dir type.
                mimeType = "vnd.android.cursor.dir/vnd.swipe.ads_stats";
                break;
            case STAT_ID:
                mimeType = "vnd.android.cursor.item/vnd.swipe.ads_stats";
                break;
            case LAST_STAT:
                mimeType = "vnd.android.cursor.dir/vnd.swipe.ads_stats_last";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(STATS_TABLE);

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case LAST_STAT:
                // This branch skips the builder: projection, selection, selectionArgs and sort are
                // ignored, no notification URI is set, and the result is null when the database is
                // not open.
                cursor = getLastContactsMessages();
                break;
            case STAT_ID:
                // There is no break here, so the id filter falls through into the general query
                // and is combined with the caller's selection; for stats/5 with selection
                // "action=2" rows must match both _id='5' and action=2.
                qb.appendWhere(KEY_ID + "=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            default:
                String orderBy;
                if (TextUtils.isEmpty(sort)) {
                    // The default order keeps all rows of one ad together, oldest insert first.
                    orderBy = "ad_id ASC, _id ASC";
                } else {
                    orderBy = sort;
                }
                cursor = qb.query(adsDB, projection, selection, selectionArgs, null, null, orderBy);
                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        // Insert the new row, will return the row number if successful
        long rowID = adsDB.insert(STATS_TABLE, "not_null", _initialValues);

        // Return a URI to the newly inserted row on success
        if (rowID > 0) {
            // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so
            // rowID > 0 separates success; observers are notified on the new row's URI.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        // A failed insert throws instead of returning null.
        throw new SQLException("Failed to insert row into " + _uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;

        switch (uriMatcher.match(uri)) {
            case STAT_ID:
                // The caller's where is wrapped in parentheses so its OR terms cannot widen the id
                // match; for id 7 and where "a=1 OR b=2" the clause becomes _id='7' AND (a=1 OR
                // b=2).
                String segment = uri.getPathSegments().get(1);
                count = adsDB.delete(
                    STATS_TABLE,
                    KEY_ID
                        + "="
                        + DatabaseUtils.sqlEscapeString(segment)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs
                );
                break;
            case ADS_STATS:
                // With a null where, SQLiteDatabase.delete removes every row in the table.
                count = adsDB.delete(STATS_TABLE, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Notification goes to the URI that was passed in, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case STAT_ID:
                String segment = uri.getPathSegments().get(1);
                // Builds the same escaped id clause as delete, combined with the caller's where.
                count = adsDB.update(STATS_TABLE, values, KEY_ID
                            + "="
                            + DatabaseUtils.sqlEscapeString(segment)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );
                break;
            case ADS_STATS:
                count = adsDB.update(STATS_TABLE, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Get last stats
     *
     * @return Cursor, or null if the database is not open
     */
    public Cursor getLastContactsMessages() {
       // max(time) without GROUP BY is an aggregate, so at most one row comes back; SQLite fills
       // the other columns from the row that holds the largest time. On an empty table it still
       // returns one row, whose columns are null.
       return adsDB != null ? adsDB.rawQuery("SELECT _id, serverId, ad_id, action, value, sent_status, max(time) time FROM ads_stats ORDER BY serverId DESC", null) : null;
    }

    /**
     * Get stat rows count
     * @return number of rows in the stats table
     */
    public long getRowCount() {
        // Reopens lazily when the handle is null, reusing the provider's own onCreate.
        if (adsDB == null) onCreate();
        long count;

        Cursor mCount= adsDB.rawQuery("select count(*) from " + STATS_TABLE, null);
        mCount.moveToFirst();
        // count(*) is read as an int and then widened to long.
        count= mCount.getInt(0);
        mCount.close();
        return count;
    }
}
