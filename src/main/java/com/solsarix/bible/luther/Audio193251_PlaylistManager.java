/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent's action. Each step records a PlaylistStatus in the volatile
 * status field and in a private SharedPreferences file, so other components can poll it through
 * readStatus and the is...() helpers without binding to the service. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. Loaded and expanded playlists are
 * published through the static sharedPlaylist, which expand and save then read, so both need an
 * earlier successful load. CANCEL is handled in onStartCommand so it can reach a request already
 * running.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193251_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; of these, only LOAD has a builder in this class,
	 * buildLoadIntent.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.solsarix.bible.luther.Audio193251.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.solsarix.bible.luther.Audio193251.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.solsarix.bible.luther.Audio193251.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193251.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; ERROR carries the current status name, plus the filename or
	 * playlist id when known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.ERROR";

	/**
	 * The *_RES_ID extras hold string-array resource ids read during expansion, and
	 * MAX_AGE_MILLISECS limits how old a loaded file may be.
	 */
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file holding the last status name under STATUS_KEY, so readStatus can
	 * see it from any context.
	 */
	private static final String STATUS_PREFERENCE_NAME = "com.solsarix.bible.luther.Audio193251.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Broadcasts read this field for their STATUS extra, so setStatus must run before each
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy flag these objects on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;	
	/**
	 * Latest loaded or expanded playlist, kept across service instances; it is the only input of
	 * the expand and save actions.
	 */
	static private Playlist sharedPlaylist;
	/**
	 * Set only by CANCEL and never cleared here, so later load and expand requests handled by this
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio193251_PlaylistManager() { super("Audio193251_PlaylistManager"); }
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check; leaving the extra out would give the
	 * 24-hour default instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio193251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads through a new PlaylistLoader kept in the loader field, so a cancel can reach it
	 * mid-load. With maxAge > 0 the file timestamp is compared with the start time: for maxAge
	 * 86400000 and a timestamp 90000000 ms before the start, elapsed exceeds maxAge and the status
	 * becomes STALE; a timestamp after the start gives a negative elapsed, which is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		
		this.loader = new Playlist.PlaylistLoader();
			
		if(loader==null) return playlist;
		
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				long elapsed = startTime - loader.timestamp;
				if(maxAge>0 && (elapsed<0 || elapsed>maxAge)) { 
					setStatus(PlaylistStatus.STALE);	
					return playlist; 
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told on the worker thread, before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(FileNotFoundException e) { setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch(IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING ); }
		
		// Null means cancelled, failed, stale, missing or unreadable. When the loader reports
		// cancelled, the status stays as the caller set it (LOADING); a failure gives ERROR_LOADING.
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it and replaces the loader field; a
	 * null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist==null || filename==null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING first makes onDestroy leave this loader running and makes
		// isSavingOrExpanding report true.
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
			
		if(loader==null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_SAVING ); broadcastError(filename, null); }
	}
	
	/**
	 * Same text as STATUS_PREFERENCE_NAME with a trailing dot.
	 */
	public static String getPreferencePrefix() {
		return "com.solsarix.bible.luther.Audio193251.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(prefs!=null && prefs.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf( prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) );
		}
		return ret;
	}
	
	/**
	 * commit() writes synchronously, so a poller sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(STATUS_KEY, newStatus);			
	}
	
	/**
	 * Callers set the failing status first, since its name becomes the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String name, PlaylistStatus newStatus) {
		SharedPreferences saved = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(saved==null) return;
		SharedPreferences.Editor prefsEditor = saved.edit();
		if(prefsEditor==null) return;
		prefsEditor.putString(name, newStatus.name());
		prefsEditor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);				
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Read and replaced by other components without locking, while the worker thread also writes
	 * it after a load or expansion.
	 */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	static void setSharedPlaylist(Playlist playlist) { 
		sharedPlaylist = playlist; 
	}
	
	/**
	 * These read the persisted status rather than the field, so they work without a service
	 * instance and reflect the most recent setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
    /**
     * The broadcast manager must exist before onHandleIntent runs, because its result paths send
     * through it.
     */
    @Override
    public void onCreate() { super.onCreate(); broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); }
	
	/**
	 * Runs on the main thread, possibly while an earlier request is busy on the worker: CANCEL
	 * sets the flag, marks the loader CANCELLED, cancels the expander and stops the service. The
	 * intent still goes to super, which queues it for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if(loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander!=null) expander.cancel();
				super.stopSelf();	
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Unfinished loads and expansions are cancelled when the service goes away, but a loader is
     * left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
    	if(status != PlaylistStatus.SAVING) {
			if(loader!=null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if(expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();
    }	

    /* 
     * handles load, expand and save requests on the IntentService worker thread
     * */
	@Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
        	// Stored before the extras are checked, so pollers see the request even when it fails
        	// at once.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 hours, 86400000 ms; buildLoadIntent always sends
			// 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600000);
			if(filename==null||"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}				
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after the load returns, so a cancel that arrives mid-load turns any result
			// into CANCELLED_LOADING and sharedPlaylist keeps its old value.
			if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			
			if( playlist != null ) {
				if( playlist!=null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers calling getSharedPlaylist get the
					// new playlist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
        } 
        else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Starts from whatever sharedPlaylist holds now; with none, the request ends in
        	// ERROR_EXPANDING with neither filename nor id.
        	final Playlist basePlaylist = sharedPlaylist;
        	
            Playlist expandedPlaylist = null;    	            
    		if(basePlaylist != null) {
            	// Each resource id defaults to 0 when its extra is absent.
            	int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// Saving after expansion is honoured only when a non-empty filename came with the
            	// request.
            	if( filename!=null && !"".equals(filename) )
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
	    		if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
	    		}
	    		else if(basePlaylist!=null) {
	            	Resources res = getResources();
	            	if(res!=null) {
	            		// The builder keeps the base playlist's id and name and takes its repeat
	            		// and shuffle modes; the four string arrays go to addTracks together.
	            		this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
		            	if(expander!=null) {
		            		/*
		            		 * load new playlist's files, titles, descriptions, and track types for expansion
		            		 */
	                		String[] files = res.getStringArray(filesRes);
	                		String[] titles = res.getStringArray(titlesRes);
	                		String[] descriptions = res.getStringArray(descriptionsRes);
	                		String[] track_types = res.getStringArray(trackTypesRes);
		                    /*
		                     * build the expanded playlist, carrying over the base playlist's values
		                     */
		            		expander.repeatMode = basePlaylist.repeatMode;
		            		expander.shuffleMode = basePlaylist.shuffleMode;
	
	                    	expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
		            	}
	            	}
	            }
	    		
	    		// A cancel that arrives from onStartCommand during building is caught here, before
	    		// the expanded playlist is published.
	    		if(expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
	    		}
				
				if( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before sharedPlaylist is
					// replaced and EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if( expandedPlaylist!=null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in this same worker call, so its SAVED or error broadcast
					// comes after EXPANDED.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}    			
            }
            else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
            }
        }
        else if(ACTION_SAVE_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
        	// ERROR_SAVING.
        	final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);            	            	
        }
        else if(ACTION_CANCEL.equals(action)) {
        	/*
        	 * CANCEL is a no-op here; cancellation is handled in onStartCommand()
        	 */
        }
	}
}
