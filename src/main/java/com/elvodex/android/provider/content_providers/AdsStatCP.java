package com.elvodex.android.provider.content_providers;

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

/**
 * This class represents ad statistics in content provider.
 */
public class AdsStatCP extends ContentProvider {

    private static final String TAG = AdsStatCP.class.getName();

    /**
     * Projection table field
     */
    public final static String KEY_ID = "_id";
    public final static String KEY_AD_ID = "ad_id";
    public final static String KEY_SERVER_ID = "serverId";
    public final static String KEY_ACTION = "action";
    public final static String KEY_VALUE = "value";
    public final static String KEY_TIME = "time";
    public final static String KEY_SENT_STATUS = "sent_status";

    /**
     * Projection used for table columns
     */
    public final static String[] ADS_STATS_PROJECTION =
            new String[] {KEY_ID, KEY_SERVER_ID, KEY_AD_ID, KEY_ACTION, KEY_VALUE, KEY_SENT_STATUS, KEY_TIME
            };

    /**
     * Uri Constants
     */

    private static final String ADS_STATS_AUTHORITY = "com.elvodex.provider.ads_stats";

    private static final String ADS_STATS_URI = "content://" + ADS_STATS_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse(ADS_STATS_URI + "/stats");

    public static final Uri CONTENT_URI_LAST_MESSAGES = Uri.parse(ADS_STATS_URI + "/stats_last");

    /**
     * Database Constants
     */
    private static final String DATABASE_NAME = "stats.db";

    private static final int DATABASE_VERSION = 1;

    private static final String STATS_TABLE = "ads_stats";

    /**
     * Table schema; a change here needs a DATABASE_VERSION bump, since onCreate only runs for a
     * new database.
     */
    private static final String DATABASE_CREATE =
            "create table " + STATS_TABLE + " (" +
                    KEY_ID + " INTEGER primary key autoincrement, " +
                    KEY_AD_ID + " INTEGER, " +
                    KEY_SERVER_ID + " INTEGER, " +
                    KEY_ACTION + " INTEGER, " +
                    KEY_VALUE + " INTEGER, " +
                    KEY_SENT_STATUS + " INTEGER, " +
                    KEY_TIME + " LONG " +
                    "); ";

    /**
     * Uri Matcher
     */
    private static final int ADS_STATS = 1;
    private static final int STAT_ID = 2;
    private static final int LAST_STAT = 3;


    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ADS_STATS_AUTHORITY, "stats", ADS_STATS);
        uriMatcher.addURI(ADS_STATS_AUTHORITY, "stats/*", STAT_ID);
        uriMatcher.addURI(ADS_STATS_AUTHORITY, "stats_last", LAST_STAT);
    }


    /**
     * Database helper for creating/open db
     */
    private static class AdsStatsDatabaseHelper extends SQLiteOpenHelper {

        public AdsStatsDatabaseHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creating Table in Database
         * @param db SQLiteDatabase
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failed create is only printed, so the database can open with no table and later
            // queries fail instead.
            try {
                Log.w(TAG, "onCreate database ");
                db.execSQL(DATABASE_CREATE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * This method is called when database needs to be upgraded.
         * @param db SQLiteDatabase.
         * @param oldVersion Current version of database.
         * @param newVersion New version of database.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Upgrades discard all stored stats and rebuild the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + STATS_TABLE);
            onCreate(db);

        }
    }


    /**
     * Invoked by the content resolver to obtain access to a ContentProvider.
     * It initializes table creation logic.
     * @return true if the database was opened.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        AdsStatsDatabaseHelper dbHelper = new AdsStatsDatabaseHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);

        try {
            // Opens or creates the database now, so errors appear at provider start rather than on
            // first query.
            adsDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            adsDB = null;
            Log.e(TAG, "Database Opening exception");
            ex.printStackTrace();
        }
        // Returning false marks the provider as failed to load when the database could not be
        // opened.
        return adsDB == null ? false : true;
    }

    /**
     * It triggers when to get type of uri.
     * @param _uri Table Uri.
     * @return Table Type
     */
    @Override
    public String getType(Uri _uri) {

        switch (uriMatcher.match(_uri)) {
            case ADS_STATS:
                return "vnd.android.cursor.dir/vnd.swipe.ads_stats";
            case STAT_ID:
                return "vnd.android.cursor.item/vnd.swipe.ads_stats";
            case LAST_STAT:
                return "vnd.android.cursor.dir/vnd.swipe.ads_stats_last";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + _uri);
        }
    }

    /** Cursor query - Handles all the query requests and callback task.
     * @param _uri Uri
     * @param _projection projection
     * @param _selection selection criteria
     * @param _selectionArgs selection Args
     * @param _sortOrder Sort query
     * @return  Returns Cursor Object
     */
    @Override
    public Cursor query(Uri _uri, String[] _projection, String _selection,
                        String[] _selectionArgs, String _sortOrder) {

        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(STATS_TABLE);

        switch (uriMatcher.match(_uri)) {
            case STAT_ID:
                // Limits the query to the row whose id equals the escaped last path segment, e.g.
                // "stats/7" gives _id='7'.
                qb.appendWhere(KEY_ID + "=");
                qb.appendWhereEscapeString(_uri.getPathSegments().get(1));
            // STAT_ID falls through here so the id filter combines with the caller's selection and
            // ordering.
            case ADS_STATS:
            default:
                String orderBy;
                if (TextUtils.isEmpty(_sortOrder)) {
                    // Default ordering groups rows by ad, then by insertion order.
                    orderBy = KEY_AD_ID +" ASC, " + KEY_ID + " ASC";
                } else {
                    orderBy = _sortOrder;
                }

                c = qb.query(adsDB, _projection, _selection,
                        _selectionArgs, null, null, orderBy);
                // Lets cursors from this URI refresh when notifyChange is sent for it.
                c.setNotificationUri(getContext().getContentResolver(), _uri);
                break;
            case LAST_STAT:
              // This cursor gets no notification URI and may be null when the database is not
              // open.
              c = getLastContactsMessages();
        }
        return c;

    }

    /**
     * It triggers when to insert data into table.
     * @param _uri Table Uri
     * @param _initialValues Data.
     * @return Uri of the inserted row.
     */
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        // The null column hack lets an empty ContentValues still insert a row of nulls.
        long rowID = adsDB.insert(STATS_TABLE, "not_null", _initialValues);
        // SQLite returns -1 on failure; row ids start at 1, so only positive ids count as
        // inserted.
        if (rowID > 0) {
            // The returned URI always points under CONTENT_URI regardless of the URI passed in.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + _uri);
    }


    /**
     * It is triggers when to delete data in database table.
     * @param uri Uri.
     * @param where SQL Condition.
     * @param whereArgs Data
     * @return Number of deleted rows.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;

        switch (uriMatcher.match(uri)){
            case ADS_STATS:
                count = adsDB.delete(STATS_TABLE, where, whereArgs);
                break;
            case STAT_ID:
                String segment = uri.getPathSegments().get(1);
                count = adsDB.delete(STATS_TABLE,
                        KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment) +
                                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' :
                                ""), whereArgs);
                break;
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);

        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * It triggers when to update data in database table.
     * @param uri Uri.
     * @param values Table values.
     * @param where SQL Condition.
     * @param whereArgs Data
     * @return Number of updated rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;

        switch (uriMatcher.match(uri)){
            case ADS_STATS:
                count = adsDB.update(STATS_TABLE, values, where, whereArgs);
                break;
            case STAT_ID:
                String segment = uri.getPathSegments().get(1);
                count = adsDB.update(STATS_TABLE,
                        values,
                        KEY_ID + "=" + DatabaseUtils.sqlEscapeString(segment) +
                                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' :
                                        ""), whereArgs);
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return count;

    }

    /**
     *  Returns the stat row with the latest time
     * @return Cursor Object.
     */
    public Cursor getLastContactsMessages() {
        // max() with plain columns is an aggregate query, so it returns a single row whose other
        // columns come from the row holding the latest time; the ORDER BY has no effect on one
        // row.
        return adsDB != null ? adsDB.rawQuery(
                "SELECT " + KEY_ID + ", " + KEY_SERVER_ID + ", " + KEY_AD_ID + ", " + KEY_ACTION +  ", "
                        + KEY_VALUE + ", "  + KEY_SENT_STATUS +  ", "
                        + "max(" + KEY_TIME + ") "
                        + KEY_TIME + " FROM " + STATS_TABLE
                        + " ORDER BY " + KEY_SERVER_ID + " DESC", null
        ) : null;
    }

    /**
     * Opens the database first when it is not yet open; if opening fails again the query below
     * throws on null.
     */
    public long getRowCount() {
        if (adsDB == null) {
         onCreate();
        }

        Cursor mCount= adsDB.rawQuery("select count(*) from " + STATS_TABLE, null);
        mCount.moveToFirst();
        // Read as int, so counts above the int range would be truncated before widening to long.
        long count= mCount.getInt(0);
        mCount.close();
        return count;
    }

    /**
     * Static, so every provider instance in the process shares one handle, and each onCreate
     * replaces it.
     */
    private static SQLiteDatabase adsDB;
}
