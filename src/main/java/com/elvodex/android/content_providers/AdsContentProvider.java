/*
 * Keeps a single SQLite table of ads and serves it through Android's ContentProvider interface,
 * using a static UriMatcher to send each content URI to the whole table, to one row, or to a
 * latest-ad query. onCreate opens the database once through the nested helper and stores it in a
 * static field. The CRUD methods and both public helpers all read that field, so onCreate must
 * have run before any of them. Insert, update and delete notify the content resolver on the URI
 * they changed, and table queries register their cursors on the requested URI. The helper rebuilds
 * the table empty whenever the schema version rises.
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

public class AdsContentProvider  extends ContentProvider {

	 private static final String TAG = AdsContentProvider.class.getName();
	 	
	 /**
	  * Static, so every instance of this provider and both public helper methods share one handle.
	  * It is set to null when opening fails.
	  */
	 private static SQLiteDatabase adsDB;
	 private static final String DATABASE_NAME = "ads.db";
	 /**
	  * Raising this number makes the helper's onUpgrade run on existing installs, which drops the
	  * ads table and every row in it.
	  */
	 private static final int DATABASE_VERSION = 10;
	 private static final String ADS_TABLE = "ads";
	 
	 public static final Uri CONTENT_URI = Uri.parse("content://com.elvodex.provider.ads/ads");
	 /**
	  * Matches the ads_last pattern below, so a query on this URI returns the single latest-ad row
	  * built by getLastAd.
	  */
	 public static final Uri CONTENT_URI_LAST_MESSAGES = Uri.parse("content://com.elvodex.provider.ads/ads_last");
	 
	  // Column Names
	 public static final String KEY_ID = "_id";
	 public static final String KEY_SERVER_ID = "server_id";
	 public static final String KEY_TITLE= "title";
	 public static final String KEY_URL= "ad_url";
	 public static final String KEY_IMAGE_URL = "image_url";
	 public static final String KEY_DATE= "date";
	 public static final String KEY_TEXTHTML= "textHtml";
	 public static final String KEY_SEEN= "seen";
	 public static final String KEY_SOURCE_NAME= "source_name";
	 public static final String KEY_SOURCE_ID= "source_id";
	 public static final String KEY_COLOR= "color";
	 public static final String KEY_COLOR_BRIGHT = "color_bright";
	 public static final String KEY_COLOR_DARK = "color_dark";
	 
	  /**
	   * Lists all thirteen columns of the ads table, so callers can pass it as the projection to
	   * read whole rows.
	   */
	  public static final String[] ADS_PROJECTION = new String[] 
	               	{KEY_ID, KEY_SERVER_ID, KEY_TITLE, KEY_URL, KEY_IMAGE_URL, KEY_DATE, KEY_TEXTHTML, KEY_SEEN, KEY_SOURCE_NAME, KEY_SOURCE_ID, KEY_COLOR, KEY_COLOR_BRIGHT, KEY_COLOR_DARK};
	  	              	
	  // UriMatcher stuff
	 private static final int ADS = 1;
	 private static final int AD_ID = 2;
	 private static final int LAST_AD = 3;
	 /**
	  * With NO_MATCH, match() returns -1 for any URI not added below. query sends such URIs to its
	  * default branch, and the other methods reject them.
	  */
	 private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	  
	  
	 static { 
		 uriMatcher.addURI("com.elvodex.provider.ads", "ads", ADS); 
		 // The * segment accepts any text, not only digits. The methods read it as path segment 1
		 // and escape it as a quoted string before it reaches SQL.
		 uriMatcher.addURI("com.elvodex.provider.ads", "ads/*", AD_ID);
		 uriMatcher.addURI("com.elvodex.provider.ads", "ads_last", LAST_AD);
	 }
		 
	@Override
	public boolean onCreate() {
		
		Context context = getContext();
        // getWritableDatabase creates or upgrades the file through the helper's callbacks. A
        // SQLiteException is caught here, so the provider reports failure instead of crashing.
        AdsDatabaseHelper dbHelper = new AdsDatabaseHelper(context, 
        		DATABASE_NAME, null, DATABASE_VERSION);
		
        try {
        	adsDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			adsDB = null;
			Log.e(TAG, "Database Opening exception");
			e.printStackTrace();
		} 	
        // A false result tells the platform the provider did not start.
        return adsDB == null ? false:true;
	}

	@Override
	 public String getType(Uri uri) {
		// The dir types describe cursors with any number of rows, and the item type describes a
		// single row. ads_last has its own dir subtype.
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

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
         qb.setTables(ADS_TABLE);
         Cursor c;
         
         switch (uriMatcher.match(uri)) {
         case AD_ID:
             // For ads/<id>, the escaped id becomes a fixed WHERE term that the builder combines
             // with the caller's selection, so both must hold. There is no break, so control falls
             // into the shared query code below. For example, ads/5 with selection seen=0 returns
             // only row 5, and only if it is unseen.
             qb.appendWhere(KEY_ID+"=");
             qb.appendWhereEscapeString(uri.getPathSegments().get(1));
         case ADS:
         // Unmatched URIs also land here and query the whole table rather than being rejected.
         default:
        	 
        	 //If no sortorder specified use the default
             String orderBy;
             // Without a sort order, rows come back by server id, and the local _id breaks ties
             // between equal server ids.
             if (TextUtils.isEmpty(sortOrder)) {
                 orderBy = KEY_SERVER_ID+" ASC, "+KEY_ID+" ASC";
             } else {
                 orderBy = sortOrder;
             }
             
             // Apply the query to the underlying database.
             c = qb.query(adsDB, projection, selection, selectionArgs, null, null, orderBy);
             
             c.setNotificationUri(getContext().getContentResolver(), uri);
             break;
         case LAST_AD:
        	 // This cursor gets no notification URI, so it does not refresh when ads change.
        	 c = getLastAd();
        	 break;
         }
         
         return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		// Insert the new row. The call to database.insert will return the row number 
        // if it is successful.
        long rowID = adsDB.insert(ADS_TABLE, "not_null", _initialValues);

        // Return a URI to the newly inserted row on success.
        if (rowID > 0) {
            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id reaches here.
            // The returned URI is always CONTENT_URI plus that id, for example .../ads/12,
            // whatever URI the caller passed.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		
        switch (uriMatcher.match(uri)){
        case ADS:
             // A null where deletes every row of the table.
             count = adsDB.delete(ADS_TABLE, where, whereArgs);
             break;
        case AD_ID:
             String segment = uri.getPathSegments().get(1);
             // The escaped id always limits the match, and the caller's clause is wrapped in
             // parentheses so an OR inside it cannot widen the match. For example, ads/7 with
             // where seen=1 OR seen=2 becomes _id='7' AND (seen=1 OR seen=2).
             count = adsDB.delete(ADS_TABLE, KEY_ID+"="+DatabaseUtils.sqlEscapeString(segment)
                      + (!TextUtils.isEmpty(where) ? " AND (" 
                      + where + ')' : ""), whereArgs);
             break;
        default: 
             throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // The notification is sent even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		int count;
        
        switch (uriMatcher.match(uri)) {
        case ADS:
             // A null whereClause updates every row of the table.
             count = adsDB.update(ADS_TABLE, values, whereClause, 
                     whereArgs);
             break;
        case AD_ID:
             String segment = uri.getPathSegments().get(1);
             // The filter is built the same way as in delete: the escaped id is ANDed with the
             // caller's clause in parentheses.
             count = adsDB.update(ADS_TABLE, values, KEY_ID
                  + "=" + DatabaseUtils.sqlEscapeString(segment)
                  + (!TextUtils.isEmpty(whereClause) ? " AND ("
                  + whereClause + ')' : ""), whereArgs);
             break;
        default:
             throw new IllegalArgumentException("Unknown URI " + uri); 
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	
	/**
	 * Creates the ads table on first open and recreates it empty whenever DATABASE_VERSION rises.
	 * The provider reaches it only through getWritableDatabase.
	 */
	private static class AdsDatabaseHelper extends SQLiteOpenHelper {

		
		// SQL Statement to create ads table.
	    private static final String DATABASE_CREATE = 
	     "create table " + ADS_TABLE + " ("
	         + KEY_ID + " INTEGER primary key autoincrement, "
	         + KEY_SERVER_ID + " INTEGER, "
	         + KEY_TITLE + " TEXT, "
	         + KEY_URL + " TEXT, "
	         + KEY_IMAGE_URL + " TEXT,"
	         + KEY_DATE + " INTEGER,"
	         + KEY_TEXTHTML + " TEXT,"
	         + KEY_SEEN + " INTEGER DEFAULT 0,"	
	         + KEY_SOURCE_ID + " INTEGER,"
	         + KEY_SOURCE_NAME + " TEXT,"
	         + KEY_COLOR + " INTEGER,"
	         + KEY_COLOR_BRIGHT + " INTEGER,"
	         + KEY_COLOR_DARK + " INTEGER); ";

		public AdsDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	        
        // Called when no database exists in disk and the helper class needs
        // to create a new one. 
        @Override
        public void onCreate(SQLiteDatabase db) {
             // Any failure is printed and not rethrown, so getWritableDatabase still returns a
             // database.
             try {
				 Log.w(TAG, "onCreate database ");	
				 
				 db.execSQL(DATABASE_CREATE);				 
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to " + newVersion + ", which will destroy all old data");
            // The drop has to come first because the create statement has no IF NOT EXISTS and
            // would fail while the old table exists.
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE);
            onCreate(db);
		}
	}
	
	/**
	 * The max(date) aggregate with no GROUP BY collapses the table to one row. SQLite fills the
	 * other bare columns from the row with the latest date, so the ORDER BY has only that row to
	 * sort. color_bright and color_dark are not selected. Returns null when the database never
	 * opened.
	 */
	public Cursor getLastAd() {
		if(adsDB != null) {
			Cursor cursor=adsDB.rawQuery("SELECT _id, title, ad_url, image_url, server_id, max(date) date, textHtml, seen, source_name, source_id, color FROM ads ORDER BY server_id DESC", null);
			return cursor;
		} else {
			return null;
		}
    }
	
	/**
     * Get the number of rows in the database.
     * @return the number of rows in the database
     */
    public long getRowCount() {
        // Tries opening again through onCreate if the first attempt failed.
        if (adsDB == null) {
            onCreate();
        }
        // count(*) always yields exactly one row, so moveToFirst lands on it and column 0 holds
        // the total. That total is read as an int and widened to long on return.
        Cursor mCount= adsDB.rawQuery("select count(*) from ads", null);
        mCount.moveToFirst();
        int count= mCount.getInt(0);
        mCount.close();

        return count;
    }

}
