/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the shared playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each job records its progress both in the volatile status field and in shared
 * preferences through setStatus, so static helpers such as isLoading and isBusy can read it
 * without a service instance. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. A loaded or expanded playlist becomes the static shared playlist that later
 * expand and save requests work on. A cancel request is caught in onStartCommand before it is
 * queued, so it can stop the loader or builder while another request is still running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio193246_PlaylistManager extends IntentService {
	/**
	 * Request actions; onHandleIntent dispatches on these, and CANCEL_ACTION is acted on in
	 * onStartCommand instead.
	 */
	private static final String LOAD_ACTION = "com.solsarix.bible.luther.Audio193246.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.solsarix.bible.luther.Audio193246.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.solsarix.bible.luther.Audio193246.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.solsarix.bible.luther.Audio193246.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent to report each job's outcome.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and result broadcasts.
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
	 * Name of the preferences file that holds the persisted status; getPrefsPrefix returns the
	 * same text plus a trailing dot.
	 */
	private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193246.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Set only by a cancel request and never cleared in this class, so it stays set for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives a single service instance; expand and save requests read it, and load
	 * and expand results replace it.
	 */
	private static Playlist sharedPlaylist;
		
	/**
	 * Volatile so the main thread, in onStartCommand and onDestroy, sees the loader or builder the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	
    public Audio193246_PlaylistManager() {
        super("Audio193246_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load the given playlist
     * file. A max age of 0 disables the staleness check.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio193246_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
	 * Loads the playlist from the given file.
	 * 
	 * @param filename Filename of the playlist to load.
	 * @param maxAgeMillis Maximum age of the file; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so a cancel request on the main thread can reach
		// it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: record a failure, the caller handles a cancel.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// currentTime, age exceeds the limit and the status becomes STALE; a timestamp
					// later than currentTime gives a negative age and is also treated as stale.
					long age = currentTime - loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// Too old: mark it as stale and load nothing.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass,
				// giving a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the key that setStatus writes, since STATUS_PREF is "STATUS"; returns UNKNOWN when
	 * nothing has been stored yet, and valueOf throws IllegalArgumentException if the stored text
	 * names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME,
		                                                             Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return playlistStatus;
	}
	
	public static String getPrefsPrefix() {
		return "com.solsarix.bible.luther.Audio193246.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file; otherwise the status goes SAVING, then SAVED or ERROR_SAVING, with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory field and the preference in step, so callers inside the service and
	 * static readers see the same state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREF, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String pref, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
		                                                Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(pref, newStatus.name());
				// commit writes synchronously, so the status is stored before the job moves on;
				// this runs on the worker thread, not the UI thread.
				editor.commit();
			}
		}
	}
	
   /**
    * The broadcast carries the current status name, so callers set the failure status first; a
    * null filename or id is left out of the intent.
    */
   private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

   static Playlist getCurrentPlaylist() {
   	return sharedPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context) {
   	return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Counts EXPANDING as loading as well as LOADING.
    */
   static boolean isLoading(ContextWrapper context) {
   	boolean loading = false;
   	PlaylistStatus status = readStatus(context);
   	if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
   		loading = true;
   	}
   	return loading;
   }
   
   /**
    * Busy means a save or an expand is in progress.
    */
   static boolean isBusy(ContextWrapper context) {
   	boolean busy = false;
   	PlaylistStatus status = readStatus(context);
   	if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
   		busy = true;
   	}
   	return busy;
   }
   
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast method uses this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop a running loader, unless it is saving.
    	if ((status != PlaylistStatus.SAVING) && 
    			(loader != null)) {
    		if (loader.isRunning() || loader.isPending()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if ((expander != null) && 
    			(expander.isRunning() || expander.isPending())) {
    		// Cancels the builder so an expand still running on the worker thread is reported as
    		// cancelled.
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Written before the filename check so other components see the load in progress
				// at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Fallback of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the
				// intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over any result: even a loaded playlist is dropped,
					// sharedPlaylist stays unchanged and only CANCELLED_LOADING is reported.
					if (cancelled || 
							((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// Not loaded
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadIntent);
							
						} else if (playlist != null) {
							// Loaded
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							sharedPlaylist = playlist;
							
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadIntent);
						}
					}
				}
					
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing ids fall back to 0, which is not a valid resource id, so callers
					// must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving after expansion needs both a non-empty filename and the flag set to
					// true.
					boolean saveAfterExpanding = false;
					if (filename != null && ! "".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started ends the request here, with
					// the playlist id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded list keeps the id and name of this one.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The four arrays go to the builder together, and build() produces
								// the expanded playlist with the original id and name.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();								
							}
						}
					}
					
					// A builder cancelled during expansion is reported as cancelled even if it
					// produced a playlist.
					if (((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Expanded
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before the broadcast and the
							// shared playlist update.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								sharedPlaylist = expandedPlaylist;
								
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(loadIntent);
							}
							// Saving runs after the broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no shared playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (SAVE_ACTION.equals(action)) {
				// If sharedPlaylist is null or the filename is missing, savePlaylist overwrites
				// this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind any queued job; the cancel intent is still passed on to super and reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service, which leads to onDestroy and its own cancellation of the loader
			// and builder.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
}
