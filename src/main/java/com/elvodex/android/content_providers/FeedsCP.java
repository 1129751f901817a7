/*
 * Serves the app's feed items from one SQLite table through a ContentProvider, and adds static
 * helpers that read and change those rows through the ContentResolver. The provider side opens the
 * database once into a static handle; query, insert, update and delete match the URI, then run SQL
 * against that handle. Every write notifies the ContentResolver, and query cursors register for
 * notifications on their URI, so open cursors are told to refresh. The static helpers turn cursor
 * rows into Content objects and build the ordered list the feed shows, adding greeting or
 * placeholder items when there is nothing to show. They also track the seen and read state, and
 * call SSApiService.loadFeeds when few unseen items are left.
 */
package com.elvodex.android.content_providers;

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

import com.elvodex.android.Constants;
import com.elvodex.android.R;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.models.Content;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.MaterialDesignUtils;
import com.elvodex.android.utils.VLog;

import java.util.ArrayList;
import java.util.List;

public class FeedsCP extends ContentProvider {

    private static final String tag = FeedsCP.class.getName();

    private static final String DATABASE_NAME = "feeds.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * the table and every stored feed row before recreating it.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * Used only in onUpgrade, where it is passed to DROP TABLE IF EXISTS as a table name, not
     * opened as a database file.
     */
    private static final String OLD_DATABASE_NAME = "ads.db";


    /**
     * The same table name is also written out by hand inside the SQL in getLastAd, so renaming it
     * means changing both places.
     */
    private static final String ADS_TABLE = "feeds";

    /**
     * UriMatcher codes. ADS is the whole table, AD_ID is one row picked by the last path segment,
     * and LAST_AD is the single-row query served by getLastAd.
     */
    private static final int ADS = 1;

    private static final int AD_ID = 2;

    private static final int LAST_AD = 3;

    /**
     * Static, so every provider instance in the process shares one handle. It is null when opening
     * failed in onCreate, and getRowCount and clearTable retry the open in that case.
     */
    private static SQLiteDatabase adsDB;

    public static final String KEY_ID = "_id";

    public static final String KEY_SERVER_ID = "server_id";

    public static final String KEY_TITLE = "title";

    public static final String KEY_URL = "ad_url";

    public static final String KEY_IMAGE_URL = "image_url";

    public static final String KEY_DATE = "date";

    public static final String KEY_TEXTHTML = "textHtml";

    /**
     * Values used in this code: 0 means not seen and 1 means seen; 2 is logged as "UNLOCKED" and
     * is listed together with 0 in the main feed query; setSeenContentById returns early for a row
     * whose value is already 3.
     */
    public static final String KEY_SEEN = "seen";

    public static final String KEY_SOURCE_ID = "source_id";

    public static final String KEY_SOURCE_NAME = "source_name";

    public static final String KEY_COLOR = "color";

    public static final String KEY_COLOR_BRIGHT = "color_bright";

    public static final String KEY_COLOR_DARK = "color_dark";

    /**
     * Set to 1 by markReadContentById; the table default is 0.
     */
    public static final String KEY_READ_MARK = "read_mark";

    /**
     * Rows are grouped by equal values of this column. The "load more" checks count the rows that
     * share the newest row's value.
     */
    public static final String KEY_LOADED_DATE = "loaded_date";

    /**
     * The authority in both URIs must equal the one registered with uriMatcher below, or match()
     * returns NO_MATCH.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.elvodex.provider.ads/ads");

    public static final Uri CONTENT_URI_LAST_MESSAGES = Uri
            .parse("content://com.elvodex.provider.ads/ads_last");

    /**
     * The 15 columns requested by the static list and by-id readers; they map onto Content fields
     * by column name, not by position.
     */
    public static final String[] ADS_PROJECTION = new String[]{KEY_ID,
            KEY_SERVER_ID , KEY_TITLE, KEY_URL, KEY_IMAGE_URL, KEY_DATE, KEY_TEXTHTML,
            KEY_SEEN, KEY_SOURCE_NAME, KEY_SOURCE_ID, KEY_COLOR, KEY_COLOR_BRIGHT, KEY_COLOR_DARK,KEY_READ_MARK, KEY_LOADED_DATE};

    private static final UriMatcher uriMatcher;

    static {
        // NO_MATCH is the value returned for URIs that no pattern below fits.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads", ADS);
        // The "*" wildcard accepts any single segment, so the row id is read as text and escaped
        // before it goes into SQL.
        uriMatcher.addURI("com.elvodex.provider.ads", "ads/*", AD_ID);
        uriMatcher.addURI("com.elvodex.provider.ads", "ads_last", LAST_AD);
    }

    /**
     * Creates the feeds table on first open, and on any version change drops it and rebuilds it
     * empty.
     */
    private static class AdsDatabaseHelper extends SQLiteOpenHelper {
        // Database creation sql statement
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

        public AdsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // An error while creating the table is only printed, so the open still succeeds, and
            // later queries fail when the table is missing.
            try {
                Log.w(tag, "onCreate database ");
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(tag, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // The table is dropped before onCreate runs, so no column migration happens and all
            // old rows are lost on any upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + OLD_DATABASE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE);
            // Rebuilding through onCreate keeps a single definition of the schema in
            // DATABASE_CREATE.
            onCreate(db);
        }
    }

    /**
     * Opens, or creates and upgrades, the database and stores it in the static adsDB. Returns
     * false when opening throws SQLiteException, in which case adsDB stays null.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        AdsDatabaseHelper dbHelper = new AdsDatabaseHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        try {
            // getWritableDatabase is the call that runs the helper's onCreate or onUpgrade when
            // the stored version differs from DATABASE_VERSION.
            adsDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            adsDB = null;
            Log.e(tag, "Database Opening exception");
            e.printStackTrace();
        }
        return adsDB == null ? false : true;
    }

    /**
     * Maps each matched URI to a directory or single-item MIME type; any other URI throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        // Return a string that identifies the MIME type
        // for a Content Provider URI
        switch (uriMatcher.match(uri)) {
            case ADS:
                return "vnd.android.cursor.dir/vnd.swipe.ads";
            case AD_ID:
                return "vnd.android.cursor.item/vnd.swipe.ads";
            case LAST_AD:
                return "vnd.android.cursor.dir/vnd.swipe.ads_last";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Answers ads, ads/<id> and ads_last. The single-row case adds an _id filter and then shares
     * the table query path with the list case.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sort) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ADS_TABLE);
        // If this is a row query, limit the result set to the passed in row.
        Cursor c = null;
        // Any URI other than ads_last, including ones that match nothing, runs the table query in
        // the default branch.
        switch (uriMatcher.match(uri)) {
            case AD_ID:
                // This case has no break on purpose: after adding "_id='<segment>'" to the WHERE
                // clause it falls through into default, which runs the query together with any
                // caller selection.
                qb.appendWhere(KEY_ID + "=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            default:
                // If no sort order is specified use the default
                String orderBy;

                // With no sort given, rows come oldest first, and _id breaks ties between equal
                // dates. Callers also pass strings such as "date DESC LIMIT 1"; that works because
                // the builder pastes the sort text straight after ORDER BY.
                if (TextUtils.isEmpty(sort))
                    orderBy = KEY_DATE + " ASC," + KEY_ID
                            + " ASC";
                else
                    orderBy = sort;

                // Apply the query to the underlying database.
                c = qb.query(adsDB, projection, selection, selectionArgs, null, null, orderBy);

                // Register the contexts ContentResolver to be notified if
                // the cursor result set changes.
                c.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            // This branch does not register a notification URI on the cursor, and it can return
            // null when the database failed to open.
            case LAST_AD:
                c = getLastAd();
                break;
        }

        // Return a cursor to the query result.
        return c;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        // Insert the new row, will return the row number if successful.
        long rowID = adsDB.insert(ADS_TABLE, "not_null", _initialValues);

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success. Observers are told about the new row's URI.
        if (rowID > 0) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;

        }

        // Callers of insert get this exception instead of a null Uri when the row was not stored.
        throw new SQLException("Failed to insert row into " + _uri);
    }

    /**
     * Deletes by caller filter for ads, or by id plus an optional filter for ads/<id>. Returns the
     * number of rows removed, and throws for ads_last or unknown URIs.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {

            case ADS:
                count = adsDB.delete(ADS_TABLE, where, whereArgs);
                break;
            case AD_ID:
                // The id segment is quoted with sqlEscapeString, and the caller's clause is
                // wrapped in parentheses so an OR inside it cannot widen the match. For example
                // ads/7 with "seen = 0" becomes "_id='7' AND (seen = 0)".
                String segment = uri.getPathSegments().get(1);
                count = adsDB.delete(ADS_TABLE, KEY_ID
                        + "="
                        + DatabaseUtils.sqlEscapeString(segment)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                        : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers of the given URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Uses the same URI rules as delete; the static helpers below update through CONTENT_URI with
     * an "_id = ?" filter rather than through ads/<id>.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        int count = 0;
        switch (uriMatcher.match(uri)) {
            case ADS:
                count = adsDB.update(ADS_TABLE, values, where, whereArgs);
                break;
            case AD_ID:
                // Built the same way as in delete: the escaped id is ANDed with the caller's
                // clause in parentheses, and whereArgs fill only the "?" marks in that clause.
                String segment = uri.getPathSegments().get(1);
                count = adsDB.update(
                        ADS_TABLE,
                        values,
                        KEY_ID
                                + "="
                                + DatabaseUtils.sqlEscapeString(segment)
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // This notification is what makes cursors registered in query refresh after seen or read
        // flags change.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * Runs one aggregate query with no GROUP BY, so SQLite returns a single row, and its bare
     * columns are taken from the row that holds the largest date. Returns null when the database
     * is not open.
     */
    public Cursor getLastAd() {
        Cursor c = null;
        if (adsDB != null) {
            c = adsDB
                    .rawQuery(
                            "SELECT _id, title, ad_url, image_url, server_id, max(date) date, textHtml, seen, source_name, source_id, color, loaded_date FROM feeds ORDER BY server_id DESC",
                            null);
        }
        return c;
    }

    /**
     * Opens the database first if the static handle is still null. count(*) always yields exactly
     * one row, so moveToFirst and getInt(0) read the total, for example 0 for an empty table.
     */
    public long getRowCount() {
        if(adsDB == null)
            onCreate();
        // If onCreate just failed, adsDB is still null here and this call throws.
        Cursor mCount = adsDB.rawQuery("select count(*) from " + FeedsCP.ADS_TABLE, null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    /**
     * Deletes every row and returns how many were removed, or -1 if the delete threw. Unlike
     * delete(), it sends no change notification.
     */
    public int clearTable() {
        if (adsDB == null)
            onCreate();
        int res = -1;
        try {
            res = adsDB.delete(ADS_TABLE, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Builds an in-memory item that is not stored in the table. With empty true and not offline,
     * it is the greeting card: id -2, bundled start image, greeting strings and green colors.
     * Otherwise it is a grey placeholder with id -3 and no title.
     */
    public static Content getHellowContent(Context context, boolean empty) {
        Content res = new Content();
        // When offline, even an empty request falls through to the grey placeholder.
        if (empty && !Constants.IS_OFFLINE) {
            res.imageRes1 = "start1.jpg";
            res.imageRes2 = "start1.jpg";
            res.setImageUrl(null);
            res.server_id = "empty_content";
            res.setSource(context.getString(R.string.hello_lable));
            res.title = context.getString(R.string.hello_title);
            res.setText(context.getString(R.string.hello_text));
            res.date = System.currentTimeMillis();
            // getContentById checks for -2 to rebuild this greeting instead of querying the table.
            res.id = -2;
            res.colorTest = context.getResources().getColor(R.color.suprematizm_green_new_1);
            res.colorBright = context.getResources().getColor(R.color.suprematizm_green_1);
            res.colorDark = context.getResources().getColor(R.color.suprematizm_green_2);
        } else {
            res.setImageUrl(null);
            res.server_id = "hello_content";
            res.title = null;
            res.date = System.currentTimeMillis();
            // A non-positive id also makes markReadContentById and setSeenContentById skip the
            // database update for this item.
            res.id = -3;
            MaterialDesignUtils.MDColor mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
            res.colorBright = mdColor.color;
            res.colorDark = mdColor.color;
            res.colorTest = mdColor.color;
        }
        return res;
    }

    /**
     * Chooses the greeting when the provider holds no rows at all, and the placeholder otherwise.
     */
    public static Content getHellowContent(Context context) {
        long count = CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI);
        return getHellowContent(context, count == 0);
    }

    /**
     * Sets read_mark to 1 for the item's row. It does nothing if the item already has any non-zero
     * seen value, or if its id is not positive, as with the -2 and -3 in-memory items.
     */
    public static void markReadContentById(Context context, Content content) {
        long id = content.id;
        VLog.d(tag, "markReadContentById: id=" + id + content.read);
        if(content.seen > 0) {
            return; //it was seen, no need to mark it
        }
        if(id <=0)
            return;
        String where = KEY_ID + " = ?";
        String[] selectionArgs = new String[] {id + ""};
        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_READ_MARK, 1);
        // Goes through the resolver and the ADS branch of update, so observers of CONTENT_URI are
        // notified.
        final int updatedRowsNum = context.getContentResolver().update(FeedsCP.CONTENT_URI, values, where, selectionArgs);

        VLog.d(tag, "markReadContentById row was update ="+updatedRowsNum);
    }

    /**
     * Stores a new seen value for the item's row, and after a change to 1 may start a feed
     * download. An item already at 3 is never changed here.
     */
    public static void setSeenContentById(Context context, Content content, int seen) {
        long id = content.id;
        VLog.d(tag, "setSeenContentById: id=" + id + "-" + (seen == 1? "SEEN" : (seen == 2? "UNLOCKED" : "NOT_SEEN")));
        if(content.seen == 3) {
            return; //it was seen, no need to mark it
        }
        //if user swiped unlocked news and there was only one unlocked and no no unseen - mark it as seen
        if(seen == 2 && content.seen == 2) {
            // Unlocked-to-unlocked is promoted to seen when the table has no unseen rows and
            // exactly one unlocked row. For example, counts 0 and 1 turn seen into 1; counts 0 and
            // 2 keep it at 2.
            int notSeenCount = (int)CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI, KEY_SEEN +" = 0", null, null);
            int unlockedCount = (int)CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI, KEY_SEEN +" = 2", null, null);
            if(notSeenCount == 0 && unlockedCount ==1){ //if it is the last not seen it will be already in unlocked
                VLog.d(tag, "setSeenContentById: id=" + id);
                seen =1;
            }
        }
        // The id check comes after the counting, so in-memory items still cause the two count
        // queries but no update.
        if(id <=0)
            return;
        String where = KEY_ID + " = ?";
        String[] selectionArgs = new String[] {id + ""};
        ContentValues values = new ContentValues();
        values.put(FeedsCP.KEY_SEEN, seen);
        final int updatedRowsNum = context.getContentResolver().update(FeedsCP.CONTENT_URI, values, where, selectionArgs);

        VLog.d(tag, "setSeenContentById row was update ="+updatedRowsNum);

        // The follow-up only runs when the stored value is 1, including the case promoted from 2
        // above.
        if(seen == 1) {
            //check if it is needed to load feeds after seen
            String orderBy = FeedsCP.KEY_DATE + " DESC LIMIT 1";
            // Takes the newest row by date and counts the unseen rows that share its loaded_date.
            // If the table is empty the count stays 0.
            List<Content> contents = FeedsCP.getContentListFromDb(context, null, orderBy);
            VLog.d(tag, "setSeenContentById check for load old feeds - last feeds:" + contents);
            int count = 0;
            if(contents.size() > 0){
                long loadedTime = contents.get(0).loadedTime;
                where = KEY_SEEN + " = 0 AND " + KEY_LOADED_DATE + " = " + loadedTime;
                VLog.d(tag, "setSeenContentById check for load old feeds - where = "+where);
                count =  (int)CommonUtils.getRowCount(context.getContentResolver(),
                        FeedsCP.CONTENT_URI, where, null, null);
            }
            VLog.d(tag, "setSeenContentById check for load old feeds - from = " + count);
            // A download is started only when 1 to 4 such rows remain unseen. For example, 3
            // remaining starts loadFeeds, while 0 or 5 do not.
            if(count > 0 && count < 5) {
                SSApiService.loadFeeds(context);
            }
        }
    }

    /**
     * Queries CONTENT_URI with the caller's filter and sort and maps each row into a Content.
     * Returns null only when context is null; on a query error or OutOfMemoryError it returns the
     * items built so far, often an empty list.
     */
    public static List<Content> getContentListFromDb(Context context, String where, String sortOrder){
        VLog.i(tag, "getContentListFromDb:where="+where + ";sortOrder=" +sortOrder);
        if(context == null)
            return null;
        List<Content> contents = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(CONTENT_URI, FeedsCP.ADS_PROJECTION,
                            where, null, sortOrder);
            // The resolver can return null for the cursor, in which case the result is an empty
            // list.
            if (cursor != null) {
                int res_num = cursor.getCount();
                StringBuilder sb = new StringBuilder(" Columns[");
                int i = 0;
                for (String name : cursor.getColumnNames()) {
                    sb.append(i++ + "-" + name + ",");
                }
                sb.append("]");
                VLog.i(tag, "showFeed cursor count" + cursor.getCount() + "colum names=" + sb);

                // Column indexes are looked up once per query; getColumnIndex gives -1 for a
                // missing column, and the checks below then keep the defaults.
                if (res_num > 0) {
                    int id_index = cursor.getColumnIndex(KEY_ID);
                    int server_id_index = cursor.getColumnIndex(KEY_SERVER_ID);
                    int image_url_index = cursor.getColumnIndex(KEY_IMAGE_URL);
                    int date_index = cursor.getColumnIndex(KEY_DATE);
                    int seen_index = cursor.getColumnIndex(KEY_SEEN);
                    int url_index = cursor.getColumnIndex(KEY_URL);
                    int name_index = cursor.getColumnIndex(KEY_TITLE);
                    int textHtml_index = cursor.getColumnIndex(KEY_TEXTHTML);
                    int source_name_index = cursor.getColumnIndex(KEY_SOURCE_NAME);
                    int color_index = cursor.getColumnIndex(KEY_COLOR);
                    int color_bright_index = cursor.getColumnIndex(KEY_COLOR_BRIGHT);
                    int color_dark_index = cursor.getColumnIndex(KEY_COLOR_DARK);
                    int read_mark_index = cursor.getColumnIndex(KEY_READ_MARK);
                    int loaded_date_index = cursor.getColumnIndex(KEY_LOADED_DATE);
                    // getCount was checked to be positive, so the first row exists and the
                    // do-while reads it before advancing.
                    cursor.moveToFirst();

                    do {
                        Content c = new Content();
                        String str = null;
                        if (image_url_index > -1)
                            str = cursor.getString(image_url_index);
                        c.setImageUrl(str);
                        // -13 marks a row read without an _id column; being non-positive, it makes
                        // the mark-read and set-seen helpers skip such an item.
                        int adId = -13;
                        if (id_index > -1) {
                            adId = cursor.getInt(id_index);
                        }
                        c.id = adId;

                        // Missing text columns default to an empty string; only the image URL
                        // defaults to null.
                        str = "";
                        if (server_id_index > -1) {
                            str = cursor.getString(server_id_index);
                        }
                        c.server_id = str;
                        VLog.i(tag, "showFeed id_index = " + id_index + ", adId = " + adId);
                        long date = 0;
                        if (date_index > -1) {
                            date = cursor.getLong(date_index);
                        }
                        c.date = date;
                        // The date variable is reused, so it is reset to 0 so that a missing
                        // loaded_date column does not copy the publication date.
                        date = 0;
                        if (loaded_date_index > -1) {
                            date = cursor.getLong(loaded_date_index);
                        }
                        c.loadedTime = date;

                        int seen = 0;
                        if (seen_index > -1) {
                            seen = cursor.getInt(seen_index);
                        }
                        c.seen = seen;
                        // The seen variable is reused for read_mark in the same way, reset to 0
                        // first.
                        seen = 0;
                        if (read_mark_index > -1) {
                            seen = cursor.getInt(read_mark_index);
                        }
                        c.read = seen;
                        str= "";
                        if (url_index > -1) {
                            str = cursor.getString(url_index);
                        }
                        c.setUrl(str);
                        str = "";
                        if (name_index > -1) {
                            str = cursor.getString(name_index);
                        }
                        c.title = str;
                        str = "";
                        if (textHtml_index > -1) {
                            str = cursor.getString(textHtml_index);
                        }
                        c.setText(str);
                        str = "";
                        if (source_name_index > -1) {
                            str = cursor.getString(source_name_index);
                        }
                        c.setSource(str);
                        // The color variable carries over between columns: if color_bright or
                        // color_dark is missing, the previous color value is used instead.
                        int color = 0;
                        if (color_index > -1) {
                            color = cursor.getInt(color_index);
                        }
                        c.colorTest = color;

                        if (color_bright_index > -1) {
                            color = cursor.getInt(color_bright_index);
                        }
                        c.colorBright = color;

                        if (color_dark_index > -1) {
                            color = cursor.getInt(color_dark_index);
                        }
                        c.colorDark = color;
                        VLog.d(tag, "showFeed Id:" + c.id + ",title:" + c.title
                                + ",imageUrl:" + c.getImageUrl() + ",seen:" + c.seen + ",date:" + c.date + ", source" + c.getSource());
                        // A row whose main color is 0 keeps colorTest at 0 but gets the grey
                        // palette color for its bright and dark shades.
                        if(c.colorTest == 0) {
                            MaterialDesignUtils.MDColor mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
                            c.colorBright = mdColor.color;
                            c.colorDark = mdColor.color;
                        }
                        contents.add(c);
                    } while (cursor.moveToNext());
                }
                // Setting cursor to null after closing it keeps the finally block from closing it
                // a second time.
                cursor.close();
                cursor = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "getContentListFromDb error:" + e.getMessage());
        } catch (OutOfMemoryError e){
            Log.e(tag, "getContentListFromDb OutOfMemoryError!");
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return contents;
    }

    /**
     * Result of the feed builder: the items in display order, plus currentNum, which every path
     * here leaves at 0.
     */
    public static class ContentRes{
        public List<Content> contents = new ArrayList<>();
        public int currentNum = 0;
    }

    /**
     * Builds the list the feed shows. Offline it returns ten fixed sample items with ids 1 to 10.
     * Online it reads unseen and unlocked rows, newest first, and adjusts the head of the list.
     * Returns null only online with a null context, and returns an empty result if an exception is
     * thrown.
     */
    public static ContentRes getContentListFromDb(Context context) {
        List<Content> resContents = new ArrayList<>();
        ContentRes res = new ContentRes();
        res.currentNum = 0;
        if (Constants.IS_OFFLINE) {
            // Sample ids count up from 1, so every offline item has a positive id and works with
            // the seen and read helpers.
            int id = 1;
            Content unreadPeoples = new Content();
            MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_INDIGO);
            Content item_nokia = new Content();
            item_nokia.id = id++;
            item_nokia.title = "Nokia's first device after Microsoft is an iPad mini clone that runs Android";
            item_nokia.imageRes1 = "news_nokia_first.png";
            item_nokia.imageRes2 = "news_nokia_first.png";
            MaterialDesignUtils.MDColor mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_TEAL);
            item_nokia.colorTest = mdColor.color;
            item_nokia.colorBright = mdColor.color;
            item_nokia.colorDark = mdColor.color;
            item_nokia.setSource("The Verge");
            item_nokia.setText("<img alt=\"\" src=\"//cdn0.vox-cdn.com/thumbor/vSEOufsujrLapisd5EkxtENO0SM=/38x0:986x632/400x268/cdn0.vox-cdn.com/uploads/chorus_image/image/44178218/nokian12_1020.0.0.jpg\" /> <p>Nokia is back in the devices business just under seven months after <a href=\"http://www.theverge.com/2014/4/25/5652082/microsoft-nokia-acquisition-complete\">selling its devices and services unit to Microsoft</a> for $7.2 billion. Nokia is unveiling its N1 Android tablet today, days after revealing its <a href=\"http://www.theverge.com/2014/11/17/7233173/nokia-brand-licesnsing-plans\">plans to license its brand title</a> and <a href=\"http://www.theverge.com/2014/11/17/7233603/nokia-black-box-teaser\">teasing a black box on Twitter</a>. Just like Xiaomi’s <a href=\"http://www.theverge.com/2014/5/15/5719786/xiaomi-mipad-is-a-plastic-ipad-mini-for-android-lovers\">attempts to emulate Apple’s iPad mini design</a>, Nokia’s N1 has the same 7.9-inch screen size and even the same 2048 x 1536 resolution. Nokia has even opted for a single piece of anodized aluminum...</p> <p> <a href=\"http:&#x2F;&#x2F;www.theverge.com&#x2F;2014&#x2F;11&#x2F;18&#x2F;7239709&#x2F;nokia-n1-tablet-price-release-date\">Continue reading&hellip;</a> </p>");
            item_nokia.setUrl("http://www.theverge.com/2014/11/18/7239695/nokia-n1-first-tablet-with-reversible-usb");

            // Each offline sample uses one bundled image name for both image fields and a single
            // palette color for all three color fields.
            resContents.add(item_nokia);

            Content allunite = new Content();
            allunite.id = id++;
            allunite.title = "AllUnite Pulls In $3.7M For Its iBeacon Alternative For In-Store Mobile Ads";
            allunite.imageRes1 = "news_allunite_image.png";
            allunite.imageRes2= "news_allunite_image.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_LIGHT_BLUE);
            allunite.colorTest = mdColor.color;
            allunite.colorBright = mdColor.color;
            allunite.colorDark = mdColor.color;
            allunite.setSource("TechCrunch");
            allunite.setText("Danish startup AllUnite, which uses the lure of free Wi-Fi to drive local adverts to people logging on within retail locations such as shopping centers, has closed a €3 million ($3.7 million) Series A funding round.\n" +
                    "\n" +
                    "The round was led by European VC firm Northzone, along with Denmark’s largest grocery chain retailer, Coop. Prior to this the startup had pulled in €500,000 in funding from Danish investor Christian Stadil, along with the founders contributing a further €500,000 in seed cash.\n" +
                    "\n" +
                    "AllUnite said it will be using the new funding round to rapidly expand globally, with a plan to add 50 new markets in 50 weeks.  Read more...");
            allunite.setUrl("http://techcrunch.com/2014/11/18/allunite-series-a/?ncid=rss");
            resContents.add(allunite);

            Content nvidia = new Content();
            nvidia.id = id++;
            nvidia.title = "Nvidia’s Shield Tablet Is A Whole New Device With Android 5.0 And Grid Streaming Games";
            nvidia.imageRes1 = "news_nvidia_grid.jpg";
            nvidia.imageRes2 = "news_nvidia_grid.jpg";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_BLUE_GREY);
            nvidia.colorTest = mdColor.color;
            nvidia.colorBright = mdColor.color;
            nvidia.colorDark = mdColor.color;
            nvidia.setSource("TechCrunch");
            nvidia.setText("Nvidia’s Shield Tablet is among the first non-Nexus devices to get Android 5.0 Lollipop, and it starts rolling out today. I had a chance to spend some time with both the update and with Grid, Nvidia’s streaming Netflix for games that also launches in North America today, and both of these offer considerable improvements for Shield Tablet owners. The changes are so dramatic, in… Read More");
            nvidia.setUrl("http://techcrunch.com/2014/11/18/nvidia-shield-tablet-android-lollipop-grid-gaming-review/?ncid=rss");
            resContents.add(nvidia);

            Content uber = new Content();
            uber.id = id++;
            uber.title = "Uber Demonstrates How It Can Spy On Its Critics And Enemies";
            uber.imageRes1 = "news_uber.png";
            uber.imageRes2 = "news_uber.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_RED);
            uber.colorTest = mdColor.color;
            uber.colorBright = mdColor.color;
            uber.colorDark = mdColor.color;
            uber.setSource("Business Insider");
            uber.setText("Uber is in the news this morning after an executive made some bone-headed remarks in public.\n" +
                    "Emil Michael, SVP of Business at Uber, suggested that Uber could spend \"a million dollars\" to form a group of people that would research the \"personal lives\" and \"families\" of journalists who are critical of the company.\n" +
                    "\n" +
                    "Michael was speaking at a dinner in New York when he made the remarks. He thought he was off the record, but BuzzFeed's editor-in-chief Ben Smith wrote up the comments, and said that at no point was BuzzFeed told the comments were off the record.");
            uber.setUrl("");
            resContents.add(uber);

            Content usb = new Content();
            usb.id = id++;
            usb.title = "The Nokia N1 will be among the first devices with a reversible USB connector";
            usb.imageRes1 = "news_usb.png";
            usb.imageRes2 = "news_usb.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
            usb.colorTest = mdColor.color;
            usb.colorBright = mdColor.color;
            usb.colorDark = mdColor.color;
            usb.setSource("The Verge");
            usb.setText("The Nokia title lives on in the newly announced N1 tablet, whose spec sheet includes a highlight we haven't yet seen on any other device: a reversible USB Type-C connector. The specification for the next generation of USB cables was settled in August, but with most companies withholding their major hardware upgrades until the Consumer Electronics Show in January, there's been an understandable dearth of Type-C-compatible devices announced. The Nokia N1 is thus the first high-profile launch to feature it, though it might not be the first to market as the Finnish company proposes a release in time for the Chinese New year, which will be marked on February 19th in 2015.\n" +
                    "\n" +
                    "The appeal of the slimmer and more versatile USB connectors is obvious, though there's an unexplained peculiarity about the Type-C implementation in the N1. Nokia's new tablet will support the older and slower USB 2.0 standard rather than the latest USB 3.1. ...");
            usb.setUrl("http://www.theverge.com/2014/11/18/7239695/nokia-n1-first-tablet-with-reversible-usb");
            resContents.add(usb);

            Content breezworks = new Content();
            breezworks.id = id++;
            breezworks.title = "Breezeworks Raises $5 Million For Tools That Let Service Pros Run Their Business From Their Smartphone";
            breezworks.imageRes1 = "news_breezworks.jpg";
            breezworks.imageRes2 = "news_breezworks.jpg";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_LIGHT_GREEN);
            breezworks.colorTest = mdColor.color;
            breezworks.colorBright = mdColor.color;
            breezworks.colorDark = mdColor.color;
            breezworks.setSource("TechCrunch");
            breezworks.setText("Breezeworks, a company working to bring a modern, mobile set of tools to vendors who largely work outside a traditional office environment – like locksmiths, plumbers, electricians, contractors, dog walkers and more – has raised $5 million in Series A funding led by Twitter co-founder Evan Williams’ Obvious Ventures. Other investors in the round included Marc Benioff of Salesforce.com; James Murdoch of 21st Century Fox;  Jeff Skoll; David Sacks of Yammer/Microsoft; Max Levchin; and Peter Thiel.\n" +
                    "\n" +
                    "The company first launched on stage at TechCrunch Disrupt San Francisco in 2013, demoing an app that was then called just “Breeze.”  Read more...");
            breezworks.setUrl("http://techcrunch.com/2014/11/18/breezeworks-raises-5-million-for-tools-that-let-service-pros-run-their-business-from-their-smartphone/?ncid=rss");
            resContents.add(breezworks);

            Content fitness = new Content();
            fitness.id = id++;
            fitness.title = "A workout app made me a better gamer";
            fitness.imageRes1 = "news_fitness_app.png";
            fitness.imageRes2 = "news_fitness_app.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_CYAN);
            fitness.colorTest = mdColor.color;
            fitness.colorBright = mdColor.color;
            fitness.colorDark = mdColor.color;
            fitness.setSource("The Verge");
            fitness.setText("Anyone that knows me knows that I like to exercise. I actively enjoy the physical exertion that others might consider a chore or a necessary evil. It's because I can't remember the last day that I went without exercising that I've generally taken a dim view of workout and fitness apps. I’m fine without your help, I thought in my broccoli-addled hubris. This is one part of my life that doesn’t need the aid of a digital assistant. I was, of course, wrong.\n" +
                    "\n" +
                    "This past weekend, as I was busy installing and delighting in the novelty of Android 5 on my Nexus 5, I stumbled upon an app in Google’s Play Store called Trackthisforme. It’s ridiculously simple in both its design and function: I just punch in units of whatever it is I want to track and it keeps daily totals that are then turned into pretty line graphs. It’s also ridiculously powerful. ...");
            fitness.setUrl("http://www.theverge.com/tldr/2014/11/17/7233479/a-workout-app-made-me-a-better-gamer");
            resContents.add(fitness);

            Content gta = new Content();
            gta.id = id++;
            gta.title = "'Grand Theft Auto V' in first person is absolutely nuts";
            gta.imageRes1 = "news_grand_thief.png";
            gta.imageRes2 = "news_grand_thief.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_BLUE_GREY);
            gta.colorTest = mdColor.color;
            gta.colorBright = mdColor.color;
            gta.colorDark = mdColor.color;
            gta.setSource("The Verge");
            gta.setText("The bright orange San Andreas sun is blinding, but the tinted mask on my motocross helmet helps dull the effect. I'm sitting on a dusty hill, miles outside of the busy core of Los Santos, and I'm waiting. All is quiet as I scan the horizon. Then I hear it: the telltale whistle of a train. I hit the gas and charge ahead, trying my best to land on the moving vehicle. But I'm moving so fast that I hit the side of a train car and take a nauseating tumble through the brush, watching helplessly as my arms and legs flail through the air. When I come to rest, I get up quickly and look around for my bike. I want to try again.\n" +
                    "\n" +
                    "This is Grand Theft Auto V in first person. And it's absolutely insane.");
            gta.setUrl("http://www.theverge.com/2014/11/17/7234541/grand-theft-auto-v-in-first-person-is-crazy");
            resContents.add(gta);

            Content ring = new Content();
            ring.id = id++;
            ring.title = "You Can Buy A #Hashtag Ring For $825";
            ring.imageRes1 = "news_ring.png";
            ring.imageRes2 = "news_ring.png";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_DEEP_ORANGE);
            ring.colorTest = mdColor.color;
            ring.colorBright = mdColor.color;
            ring.colorDark = mdColor.color;
            ring.setSource("Business Insider");
            ring.setText("Wearable tech has a new meaning, as Bloomingdale's puts a #hashtag ring up for sale (only $825! What a steal.)\n" +
                    "The ring is 18-karat gold with a 1-carat diamond hashtag made by Khai Khai Jewelry, \"a New York-based designer that sells a host of upscale baubles,\" reports CNBC.\n" +
                    "\n" +
                    "If you're looking to set a trend with something similar but a little less expensive, Etsy (not surprisingly) has a plethora of Twitter-centric jewelry options.");
            ring.setUrl(null);
            resContents.add(ring);

            Content intime = new Content();
            intime.id = id++;
            intime.title = "Just In Time For The Holidays, Square Offers Physical Gift Cards To Sellers";
            intime.imageRes1 = "news_just_in_time.jpg";
            intime.imageRes2 = "news_just_in_time.jpg";
            mdColor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_LIGHT_GREEN);
            intime.colorTest = mdColor.color;
            intime.colorBright = mdColor.color;
            intime.colorDark = mdColor.color;
            intime.setSource("TechCrunch");
            intime.setText("Payments startups Square wants to provide more ways for sellers to make more money, by diversifying its products and making it easier to add value to customers. With the holidays right around the corner, it’s enabling Square Register users to sell physical gift cards for the first time. Read More");
            intime.setUrl("http://techcrunch.com/2014/11/18/square-gift-cards/?ncid=rss");
            resContents.add(intime);
            // The offline branch never touches the database or the context.
            res.contents = resContents;
        } else {
            Log.i(tag, "getContentListFromDb:");
            if (context == null)
                return null;
            List<Content> contents = new ArrayList<>();
            try {
                String sortOrder = FeedsCP.KEY_DATE + " DESC ";
                // Only rows with seen 0 or 2 are listed; seen rows (1) and rows at 3 are left out
                // of the feed.
                String where = KEY_SEEN +" in (0, 2) ";
                // Both counts are taken before the list is read, so rows written in between can
                // make them differ from what the list holds.
                int notSeenCount = (int)CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI, KEY_SEEN + " = 0", null, null);
                int allCount = (int)CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI, null, null, null);

                contents = FeedsCP.getContentListFromDb(context, where, sortOrder);

                // With an empty table the shown list is just the greeting card with id -2.
                if(allCount == 0) {
                    contents.add(getHellowContent(context, true));
                    res.contents = contents;
                }
                else {
                    int res_num = contents.size();
                    if (res_num == 0) {
                        VLog.d(tag, "showFeed cursor is empty");
                    }
                    // When the newest listed row is unlocked, an unseen row is put in front if any
                    // exists; if none does, the grey placeholder goes first.
                    if(contents.size() > 0 && contents.get(0).seen == 2) {
                           boolean isAddedFirst = false;
                            if (notSeenCount > 0) {
                                // The loop breaks right after remove and add, so the iterator is
                                // never advanced over the changed list. For example, [u2, s0, s0]
                                // becomes [s0, u2, s0] with the first unseen row moved to the
                                // front.
                                for (Content c : contents) {
                                    if (c.seen == 0) {
                                        VLog.i(tag, "showFeed notSeenCount" + notSeenCount +
                                                " > 0. Move not seen " + c + "to the first.");
                                        contents.remove(c);
                                        contents.add(0, c);
                                        isAddedFirst = true;
                                        break;
                                    }
                                }
                                // This fallback runs only when the count said there are unseen
                                // rows but none were in the list read above; it asks again for the
                                // newest one and puts it in front.
                                if (!isAddedFirst) {
                                    String where2 = KEY_SEEN + " == 0";
                                    String orderBy = KEY_DATE + " DESC LIMIT 1";
                                    List<Content> notSeenFirst = FeedsCP.getContentListFromDb(context, where2, orderBy);
                                    if(notSeenFirst!=null && notSeenFirst.size() > 0) {
                                        contents.add(0, notSeenFirst.get(0));
                                        VLog.i(tag, "showFeed notSeenCount" + notSeenCount +
                                                " > 0. Add not seen " + notSeenFirst.get(0) +
                                                "to the first.");
                                    }
                                }
                            } else {
                                contents.add(0, getHellowContent(context, false));
                            }
                        }
                    // A non-empty table whose rows are all seen yields an empty list, so the grey
                    // placeholder is shown alone.
                    if(contents.size() == 0) {
                        contents.add(0, getHellowContent(context, false));
                    }

                    resContents.addAll(contents);

                    res.currentNum = 0;
                    // Counts the rows that share the loaded_date of the first item. Fewer than 5,
                    // with a non-empty table, starts loadFeeds; for example, a head group of 3
                    // rows triggers a download.
                    long lastLoadedNum = 0;
                    if (resContents.size() > 0) {
                        long loadedTime = resContents.get(0).loadedTime;
                        lastLoadedNum = CommonUtils.getRowCount(context.getContentResolver(),
                                FeedsCP.CONTENT_URI, KEY_LOADED_DATE + " = " + loadedTime, null, "");
                    }
                    if (lastLoadedNum < 5 && (int)CommonUtils.getRowCount(context.getContentResolver(), FeedsCP.CONTENT_URI) > 0) {
                        VLog.i(tag, "showFeed cursor count" + lastLoadedNum + " < " + 5 + " loadFeeds()");
                        SSApiService.loadFeeds(context);
                    }
                    res.contents = resContents;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
            return res;
    }

    /**
     * Returns the item for one row id. -2 is rebuilt as the greeting or placeholder; other ids are
     * read through ads/<id>. This reader sets fewer fields than the list reader: no server id,
     * colors, read mark or loaded date.
     */
    public static Content getContentById(Context context, int id){
        Content c;
        // -2 is the id that getHellowContent gives the greeting card, which has no table row.
        if(id == -2){
            c = FeedsCP.getHellowContent(context);
        } else {
            c = new Content();
            Cursor cursor = null;
            try {
                // The appended id selects the AD_ID branch of query, which filters on _id and then
                // runs the default sort.
                Uri uri = ContentUris.withAppendedId(FeedsCP.CONTENT_URI, id);
                cursor = context.getContentResolver()
                        .query(uri, FeedsCP.ADS_PROJECTION, null, null, null);

                // With no matching row, c keeps the values from the Content constructor and only
                // the empty-cursor message is logged.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    StringBuilder sb = new StringBuilder(" Columns[");
                    int i = 0;
                    for (String name : cursor.getColumnNames()) {
                        sb.append(i++ + "-" + name + ",");
                    }
                    sb.append("]");
                    Log.i(tag, "showFeed cursor count" + cursor.getCount()
                            + "colum names=" + sb);
                    // Each column index is looked up just before use; a missing column leaves the
                    // default, such as null for the image URL or -13 for the id.
                    int image_url_index = cursor
                            .getColumnIndex(FeedsCP.KEY_IMAGE_URL);
                    String str = null;
                    if (image_url_index > -1)
                        str = cursor.getString(image_url_index);
                    c.setImageUrl(str);

                    int id_index = cursor
                            .getColumnIndex(FeedsCP.KEY_ID);
                    int adId = -13;
                    if (id_index > -1) {
                        adId = cursor.getInt(id_index);
                    }
                    c.id = adId;
                    Log.i(tag, "showFeed id_index = "
                            + id_index + ", adId = " + adId);
                    long date = 0;
                    int date_index = cursor
                            .getColumnIndex(FeedsCP.KEY_DATE);
                    if (date_index > -1) {
                        date = cursor.getLong(date_index);
                    }
                    c.date = date;

                    int seen = 0;
                    int seen_index = cursor
                            .getColumnIndex(FeedsCP.KEY_SEEN);
                    if (seen_index > -1) {
                        seen = cursor.getInt(seen_index);
                    }
                    c.seen = seen;
                    int url_index = cursor
                            .getColumnIndex(FeedsCP.KEY_URL);
                    str = "";
                    if (url_index > -1) {
                        str = cursor.getString(url_index);
                    }
                    c.setUrl(str);
                    int name_index = cursor
                            .getColumnIndex(FeedsCP.KEY_TITLE);
                    str = "";
                    if (name_index > -1) {
                        str = cursor.getString(name_index);
                    }
                    c.title = str;

                    name_index = cursor
                            .getColumnIndex(FeedsCP.KEY_TEXTHTML);
                    str = "";
                    if (name_index > -1) {
                        str = cursor.getString(name_index);
                    }
                    c.setText(str);
                    int index = cursor
                            .getColumnIndex(FeedsCP.KEY_SOURCE_NAME);
                    str = "";
                    if (index > -1) {
                        str = cursor.getString(index);
                    }
                    c.setSource(str);
                    VLog.d(tag, "showFeed Id:" + c.id + ",title:" + c.title
                            + ",imageUrl:" + c.getImageUrl() + ",seen:"
                            + c.seen + ",date:" + date+ ", source" + c.getSource());


                } else {
                    VLog.d(tag, "showFeed cursor is empty");
                }
                cursor.close();

                 // A non-positive id, such as -13 from a missing _id column, is replaced by the
                 // greeting or placeholder chosen from the table's row count.
                 if(c.id<=0)
                     c = getHellowContent(context);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }
}
