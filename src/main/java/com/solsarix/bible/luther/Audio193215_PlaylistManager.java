package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so other components can read it through
 * readStatus(), and each outcome is reported with a local broadcast.
 */
public class Audio193215_PlaylistManager extends IntentService {

	// Playlist-related intent actions and extras
	public static final String ACTION_LOAD_PLAYLIST = "com.solsarix.bible.luther.Audio193215.PlaylistManager.action.LOAD";
	public static final String EXTRA_PLAYLIST_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND_PLAYLIST = "com.solsarix.bible.luther.Audio193215.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE_PLAYLIST = "com.solsarix.bible.luther.Audio193215.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193215.PlaylistManager.action.CANCEL";
	
	// Playlist-related broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.ERROR";
    
	// Playlist-related bundle info 
	public static final String EXTRA_PLAYLIST_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

    
    // Misc preferences
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193215.PlaylistManager";
    
    private static final String PREFKEY_STATUS = "STATUS";
    
    /**
     * Returns the preferences file name plus a trailing dot, e.g. "...PlaylistManager.".
     */
    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }

    
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while onHandleIntent() reads them on the worker thread.
	 */
	private volatile boolean cancelled; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	// Last successfully loaded or expanded playlist 
	private static Playlist currentPlaylist = null;
	
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	/**
	 * An empty or null filename makes the load end in ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Start the service and tell it to load a playlist
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio193215_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);  // 0 disables the staleness check
		return i;
	}
	
	
	public Audio193215_PlaylistManager() {
        super("Audio193215_PlaylistManager");
    }

	
	/**
	 * Returns null when the fetch is cancelled or failed, or the file is stale, missing or
	 * unreadable. On the cancelled path the status is not changed, so it stays LOADING; a failed
	 * load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Initialize the loader   
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return null;
        }
        
        Playlist playlist = null;
        
        try {

        	// Fetch the raw playlist info
           	long fetchTimeMillis = System.currentTimeMillis();        	
            loader.load(this, filename);       

            // Stop if the loader was cancelled or failed
            if (loader.isCancelled() || loader.hasFailed()) {
            	if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return null;
            }

            // Is the playlist stale?
            long elapsedTimeMillis = fetchTimeMillis - loader.timestamp;                            
            // With maxAge 86400000 (one day), a file stamped 25 hours before the fetch gives
            // 90000000 ms elapsed and is stale. A timestamp after the fetch time gives a negative
            // elapsed time and is also stale. A maxAge of 0 or less skips the check.
            if (maxAge > 0 && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAge)) {                                
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }

            // Load the playlist
    		playlist = loader.getPlaylist(this);

 			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
 			
        } catch (FileNotFoundException e) {
 			// This catch must stay above the IOException one, because FileNotFoundException is its
 			// subclass.
 			setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
        	
        	e.printStackTrace();
        	
 			setStatus(PlaylistStatus.ERROR_LOADING);
        }

	    return playlist;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf() throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String sPrefKey = PREFKEY_STATUS;
			if (prefs.contains(sPrefKey)) {
				status = PlaylistStatus.valueOf(prefs.getString(sPrefKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
    
    @Override
    public void onDestroy() { 
		
		// Cancel playlist loading, but don't stop saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader field also holds the saver created in savePlaylist(), so the SAVING check
			// keeps a running save from being cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

		// Cancel playlist expanding
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel(); 
		}

		// Stop the service
        super.onDestroy();
    }


    /**
     * Cancel is handled here on the main thread. A queued intent would only reach onHandleIntent()
     * after the current request finishes. Once set, the cancelled flag stays true for the rest of
     * this service instance.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
    	if (intent != null) {
			String action = intent.getAction();

			// Signal that we should cancel if we're still loading or 
			// expanding, etc. the playlist
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel(); 
				}
				
			    // Stop the service
			    stopSelf();
			}
		}
		
		// The cancel intent is still queued, but onHandleIntent() matches no action for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			// Do something in response to the intent (i.e. load or save playlist)

			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist in foreground
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra, a file older than one day (24*60*60*1000 ms) counts as stale.
				// createLoadIntent() passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // in millisec
										
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Did the loader get cancelled while we were loading
					// the playlist? 
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// This is checked before the null result, because a cancelled load also
						// returns null and would otherwise be reported as not loaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist == null) {

						// Inform the main activity that the playlist 
						// could not be loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						
						return;

					} else {
						
						// Inform the main activity and remote control service that we loaded the playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist() see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
								
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the last loaded or expanded playlist. If there is none, it
				// ends in ERROR_EXPANDING.
				Playlist recoveredPlaylist = currentPlaylist;				

				String playlistIdentifier = null;
				int filesResId = 0;        
				int titlesResId = 0;        
				int descResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;				

				if (recoveredPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;

				} else {

					playlistIdentifier = recoveredPlaylist.id;
					// All four extras must be valid string-array resource ids, because
					// getStringArray() throws for id 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);        
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);        
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));				
				}			

				Playlist playlist = null;

				// Cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdentifier);
					return;

				} else if (recoveredPlaylist != null) {

					Resources resources = this.getResources();
					if (resources != null) {

						builder = new Playlist.PlaylistBuilder(recoveredPlaylist.id, recoveredPlaylist.name);
						if (builder != null) {

							// Load arrays of customized info from the resources passed by the caller
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(typesResId);

							playlist = builder
									// Expand the recovered playlist using the customized info above
									.addTracks(files, titles, descriptions, trackTypes)

									// Retrieve the resulting playlist
									.build();
						}
					}
				}

				// A cancelled build is reported as cancelled even if it produced no playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdentifier);
					
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdentifier);

				} else {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);

					// Inform the main activity and remote control service that we expanded the playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast.
						currentPlaylist = playlist;						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						// The save runs on the same worker thread, after the EXPANDED broadcast.
						// The status then moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);					
					}
				}													
	    	
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever was last loaded or expanded. Null gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
		return;
	}


	/**
	 * Replaces the loader field with a saver for this playlist. A null playlist or an empty
	 * filename only reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
	        	return;
	        }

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
	
	
	/**
	 * broadcastError() and the not-loaded broadcast read the status field, so this must run before
	 * them.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatus(PREFKEY_STATUS, status);
	}
	

	private void broadcastPlaylistSaved(String filename) {
		// Inform the main activity and remote control service that we saved the playlist
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void saveStatus(String sPrefKey, PlaylistStatus value) {
		
		android.content.SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(sPrefKey, value.name());		
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns. Blocking here is on the worker thread.
				editor.commit();
			}
		}
	}

	
	/**
	 * The status comes from the field at send time. The filename and id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Inform the main activity and remote control service that we have an error to handle.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
