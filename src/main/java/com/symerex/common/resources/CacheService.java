/*
 * Bound Android service that keeps this process's caches for backend data. Responses are written
 * to files in the app's files directory and indexed in a database by request key and expiry time.
 * Favorites and watchlist are held in memory, mirrored to JSON files, and merged with the server's
 * lists. Offer maps keyed by SKU ID or offer ID are loaded lazily, and package maps group channels
 * and VOD shows by SKU ID. Clients bind, take the instance through LocalBinder, and must call
 * setContext before any method that uses the database or the files directory.
 */
package com.symerex.common.resources;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoMaxAgeOverrides;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.resources.bo.BoCache;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CacheService extends Service {
	public static final String TAG = "CacheService";
	
    // Binder given to clients
	// This is the object that receives interactions from clients. 
    private final IBinder mBinder = new LocalBinder();

    /**
     * Request string to a map of VOD shows keyed by show id, filled by addVods2RequestCache and
     * guarded by its own monitor.
     */
    protected Map<String, Map<String, BoVODShow>> requestVODShowMap=new HashMap<String, Map<String, BoVODShow>>();
    // Avoid downloading the same request multiple times
    protected Map<String, RequestDownloaderTask> pendingRequests;

    /**
     * 1000 * 60 * 18 = 1,080,000 ms, added to the store time to give the expiry.
     */
    public final static long DEFAULT_VALABILITY=1000*60*18; // 18min by default
    
    /**
     * Stays null until setContext runs, so file and database methods fail before then.
     */
    Context context;

    /**
     * Captures the digits of a max-age directive followed by a comma, e.g. "max-age=600," yields
     * "600".
     */
    public static Pattern MAX_AGE = Pattern.compile("max-age=([0-9]+),");

    public static String FAVORITE_CACHE = "favorite_cache.json";
	/**
	 * Guards favoriteList and its JSON file; watchlistMutex plays the same role for watchList.
	 */
	Object favoriteMutex = new Object();
	public static String WATCHLIST_CACHE = "watchlist_cache.json";
	Object watchlistMutex = new Object();
	Gson gs = new Gson();
    /**
     * Opened by setContext and closed in onUnbind; storeOnCache and clearData open their own
     * handlers instead of this one.
     */
    private DatabaseHandler db;
	
	/**
	 * Entries with an empty id are not yet on the server; entries flagged xDeleted wait for a
	 * server delete. reloadFavoriteList and readFromCacheFavoriteList replace the whole list
	 * object.
	 */
	private ArrayList<BoFavorite> favoriteList = new ArrayList<BoFavorite>();
	private ArrayList<BoFavorite> watchList = new ArrayList<BoFavorite>();
	
    /**
     * A null map means not loaded yet; the getters below load on null.
     */
    private Map<String, BoOffer> subscribedOffersBySKUID = null;
    private Map<String, BoOffer> subscribedOffersByOfferID = null;
	private Map<String, BoOffer> expiredOffersByOfferID = null;
	
	/**
	 * SKU ID to the items sold under it; one item appears under each of its SKU IDs.
	 */
	private Map<String, ArrayList<BoChannel>> livePackageMap;
	private Map<String, ArrayList<BoVODShow>> vodPackageMap;
	private Map<String, ArrayList<BoVODShow>> mcdPackageMap;
	
	/**
	 * Cache filename to the number of extra deleteProcessedFile calls needed before the file is
	 * really deleted.
	 */
	private Map<String, Integer> requestReferences;

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	public CacheService getService() {
            // Return this instance of CacheService so clients can call public methods
            return CacheService.this;
        }
    }
    
	/**
	 * Only the in-memory maps are created here; context and db stay null until setContext.
	 */
	public CacheService() {
		this.livePackageMap = new HashMap<String, ArrayList<BoChannel>>();
		this.vodPackageMap = new HashMap<String, ArrayList<BoVODShow>>();
		this.mcdPackageMap = new HashMap<String, ArrayList<BoVODShow>>();
		this.pendingRequests = new HashMap<String, RequestDownloaderTask>();
		this.requestReferences = new HashMap<String, Integer>();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		// With setContext never called db is null, and the resulting exception is swallowed here
		// like any close failure.
		try{
			db.close();
		}catch(Exception e){
			
		}
	    return super.onUnbind(intent);
	}

	/**
	 * Must run before downloadRequest, storeOnCache, clearData and the favorite or watchlist file
	 * methods.
	 */
	public void setContext(Context context) {
		this.context = context;
        this.db = new DatabaseHandler(context);
	}
    
	/**
	 * Same as the five-argument form with no extra header pair.
	 */
	public Pair<String, Boolean> downloadRequest(String request, RequestType type,
									   String postParameters,
									   String token) {
		return downloadRequest(request, type, postParameters, token, null);
	}
	
	/**
	 * Returns the path of the cached response file, or "" when none is available, plus true only
	 * when that file is expired and a fresh download was started in the background.
	 */
	public Pair<String, Boolean> downloadRequest(String request, RequestType type,
			   String postParameters,
			   String token,
			   Pair<String, String> xHeader) {
		BoCache cache;
		boolean expired=false;
		
		// POST bodies are part of the key, so "/shows" with "page=2" is cached as "/showspage=2";
		// GET ignores postParameters.
		String uRequest = request + ((type.equals(RequestType.POST)) ? postParameters : "");

		// get item from cache
		cache = db.getFromCache(uRequest);

		if ((cache == null) || (cache.isExpired())) {
			// if we are in roaming
			if(PhoneUtils.isNetworkRoaming(context)){
				// and we have an close dated data returne this data
				if(cache != null){
					return new Pair<String, Boolean>(cache.getFilename(), false);
				}
				// else do nothing
				return new Pair<String, Boolean> ("", false);
			}else{
				RequestDownloaderTask task=null;
				Log.d(TAG, " request NOT found in cache create new");
				// The lookup and the insert share one lock, so concurrent callers for the same key
				// share a single task; addPendingRequest takes the same monitor again, which Java
				// allows.
				synchronized (pendingRequests) {
				if(pendingRequests.containsKey(uRequest)){
					task=pendingRequests.get(uRequest);
					Log.d(TAG, " request task already started "+request);
				}else{
					Log.d(TAG, " request task NOT started starting new "+request);
					// The task gets the raw request and parameters, while it is registered under
					// the combined key.
					task=new RequestDownloaderTask(this, request, type, postParameters, token, xHeader);
					
					addPendingRequest(uRequest, task);
					
					task.start();
				}
				}
				// With nothing cached the caller blocks until the download ends; with a stale file
				// it returns at once.
				if (cache == null) {
					Log.d(TAG, " request waiting "+request);
					try {
						task.join();
						return new Pair<String, Boolean> (task.getResult(), false);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
						// An interrupted wait reports "" like a miss; the task keeps running.
						return new Pair<String, Boolean> ("", false);
					}
				} else {
					Log.d(TAG, " request was expired "+request);
					expired = true;
					// Same monitor as deleteProcessedFile, so counting and deleting cannot
					// interleave. Each stale hand-out adds one reference, so the file outlives one
					// more deleteProcessedFile call.
					synchronized (this) {
					int count=0;
					if(requestReferences.containsKey(cache.getFilename())){
						count = requestReferences.get(cache.getFilename());
						requestReferences.remove(cache.getFilename());
					}
					count++;
					requestReferences.put(cache.getFilename(), count);
					}
				}
			}
		} else {
			Log.d(TAG, " request found in cache "+cache.getFilename());
		}
		// Reached only on a hit or an expired entry, so cache is non-null; a hit reports false.
		return new Pair<String, Boolean> (cache.getFilename(), expired);
	}

	/**
	 * valability is in milliseconds; returns the absolute path of the new file.
	 */
	public String storeOnCache(BufferedReader in, String request, long valability) throws IOException {
		long now = System.currentTimeMillis();
		
		// For program requests a configured programs override replaces the caller's valability.
		if(request.startsWith(DataServerCommunication.BACKEND_PROGRAM_BASE)){
			BoMaxAgeOverrides maxAgeOverride = com.symerex.common.backend.DataServerCommunication.getInstance().getConfiguration().maxAgeOverrides;
			if(maxAgeOverride!=null && maxAgeOverride.programs!=null){
				valability=maxAgeOverride.programs;
			}
		}
		
		// The file is named after the current time in milliseconds inside the app's files
		// directory, made unique: responses stored by two threads in the same millisecond would
		// otherwise share one file.
		String filename = File.createTempFile(String.valueOf(now), "", context.getFilesDir()).getAbsolutePath();
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		try {
		// A null reader still produces an empty file and an index entry.
		if(in!=null){
			String str = in.readLine();
			
			// readLine strips line terminators, so the stored file is the lines joined without
			// separators.
			while (str != null) {
				out.write(str);
				str = in.readLine();
			}
			in.close();
		}
		
		} finally {
			out.close();
		}
		
		File f = new File(filename);
		
		
		// The entry records size on disk and expiry now + valability, e.g. now + 1,080,000 for the
		// default.
		BoCache cache = new BoCache(request, filename, f.length(), now + valability);
		
		// TODO keep the connection open
		DatabaseHandler db = new DatabaseHandler(context);
		
		// Clears old entries for this request before adding the new one, so the new entry is not
		// among those cleared; old files stay on disk (deleteFiles false).
		clearData(request, false);
		
		db.addNewCache(cache);
		
		db.close();
		
		return filename;
	}
	
	
	/**
	 * rootUrl may be null; only the log line is skipped then.
	 */
	public void clearData(String rootUrl, boolean deleteFiles) {
		DatabaseHandler db = new DatabaseHandler(context);
		
		if(rootUrl!=null){
			Log.d(TAG, "searching for "+rootUrl);
		}
		ArrayList<BoCache> datas = db.getDatas(rootUrl);
		
		Log.d(TAG, "data size "+datas.size());
		
		for(BoCache c:datas){
			
			try{
				// Drops the matching VOD show map so it cannot outlive its cache entry.
				removeFromRequestCache(c.getRequest());
				//remove file from disk
				if(deleteFiles){
					// Goes through reference counting, so a file still handed out to callers may
					// survive this call.
					deleteProcessedFile(c.getFilename());
				}
			}catch(Exception ex){
				// A failure on one entry is logged and the loop goes on to the rest.
				Log.d(TAG, "clearData "+ex.getMessage());
			}
		}
		
		db.clearData(rootUrl);
		
		db.close();
	}
	
	
	/**
	 * Order matters: the file copy is loaded first, local adds and deletes are pushed, then the
	 * server list is fetched and merged. Any exception stops the sequence silently.
	 */
	public void initFavorites(Context context, IProfileHandler utility) {
		try{
			readFromCacheFavoriteList();
			
			actualizeFavoriteOnServer(context, utility);
			reloadFavoriteList(utility);
		}catch(Exception e){
			// nop
		}
	}
	
	public void initWatchlist(Context context, IProfileHandler utility) {
		try{
			readFromCacheWatchList();
			
			actualizeWatchlistOnServer(context, utility);
			reloadWatchList(utility);
		}catch(Exception e){
			// nop
		}
	}
	
	/**
	 * Merge example: local [A, B(deleted), C without server match] and server [B, D] give
	 * [B(deleted), C, D]. A local match wins only when flagged deleted; otherwise the server copy
	 * replaces it. Unmatched local items are kept whatever their id. The merged list is then
	 * written to the file.
	 */
	public void reloadFavoriteList(IProfileHandler utility) {
		synchronized (favoriteMutex) {
			if (utility.isRealAuthenticationDone()) {
				BoFavorite[] favs = DataServerCommunication.getInstance().getFavoriteListFromServer(utility.getProfileId(), utility.getToken());
				if (favs != null) {
					Log.v("CacheService FAV", "Loaded favorites from server: "+favs.length);
					
					if ((favoriteList == null) || (favoriteList.size() == 0)) {
						favoriteList = new ArrayList<BoFavorite>();
						
						for (BoFavorite w:favs) {
							favoriteList.add(w);
						}
					} else { // Merge with cache
						ArrayList<BoFavorite> newFavs = new ArrayList<BoFavorite>();
						// check items deleted first
						for (BoFavorite fav:favoriteList) {
							boolean found = false;

							for (BoFavorite cfav:favs) {
								if ((cfav.ref_id.equals(fav.ref_id)) && (cfav.ref_type.equals(fav.ref_type))) {
									found = true;
									// If it was not deleted and server says the contrary, believe the server
									// If we deleted it and Server says the contrary, believe us
									newFavs.add(fav.xDeleted ? fav : cfav);
									
									break;
								}
							}
							
							if (!found) {
								newFavs.add(fav);
							}
						}
						
						addServerOnly(favs, favoriteList, newFavs);
						
						favoriteList = newFavs;
					}

					Log.v("CacheService FAV", "Merge favorites with cache: "+favoriteList.size());
				
					writeIntoCacheFavoriteList();
				}
			}
		}
	}

	/** Adds to merged each server item whose ref_id and ref_type no local item has. */
	private static void addServerOnly(BoFavorite[] server, List<BoFavorite> local, List<BoFavorite> merged) {
		for (BoFavorite s:server) {
			boolean found = false;
			for (BoFavorite l:local) {
				if ((s.ref_id.equals(l.ref_id)) && (s.ref_type.equals(l.ref_type))) {
					found = true;
					break;
				}
			}
			if (!found) {
				merged.add(s);
			}
		}
	}

	/**
	 * A missing file is only logged; a parse result of null (e.g. empty file) leaves the current
	 * list unchanged.
	 */
	public void readFromCacheFavoriteList(){
		synchronized (favoriteMutex) {
			InputStream is;
			try {
				is = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/" + FAVORITE_CACHE);
				BoFavorite[] favs;
				try {
					favs = gs.fromJson(new BufferedReader(new InputStreamReader(is)), BoFavorite[].class);
				} finally {
					is.close();
				}
				
				if (favs != null) {
					Log.v("CacheService FAV", "Favorites loaded from cache: "+favs.length);
					
					favoriteList = new ArrayList<BoFavorite>();
					
					for (BoFavorite fav:favs) {
						favoriteList.add(fav);
					}
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, StrUtil.safeStr(e.getMessage()));
			} catch (IOException e) {
				Log.d(TAG, StrUtil.safeStr(e.getMessage()));
			} catch(Exception e){
				Log.d(TAG, StrUtil.safeStr(e.getMessage()));
            }
		}
	}

	/**
	 * Entries without id are added on the server and take the returned id, except ref_type "vod"
	 * which stays local. Entries with id and xDeleted trigger a server delete but stay in the
	 * list.
	 */
	private void actualizeFavoriteOnServer(Context context, IProfileHandler handler) {
		synchronized (favoriteMutex) {
			if(handler.isRealAuthenticationDone()){
				for(BoFavorite fav : this.favoriteList){
					if(StrUtil.isNullOrEmpty(fav.id)){
						if(!fav.ref_type.contentEquals("vod")){
							fav.id = DataServerCommunication.getInstance().addShow2Favorites(context, handler, fav.ref_id, fav.ref_type);
						}
					}else{
						if(fav.xDeleted){
							DataServerCommunication.getInstance().deleteFavorites(context, handler, fav.id);
						}
					}
				}
			}
		}
	}

	/**
	 * Rewrites the whole list as one JSON array; after an IOException the old file may already be
	 * deleted.
	 */
	private void writeIntoCacheFavoriteList() {
		synchronized (favoriteMutex) {
			try {				
				File f = new File(context.getFilesDir().getAbsolutePath() + "/" + FAVORITE_CACHE);
				f.delete();
				FileWriter os = new FileWriter(context.getFilesDir().getAbsolutePath() + "/" + FAVORITE_CACHE);
				
				BoFavorite[] favs = favoriteList.toArray(new BoFavorite[favoriteList.size()]);
				String helper = gs.toJson(favs);
				os.write(helper);

				os.close();
				Log.v("CacheService FAV", "Write favorites in file:" + favoriteList.size());
			} catch (IOException e) {
				Log.d(TAG, StrUtil.safeStr(e.getMessage()));
			}
		}
	}

	/**
	 * Holds both this and favoriteMutex. Duplicates are matched on ref_id and ref_type; entries
	 * with null ref_id never count as duplicates. The file is rewritten only when something was
	 * added.
	 */
	public synchronized void addFavorite(BoFavorite fav) {
		synchronized (favoriteMutex) {
			boolean found = false;
			
			for (BoFavorite f:favoriteList) {
				if ((f.ref_id != null) && (f.ref_id.equals(fav.ref_id)) && (f.ref_type.equals(fav.ref_type))) {
					found = true;
					
					break;
				}
			}
			
			if (!found) {
				Log.v("CacheService FAV", "Add to favorite list:" + fav.ref_id);
				
				favoriteList.add(fav);
				
				writeIntoCacheFavoriteList();
			}
		}
	}

	// The id is NOT the show id, but the favorite id
	public void deleteFavorite(IProfileHandler handler, String id) {
		synchronized (favoriteMutex) {
			BoFavorite fav = null;
			
			for (BoFavorite f:favoriteList) {
				if ((f.id != null) && (f.id.equals(id))) {
					fav = f;
					Log.v("CacheService FAV", "Delete favorite list:" + id);
				
					if (!handler.isUserAuthentificated()) {
						f.xDeleted = true;
						fav = null;
					}
					
					break;
				}
			}
			
			if (fav != null) {
				favoriteList.remove(fav);
			}
		}
		
		// Runs outside the lock and even when no entry matched.
		writeIntoCacheFavoriteList();
	}
	
	/**
	 * Matches ref_id only, so the first entry with that ref_id is taken whatever its ref_type.
	 */
	public void deleteFavoriteByRefId(IProfileHandler handler, String ref_id) {
		synchronized (favoriteMutex) {
			BoFavorite fav = null;
			
			for (BoFavorite f:favoriteList) {
				if ((f.ref_id != null) && (f.ref_id.equals(ref_id))) {
					fav = f;
					Log.v("CacheService FAV", "Delete favorite list by ref_id:" + ref_id);
				
					if (!handler.isUserAuthentificated()) {
						f.xDeleted = true;
						fav = null;
					}
					
					break;
				}
			}
			
			if (fav != null) {
				favoriteList.remove(fav);
			}
		}
		
		writeIntoCacheFavoriteList();
	}
	
	/**
	 * Same merge as reloadFavoriteList with one difference: a local item without server match is
	 * kept only when its id is empty, so items that had a server id but are gone from the server
	 * are dropped.
	 */
	public void reloadWatchList(IProfileHandler handler) {
		synchronized (watchlistMutex) {
			if (handler.isRealAuthenticationDone()) {
				BoFavorite[] list = DataServerCommunication.getInstance().getWatchlistFromServer(handler.getProfileId(), handler.getToken());
				if (list != null) {
					Log.v("CacheService WL", "Loaded watchlist from server: "+list.length);
					
					if ((watchList == null) || (watchList.size() == 0)) {
						watchList = new ArrayList<BoFavorite>();
						
						for (BoFavorite w:list) {
							watchList.add(w);
						}
					} else { // Merge with cache
						ArrayList<BoFavorite> newWatchlist = new ArrayList<BoFavorite>();
						// check items deleted first
						for (BoFavorite w:watchList) {
							boolean found = false;

							for (BoFavorite cw:list) {
								if ((cw.ref_id.equals(w.ref_id)) && (cw.ref_type.equals(w.ref_type))) {
									found = true;
									// If it was not deleted and server says the contrary, believe the server
									// If we deleted it and Server says the contrary, believe us
									newWatchlist.add(w.xDeleted ? w : cw);
									
									break;
								}
							}
							
							// Keep local items not yet known to the server
							if ((!found) && (StrUtil.isNullOrEmpty(w.id))) {
								newWatchlist.add(w);
							}
						}
						
						addServerOnly(list, watchList, newWatchlist);
						
						watchList = newWatchlist;
					}

					Log.v("CacheService WL", "Merge watchlist with cache: "+watchList.size());
					
					writeIntoCacheWatchList();
				}
			}
		}
	}

	/**
	 * Same reading rules as readFromCacheFavoriteList, logged at warning level.
	 */
	public void readFromCacheWatchList(){
		synchronized (watchlistMutex) {
			InputStream is;
			try {
				is = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/" + WATCHLIST_CACHE);
				BoFavorite[] wl;
				try {
					wl = gs.fromJson(new BufferedReader(new InputStreamReader(is)), BoFavorite[].class);
				} finally {
					is.close();
				}
				
				if (wl != null) {
					Log.v("CacheService WL", "Watchlist loaded from cache: "+wl.length);
					
					watchList = new ArrayList<BoFavorite>();
					
					for (BoFavorite fav:wl) {
						watchList.add(fav);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, StrUtil.safeStr(e.getMessage()));
			} catch (IOException e) {
				Log.w(TAG, StrUtil.safeStr(e.getMessage()));
			} catch(Exception e){
				Log.w(TAG, StrUtil.safeStr(e.getMessage()));
            }
		}
	}

	/**
	 * Unlike favorites, every entry without id is sent, whatever its ref_type.
	 */
	private void actualizeWatchlistOnServer(Context context, IProfileHandler handler) {
		synchronized (watchlistMutex) {
			if(handler.isRealAuthenticationDone()){
				for(BoFavorite w : this.watchList){
					if(StrUtil.isNullOrEmpty(w.id)){
						w.id = DataServerCommunication.getInstance().addShow2Watchlist(context, handler.getProfileId(), handler.getToken(), w.ref_id, w.ref_type);
					}else{
						if(w.xDeleted){
							DataServerCommunication.getInstance().deleteWatchlist(context, handler, w.id);
						}
					}
				}
			}
		}
	}

	private void writeIntoCacheWatchList() {
		synchronized (watchlistMutex) {
			try {
				
				File f = new File(context.getFilesDir().getAbsolutePath() + "/" + WATCHLIST_CACHE);
				f.delete();
				FileWriter os = new FileWriter(context.getFilesDir().getAbsolutePath() + "/" + WATCHLIST_CACHE);
				
				BoFavorite[] wl = watchList.toArray(new BoFavorite[watchList.size()]);
				String helper = gs.toJson(wl);
				os.write(helper);

				os.close();
				Log.v("CacheService WL", "Write watchlist in file:" + watchList.size());
			} catch (IOException e) {
				Log.w(TAG, StrUtil.safeStr(e.getMessage()));
			}
		}
	}

	/**
	 * Duplicates are matched on ref_id only; a null ref_id on either side is never a duplicate.
	 */
	public void addWatchlist(BoFavorite w) {
		synchronized (watchlistMutex) {
			Log.v("CacheService WL", "Add to watchlist list:" + w.ref_id);
		
			boolean found = false;
			
			for (BoFavorite f:watchList) {
				if ((f.ref_id != null) && (w.ref_id != null) && (f.ref_id.equals(w.ref_id))) {
					found = true;
					
					break;
				}
			}
			
			if (!found) {
				Log.v("CacheService WL", "Add to watchlist list:" + w.ref_id);
				
				watchList.add(w);
				
				writeIntoCacheWatchList();
			}
		}
	}
	
	// The id is NOT the show id, but the watchlist id
	public void deleteWatchlist(IProfileHandler handler, String id) {
		synchronized (watchlistMutex) {
			BoFavorite wl = null;
			
			for (BoFavorite w:watchList) {
				if ((w.id != null) && (w.id.equals(id))) {
					wl = w;
					Log.v("CacheService WL", "Delete watchlist list:" + id);
					
					if (!handler.isUserAuthentificated()) {
						w.xDeleted = true;
						wl = null;
					}
					
					break;
				}
			}
			
			if (wl != null) {
				watchList.remove(wl);
			}
		}
		
		writeIntoCacheWatchList();
	}

	/**
	 * Returns the live list, not a copy; a later reload or read replaces the object, so a held
	 * reference can go stale.
	 */
	public List<BoFavorite> getWatchList() {
		return this.watchList;
	}

	/**
	 * Each comma-separated SKU ID, untrimmed, maps to its offer; "a,b" gives keys "a" and "b", and
	 * an SKU in two offers keeps the last. A null server list keeps the old subscribed maps, while
	 * the expired map is always replaced, empty on null.
	 */
	public void loadSubscribedOffers(Context context, IProfileHandler toasty) {
		BoOffer[] list = DataServerCommunication.getInstance().getSubscribedOffers(context, toasty);
		
		if (list != null) {
			this.subscribedOffersBySKUID = new HashMap<String, BoOffer>();
			
			for (BoOffer offer:list) {
				offer.xSubscribed = true;
				
				if (offer.x_properties.sku_ids_list != null) {
					String[] skuIDs = offer.x_properties.sku_ids_list.split(",");
					
					for (String skuID:skuIDs) {
						this.subscribedOffersBySKUID.put(skuID, offer);
					}
				}
			}
			
			this.subscribedOffersByOfferID = new HashMap<String, BoOffer>();
			
			for (BoOffer offer:list) {
				this.subscribedOffersByOfferID.put(offer.id, offer);
			}

		
		}
		
		BoOffer[] expiredList = DataServerCommunication.getInstance().getExpiredOffers(context, toasty);
		
		this.expiredOffersByOfferID = new HashMap<String, BoOffer>();
		
		if (expiredList != null) {
			for (BoOffer offer:expiredList) {
				this.expiredOffersByOfferID.put(offer.id, offer);
			}
		}
	}
	
	private Map<String, BoOffer> allOffersBySKUID = null;
	
	/**
	 * Suspended offers are left out; a null result keeps the previous map.
	 */
	public void loadAllOffers(Context context) {		
		BoOffer[] list = DataServerCommunication.getInstance().getOfferByIDs(context, "");
		
		if (list != null) {
			// Filled before it is handed out: the guide's threads read it while it loads.
			Map<String, BoOffer> allOffersBySKUID = new HashMap<String, BoOffer>();
			
			for (BoOffer offer:list) {
				if (!offer.is_suspended) {
					offer.xSubscribed = false;
					
					if (offer.x_properties.sku_ids_list != null) {
						String[] skuIDs = offer.x_properties.sku_ids_list.split(",");
						
						for (String skuID:skuIDs) {
							allOffersBySKUID.put(skuID, offer);
						}
					}
				}
			}
			this.allOffersBySKUID = allOffersBySKUID;
		}
	}
	
	/**
	 * A failed load leaves the map null, so the next call retries.
	 */
	public Map<String, BoOffer> getAllOffersMapBySKUID(Context context) {
		if(allOffersBySKUID == null) {
			this.loadAllOffers(context);
		}
		
		return allOffersBySKUID;
	}

	public Map<String, BoOffer> getSubscibedOffersMapBySKUID(Context context, IProfileHandler handler) {
		if(subscribedOffersBySKUID == null) {
			this.loadSubscribedOffers(context, handler);
		}
		
		return subscribedOffersBySKUID;
	}

	public Map<String, BoOffer> getSubscribedOffersMapByOfferID(Context context, IProfileHandler handler) {
		if(subscribedOffersByOfferID == null) {
			this.loadSubscribedOffers(context, handler);
		}

		return subscribedOffersByOfferID;
	}
	
	/**
	 * Loading expired offers also reloads both subscribed maps.
	 */
	public Map<String, BoOffer> getExpiredOffersMapByOfferID(Context context, IProfileHandler handler) {
		if(expiredOffersByOfferID == null) {
			this.loadSubscribedOffers(context, handler);
		}

		return expiredOffersByOfferID;
	}

	/**
	 * Forces the next getter call to fetch again.
	 */
	public void clearSubscribedOffersMap(){
		this.subscribedOffersBySKUID = null;
		this.subscribedOffersByOfferID = null;
		this.expiredOffersByOfferID = null;
	}
	
	/**
	 * Clears first, so the map reflects only the given array; channels without sku_ids are left
	 * out.
	 */
	public void buildLivePackageMap(BoChannel[] channels) {
		this.livePackageMap.clear();
		
		for (BoChannel channel:channels) {
			if (channel.sku_ids != null) {
				for (String sku_id:channel.sku_ids) {
					if (!livePackageMap.containsKey(sku_id)) {
						livePackageMap.put(sku_id, new ArrayList<BoChannel>());
					}
					
					livePackageMap.get(sku_id).add(channel);
				}
			}
		}
	}
	
	public void buildVODPackageMap(BoVODShow[] vods) {
		this.vodPackageMap.clear();
		
		for (BoVODShow vod:vods) {
			if (vod.sku_ids != null) {
				for (String sku_id:vod.sku_ids) {
					if (!vodPackageMap.containsKey(sku_id)) {
						vodPackageMap.put(sku_id, new ArrayList<BoVODShow>());
					}

					if (vodPackageMap.get(sku_id) != null) {
						vodPackageMap.get(sku_id).add(vod);
					}
				}
			}
		}
	}

	public void buildMCDPackageMap(BoVODShow[] mcds) {
		this.mcdPackageMap.clear();
		
		for (BoVODShow vod:mcds) {
			if (vod.sku_ids != null) {
				for (String sku_id:vod.sku_ids) {
					if (!mcdPackageMap.containsKey(sku_id)) {
						mcdPackageMap.put(sku_id, new ArrayList<BoVODShow>());
					}
					
					mcdPackageMap.get(sku_id).add(vod);
				}
			}
		}
	}
	
	public Map<String, ArrayList<BoChannel>> getLivePackageMap() {
		return this.livePackageMap;
	}
	
	/**
	 * Missing entries count as 1. Trace: count 1 becomes 0 and the file stays; the next call sees
	 * 0 and deletes. A file handed out twice as stale (count 2) is deleted on the third call.
	 */
	public synchronized void deleteProcessedFile(String filename) {
		Log.d(TAG, "CacheService request remove expired data "+filename);
		int count=1;
		if(requestReferences.containsKey(filename)){
			count=requestReferences.get(filename);
		}
	    requestReferences.remove(filename);
		if(count == 0){
			try{
				File f = new File(filename); // Get file
				f.delete();
			}catch(Exception e){
				
			}
		}else{
			count--;
			requestReferences.put(filename, count);
		}
    }

	/**
	 * Same monitor as the lookup in downloadRequest.
	 */
	public void addPendingRequest(String request, RequestDownloaderTask task) {
		synchronized (pendingRequests) {
			pendingRequests.put(request, task);
			Log.d(TAG, "addPendingRequest: "+request+" current size: "+pendingRequests.size());
		}
	}
	
	public void removeFromRequestCache(String req){
		synchronized (requestVODShowMap) {
			if(requestVODShowMap.containsKey(req)){
				Log.d(TAG, "removeFromRequestCache: "+req);
				requestVODShowMap.remove(req);
			}
		}
	}
	
	/**
	 * Only requests whose string contains the id are checked, then the id is looked up exactly.
	 * The shared show object has xIsSearchResult cleared; with several matches, HashMap order
	 * decides which is returned.
	 */
	public BoVODShow getVodFromRequestCache(String id){
		synchronized (requestVODShowMap) {
			for(String req:requestVODShowMap.keySet()){
				if(req.contains(id)){
					Map<String, BoVODShow> reqElement = requestVODShowMap.get(req);
					if(reqElement.containsKey(id)){
						BoVODShow show = reqElement.get(id);
						if(show!=null){
							show.xIsSearchResult=false;
							return show;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Replaces any earlier map for req; shows whose names BackendUtils excludes are skipped, and a
	 * repeated id keeps the later show.
	 */
	public void addVods2RequestCache(String req, BoVODShow[] vods){
		synchronized (requestVODShowMap) {
			Log.d(TAG, "addVods2RequestCache: "+req);
			if(requestVODShowMap.containsKey(req)){
				requestVODShowMap.remove(req);
			}
			requestVODShowMap.put(req, new HashMap<String, BoVODShow>());
			for(BoVODShow show:vods){
				if(!BackendUtils.isNameExcluded(show.name)){
					requestVODShowMap.get(req).put(show.id, show);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, like getWatchList.
	 */
	public ArrayList<BoFavorite> getFavoriteList() {
		return this.favoriteList;
	}

	/**
	 * After removal the next downloadRequest for this key starts a new task.
	 */
	public void removePendingRequest(String request) {
		synchronized (pendingRequests) {
			pendingRequests.remove(request);
			Log.d(TAG, "removePendingRequest: "+request+" current size: "+pendingRequests.size());
		}
	}
}
