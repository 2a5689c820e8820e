/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * adds tracks from four string-array resources to the playlist held in the static loadedPlaylist,
 * and SAVE writes that playlist back to a file. Each step records its progress through setStatus,
 * which keeps the volatile field and a shared-preferences entry in step, so the static
 * is...Expanding queries can read the status without a service instance. Results go out as local
 * broadcasts, and AudioService is told of loaded and expanded playlists. EXPAND and SAVE need an
 * earlier LOAD or setLoadedPlaylist to have filled loadedPlaylist, while CANCEL is acted on in
 * onStartCommand.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193304_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193304.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193304.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193304.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193304.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PREFIX = 
			"com.solsarix.bible.luther.Audio193304.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PLAYLIST_MANAGER_PREFS_KEY = 
			"com.solsarix.bible.luther.Audio193304.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Shared by every instance of the service and by the static accessors; LOAD and a successful
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy to cancel a running load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND; once true it stays
	 * true for this instance, so later LOAD and EXPAND intents it handles end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio193304_PlaylistManager() {
		
		super("Audio193304_PlaylistManager");
	}
	
	//========================================================================================
	// Static methods
	//========================================================================================
	/**
	 * Creates a playlist load intent.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The filename to load.
	 * @return Returns the load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age loads;
		// intents built without this extra get the one-day default in onHandleIntent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio193304_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
	
	//========================================================================================
	// Helper methods
	//========================================================================================
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		PlaylistStatus playlistStatus;
		
		// The loader is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it CANCELLED while load is still running.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				// On a cancelled read this returns null without touching the status, so it keeps
				// the value the caller set. A failed read sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The age is measured from the loader's timestamp to the moment loading
					// started, not to when it finished.
					long millisecs = startTime - this.loader.timestamp;
					
					// Only a positive maxAge enables the check: with maxAge 86,400,000 (one day),
					// a difference of 90,000,000 ms, or any negative one, marks the file STALE and
					// returns null without reading the playlist.
					if (maxAge > 0) {
						if (millisecs < 0 || millisecs > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					playlist = this.loader.getPlaylist(this);
					
	    			setStatus(PlaylistStatus.FRESH);
	    			
	    			// AudioService hears of the playlist here, before onHandleIntent stores it in
	    			// loadedPlaylist and broadcasts it.
	    			AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return playlist;
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(playlistStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status last written by setStatus, or UNKNOWN when no entry is stored; valueOf
	 * turns the stored enum name back into a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Gets the prefix used in all playlist manager intent actions.
	 * 
	 * @return The prefix used in all playlist manager intent actions.
	 */
	public static String getActionPrefix() {

		// The preferences key plus a dot begins every ACTION_ and BROADCAST_ string above, so one
		// prefix test matches any of them.
		return PLAYLIST_MANAGER_PREFS_KEY + ".";
	}

	//=====================================================================================
	// Internal methods
	//=====================================================================================
	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast without touching any file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				// On success the method returns before the error path; an IOException is printed
				// and then also ends in ERROR_SAVING.
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Notify receivers that the playlist has been saved
            	broadcastPlaylistSaved(filename);
            	return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	    	
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the preference never disagree;
	 * broadcastError reads the field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		writeStatusPref(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus already sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this status, for example CANCELLED_LOADING,
		// ERROR_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return Audio193304_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These queries read the stored preference, not the instance field, so they work from any
	 * ContextWrapper even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = Audio193304_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = Audio193304_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//=====================================================================================
	// @Override(s)
	//=====================================================================================
	@Override
	public void onCreate() {

		// onCreate runs before any intent is handled, so the broadcast manager that every
		// broadcast helper relies on is already set.
		super.onCreate();
		
		// Get the broadcast manager instance
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Stop any background process that are running.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop any background process that are running.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the IntentService worker thread one intent at a time, so a LOAD, EXPAND and SAVE
		// queued together run in that order.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
				// including the empty-filename check.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				// A cancel flag, a cancelled loader or a cancelled expander wins over any result,
				// so even a playlist that did load is dropped and CANCELLED_LOADING is reported.
				if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// The status carried here tells receivers why nothing loaded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		
		    		// Broadcasts the Intent to receivers in this app.
		    		broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (playlist != null) {
		    			Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// loadedPlaylist is set before the broadcast so receivers that call
		        		// getLoadedPlaylist see the new playlist.
		        		loadedPlaylist = playlist;
		        		
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		
		        		// Broadcasts the Intent to receivers in this app.
		        		broadcastManager.sendBroadcast(broadcastIntent);
		        	}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on whatever the last LOAD or setLoadedPlaylist stored; with nothing
				// stored it fails at once with ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					playlistId = playlist.id;
				}
				
				// Each resource id defaults to 0 when its extra is absent, so callers are expected
				// to pass all four arrays.
				int playerFileIds = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int playerTitleIds = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playerTextIds = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackCategoryIds = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A null or empty filename disables saving.
				boolean saveAfterExpanding = filename == null || "".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				
				// Checked before any resources are read, so a cancel that arrived before this
				// intent ran skips the build entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = 
								new Playlist.PlaylistBuilder(playlist
										.id, playlist.name);
						if (this.expander != null){
							String[] trackFilenames = resources
									.getStringArray(playerFileIds);
							String[] trackTitles = resources
									.getStringArray(playerTitleIds);
							String[] trackDescriptions = resources
									.getStringArray(playerTextIds);
							String[] trackTypes = resources
									.getStringArray(trackCategoryIds);
							// The builder starts from the loaded playlist's id and name and takes
							// the four arrays read above.
							Playlist.PlaylistBuilder builder = this.expander
									.addTracks(trackFilenames,
											trackTitles,
											trackDescriptions,
											trackTypes);
							expandedPlaylist = builder
									.build();
						}
					}
				}
				
				// A cancel during the build is only seen here, after build returns, so the built
				// playlist is then discarded.
				if (this.expander != null && this.expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces loadedPlaylist, so a later SAVE
							// writes the expanded form.
							loadedPlaylist = expandedPlaylist;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast and moves the stored status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
				        }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(
							EXTRA_FILENAME);
				// SAVE writes the static loadedPlaylist; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio193304_PlaylistManager.getLoadedPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if (intent != null) {
	    	final String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
	        // takes effect while the worker thread is still busy with an earlier intent.
	        if (ACTION_CANCEL.equals(action)) {
	        	// Flag loading or expanding as cancelled.
	            this.cancelled = true;
	        
	            // Cancel the loader if loading the playlist.
	            if (this.loader != null) {
	            	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            
	            // Cancel the builder if expanding the playlist.
	            if (this.expander != null) {
	            	this.expander.cancel();
	            }
	        	
	        	// stopSelf leads to onDestroy, which cancels any loader or expander that is still
	        	// pending or running.
	        	stopSelf();
	        }
		}
        
        // Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
