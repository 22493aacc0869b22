/*
 * Manages the app's local SQLite store. onCreate defines four tables, and onUpgrade drops and
 * rebuilds them when the version rises. Each public method opens the database through
 * SQLiteOpenHelper for its own use and runs one query or write. Exceptions raised inside a
 * method's try block are logged, and the method then returns an empty or partial list, null or 0
 * instead of throwing. Cache rows share one shape that is read by column position. Search history
 * is keyed by the search text and stores a formatted time. Recently viewed rows are upserted by
 * show id and read back newest first.
 */
package com.symerex.common.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.symerex.common.bo.BoShowBase;
import com.symerex.common.resources.bo.BoCache;
import com.symerex.common.resources.bo.BoRecentlyViewed;
import com.symerex.common.resources.bo.BoSearch;
import com.symerex.common.utils.StrUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper{

	 // All Static variables
    // Database Version
    public static final int DATABASE_VERSION = 2;
 
    // Database Name
    public static final String DATABASE_NAME = "sprinttv";
 
    // Table names
    public static final String TABLE_CACHE = "cache";
    public static final String TABLE_SEARCH = "search";
    public static final String TABLE_DOWNLOADS = "downloads";
    public static final String TABLE_RECENTLY_VIEWED = "recentlyviewed";
    
    // Column names
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_FILESIZE = "filesize";
    public static final String COLUMN_REQUEST = "request";
    public static final String COLUMN_VALABILITY = "valability";
    public static final String COLUMN_SEARCHKEY = "searchkey";
    public static final String COLUMN_SEARCHTIME = "searchtime";
    public static final String COLUMN_DOWNLOAD_DESTINATION = "destination";
    public static final String COLUMN_DOWNLOAD_COMPLETED = "completed";
    public static final String COLUMN_DOWNLOAD_URL = "url";
    public static final String COLUMN_DOWNLOAD_SHOW_ID = "showid";
    public static final String COLUMN_DOWNLOAD_SHOW_NAME = "showname";
    public static final String COLUMN_DOWNLOAD_SHOW_DURATION = "duration";
    public static final String COLUMN_DOWNLOAD_SHOW_LAST_WATCH_TIME = "time";
    public static final String COLUMN_DOWNLOAD_SHOW_SAVED_UNTIL = "saveduntil";
    /**
     * Has the same value as COLUMN_DOWNLOAD_SHOW_ID, which causes no clash because the two columns
     * live in different tables.
     */
    public static final String COLUMN_VIEWED_ID = "showid";
    public static final String COLUMN_VIEWED_TYPE = "showtype";
    public static final String COLUMN_VIEWED_DATE = "vieweddate";
    
    public static String TAG = "CacheManager";
    
    /**
     * The pattern is zero-padded with the year first, so ORDER BY on the stored text sorts by
     * time, but only to the minute.
     */
    private static SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    
    protected Object mutex = new Object();
    
    /**
     * SQLiteOpenHelper calls onCreate the first time the database is opened, and onUpgrade when an
     * existing file has a lower version than DATABASE_VERSION.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        // Column order request, filename, filesize, valability fixes the positions 0 to 3 that
        // every cache reader uses with getString, so reordering them breaks those readers; LONG
        // columns get NUMERIC affinity in SQLite and are parsed back with Long.parseLong.
        String CREATE_CACHE_TABLE = "CREATE TABLE " + TABLE_CACHE + "("
        		+ COLUMN_REQUEST + " TEXT PRIMARY KEY,"
        		+ COLUMN_FILENAME + " TEXT,"
        		+ COLUMN_FILESIZE + " LONG,"
        		+ COLUMN_VALABILITY + " LONG"
                + ")";
        db.execSQL(CREATE_CACHE_TABLE);
        
        // The search text is the primary key, so each distinct search is stored once and
        // addNewSeach refreshes its time.
        String CREATE_SEARCH_TABLE = "CREATE TABLE " + TABLE_SEARCH + "("
        		+ COLUMN_SEARCHKEY + " TEXT PRIMARY KEY,"
        		+ COLUMN_SEARCHTIME + " TEXT"
                + ")";
        db.execSQL(CREATE_SEARCH_TABLE);
        
        String CREATE_DOWNLOADS_TABLE = "CREATE TABLE " + TABLE_DOWNLOADS + "("
        		+ COLUMN_DOWNLOAD_URL + " TEXT PRIMARY KEY,"
        		+ COLUMN_DOWNLOAD_DESTINATION + " TEXT,"
        		+ COLUMN_DOWNLOAD_COMPLETED + " TINYINT(1), "
        		+ COLUMN_DOWNLOAD_SHOW_ID + " TEXT,"
        		+ COLUMN_DOWNLOAD_SHOW_NAME + " TEXT, "
        		+ COLUMN_DOWNLOAD_SHOW_DURATION + " LONG, "
        		+ COLUMN_DOWNLOAD_SHOW_LAST_WATCH_TIME + " LONG, " 
        		+ COLUMN_DOWNLOAD_SHOW_SAVED_UNTIL + " LONG " 
                + ")";
        
        db.execSQL(CREATE_DOWNLOADS_TABLE);
        
        // With showid as primary key, the INSERT OR REPLACE in addRecentlyViewed overwrites an
        // existing row for the same show instead of adding a second one.
        String CREATE_RECENTLY_VIEWED_TABLE = 
        	"CREATE TABLE " + TABLE_RECENTLY_VIEWED + "("
        			+ COLUMN_VIEWED_ID + " TEXT PRIMARY KEY,"
        			+ COLUMN_VIEWED_DATE + " LONG, "
        			+ COLUMN_VIEWED_TYPE + " TEXT"
        			+ " ); " 
        			+ "CREATE UNIQUE INDEX uniq_idx ON " + TABLE_RECENTLY_VIEWED + "(" + COLUMN_VIEWED_ID + ");";
        db.execSQL(CREATE_RECENTLY_VIEWED_TABLE);
        
               
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        // Every table is dropped whatever oldVersion and newVersion are, and onCreate then
        // recreates them empty, so an upgrade discards all stored rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTLY_VIEWED);
 
        // Create tables again
        onCreate(db);
    }
 
    // Adding new cache entry
    public void addNewCache(BoCache cache) {
    	// Because request is the primary key, inserting a request that is already present fails
    	// inside insert, which returns -1 rather than throwing, and that result is ignored here.
    	try{
    		SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_REQUEST, cache.getRequest());
	        values.put(COLUMN_FILENAME, cache.getFilename());
	        values.put(COLUMN_FILESIZE, cache.getFilesize());
	        values.put(COLUMN_VALABILITY, cache.getValability());
	     
	        // Inserting Row
	        db.insert(TABLE_CACHE, null, values);
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}
    }

    // Getting all cache entries
    public ArrayList<BoCache> listAllCache() {
    	// If a row has a null or non-numeric size or validity, Long.parseLong throws, the catch
    	// logs it, and the list keeps only the rows read before that row.
    	ArrayList<BoCache> result = new ArrayList<BoCache>();
    	Cursor cursor = null;
    	try{
	        String selectQuery = "SELECT  * FROM " + TABLE_CACHE;
	     
	        SQLiteDatabase db = this.getReadableDatabase();
	        cursor = db.rawQuery(selectQuery, null);
	        
	     
	        if (cursor.moveToFirst()) {
	            do {
	            	BoCache cache = new BoCache();
	            	cache.setRequest(cursor.getString(0));
	            	cache.setFilename(cursor.getString(1));
	            	cache.setFilesize(Long.parseLong(cursor.getString(2)));
	            	cache.setValability(Long.parseLong(cursor.getString(3)));
	                result.add(cache);
	            } while (cursor.moveToNext());
	        }
     
    	} catch (Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		// The cursor is still null when the query itself threw, and the inner try swallows the
    		// resulting exception from close.
    		try{ cursor.close(); }catch(Exception e){}
    	}
        return result;
    }
    
 // Getting cache for request
    public BoCache getFromCache(String request) {
    	// Returns null when no row matches or the lookup fails; String.valueOf turns a null
    	// request into the text "null", which is then searched for.
    	BoCache cache = null;
    	Cursor cursor = null;
    	try{
	        String selectQuery = "SELECT  * FROM " + TABLE_CACHE + " WHERE " + COLUMN_REQUEST + " =?";
	        Log.d(TAG, "Cache Searching for " + request);
	        cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[] { String.valueOf(request) });
	     
	        if (cursor.moveToFirst()) {
	        	cache = new BoCache();
            	cache.setRequest(cursor.getString(0));
            	cache.setFilename(cursor.getString(1));
            	cache.setFilesize(Long.parseLong(cursor.getString(2)));
            	cache.setValability(Long.parseLong(cursor.getString(3)));
            	
    	    } 
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		try{ cursor.close(); }catch(Exception e){}
    	}
        return cache;
        
    }
 
    // Getting cache expired
    public ArrayList<BoCache> getExpiredDatas(long expiration) {
    	// Passing null skips the LIKE filter, so the result covers the whole cache table.
    	return getExpiredDatas (expiration, null);
    }
    
    /**
     * Selects rows whose validity is strictly below expiration, optionally limited to requests
     * containing rootUrl; for example, rootUrl "shows" is bound as "%shows%".
     */
    public ArrayList<BoCache> getExpiredDatas(long expiration, String rootUrl) {
    	ArrayList<BoCache> result = new ArrayList<BoCache>(); 
    	Cursor cursor = null;
        try{
	        // SQLite LIKE ignores ASCII case by default, and any % or _ inside rootUrl also acts
	        // as a wildcard.
	        String selectQuery = "SELECT  * FROM " + TABLE_CACHE + " WHERE " + COLUMN_VALABILITY + "<" + expiration +
	        		(rootUrl != null ? " AND " + COLUMN_REQUEST + " LIKE ? " : "");

	        SQLiteDatabase db = this.getReadableDatabase();
	        cursor = db.rawQuery(selectQuery, rootUrl != null ? new String[] { "%" + rootUrl + "%" } : null);
	        
	     
	        if (cursor.moveToFirst()) {
	            do {
	            	BoCache cache = new BoCache();
	            	cache.setRequest(cursor.getString(0));
	            	cache.setFilename(cursor.getString(1));
	            	cache.setFilesize(Long.parseLong(cursor.getString(2)));
	            	cache.setValability(Long.parseLong(cursor.getString(3)));
	                result.add(cache);
	            } while (cursor.moveToNext());
	        }
     
        }catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		try{ cursor.close(); }catch(Exception e){}
    	}
        return result;
    }
    
    /**
     * Same row reading as getExpiredDatas but without an expiry test; a null rootUrl returns every
     * cache row, as listAllCache does.
     */
    public ArrayList<BoCache> getDatas(String rootUrl) {
    	ArrayList<BoCache> result = new ArrayList<BoCache>(); 
    	Cursor cursor = null;
		    try{
		        String selectQuery = "SELECT  * FROM " + TABLE_CACHE +
		        		(rootUrl != null ? " WHERE " + COLUMN_REQUEST + " LIKE ? " : "");
		 
		        cursor = this.getReadableDatabase().rawQuery(selectQuery,
		        		rootUrl != null ? new String[] { "%" + rootUrl + "%" } : null);
		        
		     
		        if (cursor.moveToFirst()) {
		            do {
		            	BoCache cache = new BoCache();
		            	cache.setRequest(cursor.getString(0));
		            	cache.setFilename(cursor.getString(1));
		            	cache.setFilesize(Long.parseLong(cursor.getString(2)));
		            	cache.setValability(Long.parseLong(cursor.getString(3)));
		                result.add(cache);
		            } while (cursor.moveToNext());
		        }
		     
		    }catch(Exception ex){
	    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
	    	}finally{
	    		try{ cursor.close(); }catch(Exception e){}
	    	}
        return result;
    }
    
 // Deleting expired datas
    public void clearExpiredData(long expiration, String rootUrl) {
    	
    	try{
	        // Uses the same condition as getExpiredDatas with the same arguments, so that query
	        // lists exactly the rows this call would delete.
	        String deleteQuery = "DELETE FROM " + TABLE_CACHE + " WHERE " + COLUMN_VALABILITY + " <" + expiration
	        		+ (rootUrl != null ? " AND " + COLUMN_REQUEST + " LIKE ? " : "");
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	// The number of bind arguments must equal the number of placeholders, hence the empty
	    	// array when there is no LIKE clause.
	    	db.execSQL(deleteQuery, rootUrl != null ? new Object[] { "%" + rootUrl + "%" } : new Object[0]);
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}
    }
    
 // Deleting cache entries, only those matching rootUrl when it is given
    public void clearData(String rootUrl) {
    	
    	try{
	        // A null rootUrl deletes every cache row.
	        String deleteQuery = "DELETE FROM " + TABLE_CACHE +
	        		(rootUrl != null ? " WHERE " + COLUMN_REQUEST + " LIKE ? " : "");
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	db.execSQL(deleteQuery, rootUrl != null ? new Object[] { "%" + rootUrl + "%" } : new Object[0]);
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}
    }
    
    public void addNewSeach(BoSearch search) {
    	// Empty keys are never stored; the key must be non-null, since this test runs before the
    	// try block.
    	if (search.getKey().equals("")) {
    		return;
    	}
    	
    	Cursor cursor = null;
    	try{
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        // Looks up the key first, then updates its time or inserts a new row.
	        String selectQuery = "SELECT  * FROM " + TABLE_SEARCH + " WHERE " + COLUMN_SEARCHKEY + " = ?";
	        cursor = db.rawQuery(selectQuery, new String[] { search.getKey() });
	        
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_SEARCHKEY, search.getKey());
	        // Time is kept to the minute, so two searches in the same minute tie when getSearches
	        // sorts them.
	        values.put(COLUMN_SEARCHTIME, timeformat.format(search.getSearchTime()));
	        if (cursor.getCount() > 0) {
	        	db.update(TABLE_SEARCH, values, COLUMN_SEARCHKEY + " = ?", new String[] { search.getKey() });
	        } else {
	        	db.insert(TABLE_SEARCH, null, values);
	        }
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		try{ cursor.close(); }catch(Exception e){}
    	}
    }
    
    public ArrayList<BoSearch> getSearches(String key, int count) {
    	ArrayList<BoSearch> result = new ArrayList<BoSearch>(); 
    	Cursor cursor = null;
    	try{
	        // An empty key returns all searches, and count 0 or below means no limit; for example,
	        // key "news" with count 5 binds "%news%" and adds LIMIT 5.
	        String selectQuery = "SELECT  * FROM " + TABLE_SEARCH +
	        		(!key.equals("") ? " WHERE " + COLUMN_SEARCHKEY + " LIKE ? " : "") +
	        		" ORDER BY " + COLUMN_SEARCHTIME + " DESC " +
	        		(count > 0 ? " LIMIT " + count : "");
	     
	        cursor = this.getReadableDatabase().rawQuery(selectQuery,
	        		!key.equals("") ? new String[] { "%" + key + "%" } : null);
	        
	        if (cursor.moveToFirst()) {
	            do {
	            	// A stored time that cannot be parsed throws into the catch, leaving only the
	            	// rows read before it.
	            	BoSearch search = new BoSearch(cursor.getString(0), timeformat.parse(cursor.getString(1)));
	                result.add(search);
	            } while (cursor.moveToNext());
	        }
	     
	    }catch(Exception ex){
			Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
		}finally{
			try{ cursor.close(); }catch(Exception e){}
		}
        return result;
    }
    
    public void clearSearchHistory() {
    	
    	try{
    		Log.d(TAG + "Clearing search history", "1");
	        String deleteQuery = "DELETE FROM " + TABLE_SEARCH;
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	db.execSQL(deleteQuery);
    	}catch(Exception ex){
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}
    }
    
    public void addRecentlyViewed(BoShowBase show) {
    	try {
    		
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	// The current time is written into the SQL as a number, and the positional VALUES rely
	    	// on the onCreate column order of showid, vieweddate, showtype.
	    	String sql = "INSERT OR REPLACE INTO " + TABLE_RECENTLY_VIEWED + " VALUES (?, " + System.currentTimeMillis() + ", ?);";
	    	db.execSQL(sql, new Object[] { String.valueOf(show.id), String.valueOf(show.type) });
    	} catch (Exception ex) {
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}
    }
    
    public ArrayList<BoRecentlyViewed> getRecentlyViewed(int count) {
    	ArrayList<BoRecentlyViewed> result = new ArrayList<BoRecentlyViewed>(); 
    	Cursor cursor = null;
    	try {
	        // count goes straight into LIMIT, where SQLite treats a negative value as no limit.
	        String selectQuery = "SELECT * FROM " + TABLE_RECENTLY_VIEWED + " ORDER BY " + COLUMN_VIEWED_DATE + " DESC LIMIT " + count;
	        cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
	        
	        if (cursor.moveToFirst()) {
	            do {
	            	// Columns are looked up by name here, so this reader does not depend on column
	            	// order the way the cache readers do.
	            	result.add(new BoRecentlyViewed(cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED_ID)), 
	            			cursor.getLong(cursor.getColumnIndex(COLUMN_VIEWED_DATE)),
	            			cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED_TYPE))));
	            } while (cursor.moveToNext());
	        }
    	} catch (Exception ex) {
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		try{ cursor.close(); }catch(Exception e){}
    	}
    	return result;
    }
    
    public int getRecentlyViewedCount() {
    	int count = 0;
    	Cursor cursor = null;
    	try {
	    	String selectQuery = "SELECT COUNT(*) FROM " + TABLE_RECENTLY_VIEWED;
	    	
	     	cursor = this.getWritableDatabase().rawQuery(selectQuery, null);
    		// COUNT(*) always returns one row, so the result is 0 only for an empty table or a
    		// failed query.
    		if (cursor.moveToFirst()) count = cursor.getInt(0);
    	
    	} catch (Exception ex) {
    		Log.e(TAG,StrUtil.safeStr(ex.getMessage()), ex);
    	}finally{
    		try{ cursor.close(); }catch(Exception e){}
    	}
    	return count;
    }
 
 
}
