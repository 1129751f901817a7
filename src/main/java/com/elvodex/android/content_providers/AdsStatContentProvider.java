/*
 * Keeps a table of ad statistic events (ad id, action, value, send status, time) in a separate
 * SQLite file and serves it through the ContentProvider interface. A static UriMatcher sends each
 * URI to the whole table, to one row, or to a latest-event query. onCreate opens the database into
 * a static field, and every other method reads that field, so onCreate must come first. Writes
 * notify the content resolver on the URI they touched, and table queries register their cursors on
 * the requested URI.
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

public class AdsStatContentProvider extends ContentProvider {

	 private static final String TAG = AdsStatContentProvider.class.getName();
	 	
	 /**
	  * Static and shared by all instances and the public helpers. It is null after a failed open.
	  */
	 private static SQLiteDatabase adsDB;
	 private static final String DATABASE_NAME = "stats.db";
	 /**
	  * Any increase makes onUpgrade drop the stats table and all stored events.
	  */
	 private static final int DATABASE_VERSION = 1;
	 private static final String STATS_TABLE = "ads_stats";
	 
	 public static final Uri CONTENT_URI = 
         Uri.parse("content://com.elvodex.provider.ads_stats/stats");
	 /**
	  * Matches the stats_last pattern, so a query on it returns the single row built by
	  * getLastContactsMessages.
	  */
	 public static final Uri CONTENT_URI_LAST_MESSAGES = 
         Uri.parse("content://com.elvodex.provider.ads_stats/stats_last");
	 
	  // Column Names
	  public static final String KEY_ID = "_id";
	  public static final String KEY_SERVER_ID = "server_id";
	  public static final String KEY_AD_ID= "ad_id";
	  public static final String KEY_ACTION= "action";
	  public static final String KEY_VALUE= "value";
	  public static final String KEY_SENT_STATUS = "sent_status";
	  public static final String KEY_TIME= "time";
	  
	  public static final String[] ADS_STATS_PROJECTION = new String[] 
	               	{KEY_ID, KEY_SERVER_ID, KEY_AD_ID, KEY_ACTION, KEY_VALUE, KEY_SENT_STATUS, KEY_TIME};
	  	              	
	  // UriMatcher stuff
	  private static final int ADS_STATS = 1;
	  private static final int STAT_ID = 2;
	  private static final int LAST_STAT = 3;
	  /**
	   * Unlisted URIs match as -1. query treats them like the whole table, and the other methods
	   * throw.
	   */
	  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	  
	  
	 static { 
		 uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats", ADS_STATS); 
		 // Any text is accepted as the id segment. It is escaped as a quoted string before use.
		 uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats/*", STAT_ID);
		 uriMatcher.addURI("com.elvodex.provider.ads_stats", "stats_last", LAST_STAT);
	 }
		 
	@Override
	public boolean onCreate() {
		
		Context context = getContext();
        AdsStatsDatabaseHelper dbHelper = new AdsStatsDatabaseHelper(context, 
        		DATABASE_NAME, null, DATABASE_VERSION);
		
		try {
        	// Opening runs the helper's create or upgrade callback. A SQLiteException leaves the
        	// field null instead of crashing the provider.
        	adsDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			adsDB = null;
			Log.e(TAG, "Database Opening exception");
			e.printStackTrace();
		} 	
        // Returning false tells the platform the provider failed to start.
        return adsDB == null ? false:true;
	}

	@Override
	 public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case ADS_STATS:
	       return "vnd.android.cursor.dir/vnd.swipe.ads_stats";
	    case STAT_ID:
	       return "vnd.android.cursor.item/vnd.swipe.ads_stats";
	    case LAST_STAT:
	    	return "vnd.android.cursor.dir/vnd.swipe.ads_stats_last";
	    default:
	    	throw new IllegalArgumentException("Unsupported URI: " + uri);
	    }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
         qb.setTables(STATS_TABLE);
         Cursor c;
         
         switch (uriMatcher.match(uri)) {
         case STAT_ID:
             qb.appendWhere(KEY_ID +"=");
             // The id becomes a WHERE term that must hold together with the caller's selection.
             // With no break, control falls into the shared query code below.
             qb.appendWhereEscapeString(uri.getPathSegments().get(1));
         case ADS_STATS:
         // Unmatched URIs arrive here as well and query the whole table.
         default:
        	 
        	 //If no sortorder specified use the default
             String orderBy;
             if (TextUtils.isEmpty(sortOrder)) {
                 // By default, rows are grouped by the ad they belong to, in insertion order
                 // within each ad.
                 orderBy = KEY_AD_ID+" ASC, "+KEY_ID+" ASC";
             } else {
                 orderBy = sortOrder;
             }
             
             // Apply the query to the underlying database.
             c = qb.query(adsDB, projection, selection, selectionArgs, null, null, orderBy);
             
             c.setNotificationUri(getContext().getContentResolver(), uri);
             break;
         case LAST_STAT:
        	 // Returns null if the database never opened. The cursor has no notification URI.
        	 c = getLastContactsMessages();
        	 break;
         }
         
         return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		// Insert the new row. The call to database.insert will return the row number 
        // if it is successful.
        long rowID = adsDB.insert(STATS_TABLE, "not_null", _initialValues);

        // Return a URI to the newly inserted row on success.
        if (rowID > 0) {
            // A positive row id means success, since insert returns -1 on failure. The returned
            // URI is always under CONTENT_URI, for example .../stats/3.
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
        case ADS_STATS:
             // A null where deletes every stored event.
             count = adsDB.delete(STATS_TABLE, where, whereArgs);
             break;
        case STAT_ID:
             String segment = uri.getPathSegments().get(1);
             // Parenthesizing the caller's clause keeps an OR in it from matching rows other than
             // this id. For example, stats/4 with where sent_status=0 becomes _id='4' AND
             // (sent_status=0).
             count = adsDB.delete(STATS_TABLE, KEY_ID+"="+DatabaseUtils.sqlEscapeString(segment)
                      + (!TextUtils.isEmpty(where) ? " AND (" 
                      + where + ')' : ""), whereArgs);
             break;
        default: 
             throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		int count;
        
        switch (uriMatcher.match(uri)) {
        case ADS_STATS:
             // A null whereClause updates every row.
             count = adsDB.update(STATS_TABLE, values, whereClause, 
                     whereArgs);
             break;
        case STAT_ID:
             String segment = uri.getPathSegments().get(1);
             // Built like the delete filter, so the escaped id and the caller's clause must both
             // hold.
             count = adsDB.update(STATS_TABLE, values, KEY_ID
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
	 * Creates the stats table on first open and recreates it empty whenever DATABASE_VERSION
	 * rises.
	 */
	private static class AdsStatsDatabaseHelper extends SQLiteOpenHelper {

		
		// SQL Statement to create ads stats table
	    private static final String DATABASE_CREATE = 
	      "create table " + STATS_TABLE + " ("
	         + KEY_ID + " INTEGER primary key autoincrement, "
	         + KEY_AD_ID + " INTEGER, "
	         + KEY_SERVER_ID + " INTEGER, "
	         + KEY_ACTION + " INTEGER, "
	         + KEY_VALUE + " INTEGER, "
	         + KEY_SENT_STATUS + " INTEGER, "
	         + KEY_TIME + " LONG ); ";

		public AdsStatsDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	        
        // Called when no database exists in disk and the helper class needs
        // to create a new one. 
        @Override
        public void onCreate(SQLiteDatabase db) {
             // Errors are printed and swallowed, so the open still returns a database.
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
            // The drop must come first because the create statement fails if the table already
            // exists.
            db.execSQL("DROP TABLE IF EXISTS " + STATS_TABLE);
            onCreate(db);
		}
	}

	/**
	 * max(time) with no GROUP BY returns one row. Its other columns come from the event with the
	 * largest time, so the ORDER BY sorts only that row.
	 */
	public Cursor getLastContactsMessages() {

		if(adsDB != null) {
			Cursor cursor= adsDB.rawQuery("SELECT _id, server_id, ad_id, action, value, sent_status, max(time) time FROM ads_stats ORDER BY server_id DESC", null);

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
        // Reopens through onCreate when the earlier open failed.
        if (adsDB == null) {
            onCreate();
        }
        // count(*) always gives one row, so column 0 after moveToFirst is the row total, widened
        // to long on return.
        Cursor mCount= adsDB.rawQuery("select count(*) from ads_stats", null);
        mCount.moveToFirst();
        int count= mCount.getInt(0);
        mCount.close();

        return count;
    }

}
