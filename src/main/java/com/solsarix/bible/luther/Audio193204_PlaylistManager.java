/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step records its progress through setStatus in shared preferences, so other
 * components can poll it with readStatus and the is* helpers without binding to the service.
 * Results go out as local broadcasts. The static currentPlaylist carries state between requests: a
 * load or expand replaces it, and expand and save read it. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * after each step.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193204_PlaylistManager extends IntentService {
	public static final String STATUS = "STATUS";

	// Intent actions handled by this service
	public static final String ACTION_LOAD_PLAYLIST = "com.solsarix.bible.luther.Audio193204.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.solsarix.bible.luther.Audio193204.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.solsarix.bible.luther.Audio193204.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.solsarix.bible.luther.Audio193204.PlaylistManager.action.CANCEL";

	// Defined actions for broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value setStatus last persisted; the error and not-loaded broadcasts send its
	 * name so receivers can tell which step ended and how.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on the main thread; the load and expand branches read it after
	 * their work to report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives a service instance; expand and save need it to be set
	 * earlier by a load, an expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio193204_PlaylistManager() {
		super("Audio193204_PlaylistManager");
	}
	
    /**
     * A max age of 0 makes loadPlaylist skip the age test, because that test needs maxAgeMillis >
     * 0, so any saved file loads whatever its timestamp. Without this extra, onHandleIntent would
     * use the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent createIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio193204_PlaylistManager.class);
		createIntent.putExtra(EXTRA_FILENAME, filename);
		createIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return createIntent;
    }
    
    /**
     * Returns null when the read is cancelled, fails, is stale or finds no file. The status field
     * records which of these happened, except when the read is cancelled; then the status stays as
     * it was.
     */
    private Playlist loadPlaylist(
    		String filename,
    		long maxAgeMillis) {
    	
    	Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	try {
        		// Taken before load runs, so the time spent reading the file does not count toward
        		// the file's age.
        		final long currentTimeMillis = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				// Example with the default age of 86,400,000 ms: a timestamp 90,000,000 ms
    				// before now exceeds it and gives STALE, and a timestamp in the future
    				// (timeDiff < 0) is also treated as stale.
    				final long timeDiff = currentTimeMillis - loader.timestamp;
    				if (maxAgeMillis > 0 &&
    	    				(timeDiff < 0 || timeDiff > maxAgeMillis)) {
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
    	    			playlist = loader.getPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    			
    	    			// AudioService is told on the worker thread, before onHandleIntent
    	    			// publishes currentPlaylist and sends the loaded broadcast.
    	    			AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			
        	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
		
		return playlist;
    }
    
    /**
     * The status comes only from preferences, so it shows the last step any instance recorded,
     * even after the service has stopped; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences audioPlayerPrefs =
    			wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (audioPlayerPrefs != null &&
    			audioPlayerPrefs.contains(STATUS)) {
    		
    		status = PlaylistStatus.valueOf(
    				audioPlayerPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193204.PlaylistManager";
    
	/**
	 * The returned name ends in a dot, so it is not the name readStatus and saveStatus open.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

    /**
     * Lets other code supply the playlist that a later expand or save request acts on, without
     * loading it first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null or empty argument goes straight to ERROR_SAVING. Otherwise success ends in SAVED and
     * a saved broadcast, and an IOException falls through to the error path below the try.
     */
    private void savePlaylist(
    		Playlist playlist,
    		String filename) {
    	
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field and the preference are updated together, so broadcasts built from the field agree
     * with what readStatus returns elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS, status);
    }

    /**
     * Null filename or id extras are left out, so receivers must treat them as optional; the
     * status extra is always present.
     */
    private void broadcastError(
    		String filename,
    		String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastSaved(
    		String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling thread, so the value is stored before any
     * broadcast that follows it.
     */
    private void saveStatus(
    		String selector,
    		PlaylistStatus status) {
    	
    	SharedPreferences audioPlayerPrefs =
    			getSharedPreferences(
    					PREFS_NAME,
    					Context.MODE_PRIVATE);
		if (audioPlayerPrefs != null) {
			SharedPreferences.Editor prefsEditor =
					audioPlayerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(selector, status.name());
				prefsEditor.commit();
			}
		}
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = false;

		final PlaylistStatus playlistStatus =
				Audio193204_PlaylistManager.readStatus(wrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}

	/**
	 * Depends only on the persisted status, so a step that ended without recording a later status
	 * still counts as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean busy = false;

		final PlaylistStatus playlistStatus =
				Audio193204_PlaylistManager.readStatus(wrapper);
		if (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING) {
			busy = true;
		}
		
		return busy;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean busy = false;

		final PlaylistStatus playlistStatus =
				Audio193204_PlaylistManager.readStatus(wrapper);
		if (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING) {
			busy = true;
		}
		
		return busy;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save also goes through the loader, so the SAVING check keeps a save in progress from
		// being marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its single worker thread, so a load, an expand and a save sent
	 * in that order run one after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, savedFilename;
		Playlist playlist = null;
		Playlist currentPlaylist;
		long maxAge;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Recorded before the extras are read, so isLoadingOrExpanding reports busy as
				// soon as work starts.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null &&
						!"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The flags can be set from the main thread while the load runs. This is checked
				// before the null test, so a cancelled load reports CANCELLED_LOADING rather than
				// not-loaded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here may be STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers, and later expand or save
						// intents, see the new playlist.
						Audio193204_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request fails as ERROR_EXPANDING.
				currentPlaylist = Audio193204_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = currentPlaylist.id;
				// Each id must name a string array resource, since all four are passed to
				// getStringArray.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only with a non-empty filename and the flag set; the flag
				// defaults to false.
				final boolean save = savedFilename != null && !"".equals(savedFilename) &&
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								DEFAULT_SAVE_AFTER_EXPANDING);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field rather than a local so onStartCommand or onDestroy can
						// cancel it while tracks are being added.
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id,
    							currentPlaylist.name);
						if (expander != null) {
							String[] files =
									resources.getStringArray(filesResId);
	        				String[] titles =
	        						resources.getStringArray(titlesResId);
	        				String[] descriptions =
	        						resources.getStringArray(descriptionsResId);
	        				String[] trackTypeStrings =
	        						resources.getStringArray(trackTypesResId);
	        				
	        				// The id and name come in through the constructor.
	        				final Playlist.PlaylistBuilder builder = expander;

	            			playlist = (
	            					builder
	            							.addTracks(files, titles, descriptions, trackTypeStrings)
	            							.build()
	            									);
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				
				// Checked after the build because expander.cancel() may be called from the main
				// thread while the build runs.
				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and the broadcast both come before the optional save, so a
					// failed save still leaves the expanded playlist published while the status
					// ends as ERROR_SAVING.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio193204_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// Save after expanding
					if (save) {
						// savePlaylist overwrites the EXPANDED status with SAVING and then SAVED
						// or ERROR_SAVING.
						savePlaylist(
								playlist,
								savedFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static holds; if nothing was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				playlist = Audio193204_PlaylistManager.currentPlaylist;
				savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(
						playlist,
						savedFilename);
			}
			else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the cancel reaches the
			// work already in progress. The intent still goes to super and later reaches
			// onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static final String EXTRA_FILENAME =
	"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
}
