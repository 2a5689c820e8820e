/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the status
 * field and in private shared preferences, so other components can check progress through the
 * static readStatus helpers without binding to the service. The static currentPlaylist is the
 * shared hand-off: a successful load or expand stores its result there, and save and expand read
 * their input from it, so both fail with an error status when no playlist has been set. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the running loader or
 * builder and stops the service.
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

public class Audio193201_PlaylistManager extends IntentService {
	private final static String PACKAGE = "com.solsarix.bible.luther";
	/**
	 * Action and broadcast names use this prefix, but the extra keys below use only PACKAGE, so an
	 * extra reads e.g. "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME" with no
	 * Audio193201 segment.
	 */
	private final static String APP_ACTION_PREFIX = PACKAGE + ".Audio193201" + ".";
	private final static String ACTION_LOAD = APP_ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = APP_ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = APP_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	
	/**
	 * Intercepted in onStartCommand before the intent is queued, so it takes effect while another
	 * request is still running on the worker thread.
	 */
	private final static String ACTION_CANCEL = APP_ACTION_PREFIX + "PlaylistManager.action.CANCEL";

	private final static String MAX_AGE_MILLISECS = PACKAGE + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = PACKAGE + "." + "PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = PACKAGE + "." + "PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = PACKAGE + "." + "PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private final static String BROADCAST_PLAYLIST_LOADED = APP_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = APP_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = APP_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = APP_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = APP_ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	
	/**
	 * Builds an explicit intent for this service, which the caller still has to start; setting the
	 * age extra explicitly overrides the one-day default that onHandleIntent falls back on when
	 * the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio193201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of zero disables the staleness check.
        intent.putExtra(MAX_AGE_MILLISECS, (long)0);

        return intent;
	}

	/**
	 * Name of the preferences file that holds the status, e.g.
	 * "com.solsarix.bible.luther.Audio193201.PlaylistManager".
	 */
	private final static String PREFS_NAME = APP_ACTION_PREFIX + "PlaylistManager";

	private final static String KEY_STATUS = "STATUS";
	
	private final static PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * Mirrored to preferences by setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	
	/**
	 * Replaced for each load or save, and kept afterwards so that onStartCommand and onDestroy on
	 * the main thread can cancel whatever it is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced for each expand and kept, like loader, so the main thread can cancel a build in
	 * progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a cancel request; the load branch checks it after loading and the expand branch
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance; broadcastLoadedNow and broadcastExpandedNow set
	 * it just before announcing a result.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	public static String getPrefsName(){
		return PREFS_NAME + ".";
	}
	/**
	 * Falls back to UNKNOWN when no status has been written yet; otherwise turns the stored enum
	 * name back into a value with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);                		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, DEFAULT_STATUS.name()));
		}

        return status;
	}

	/**
	 * Reads the persisted status rather than the instance field, so the answer is available from
	 * any component and survives the service stopping.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	//region LIFECYCLE METHODS

	public Audio193201_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio193201_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast helper sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not flagged, so destroying the service does not mark an
		// in-progress save as cancelled.
		if(this.status != PlaylistStatus.SAVING && this.loader != null 
				&& (this.loader.isRunning() || this.loader.isPending()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override                                                       
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so the flags reach a loader or
		// builder that the worker thread is using right now.
		if(intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
	        if(this.loader != null) {
	        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }

	        if(this.expander != null) {
	        	this.expander.cancel();
	        }

	        stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    //endregion

	//region INTENT METHODS

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			String filename;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename_i = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing, while createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra(
						MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty name fails at once without creating a loader; when the name
				// is null, the error broadcast carries no filename extra.
				if(filename_i == null || "".equals(filename_i)){
					setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename_i, null);
				} else {
					playlist = loadPlaylist(
							filename_i,
							maxAgeMillis
					);

					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was loaded; otherwise a null playlist is reported as
					// not loaded, with the status loadPlaylist set.
					if(!this.cancelled && (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
                        broadcastLoadedStatus(filename_i, playlist);
                    } else {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename_i, null);
			        }
				}
			} else if (ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);

		        // Saves whatever was last loaded or expanded; savePlaylist reports ERROR_SAVING
		        // when this is null.
		        playlist = currentPlaylist;
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        
		        savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Implemented in onStartCommand
			} else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);

		        playlist = currentPlaylist;

		        String playlistId = null;
		        String filename_i = null;
		        
		        // Without a current playlist there is nothing to expand, and the error broadcast
		        // then has neither a filename nor an id.
		        if(playlist != null){
		        	playlistId = playlist.id;
		        	
			        // The four resource arrays are read side by side, and addTracks receives them
			        // in the order files, titles, descriptions, track types.
			        int titlesArrayResId = intent.getIntExtra(
			        		EXTRA_TITLES_RES_ID, 
			        		0);
			        int descriptionsArrayResId = intent.getIntExtra(
			        		EXTRA_DESCRIPTIONS_RES_ID, 
			        		0);
			        int trackTypesArrayResId = intent.getIntExtra(
			        		EXTRA_TRACK_TYPES_RES_ID, 
			        		0);
			        int filesResId = intent.getIntExtra(
			        		EXTRA_FILES_RES_ID, 
			        		0);
			        filename_i = intent.getStringExtra(EXTRA_FILENAME);
			        // A null or empty filename disables the save.
			        boolean saveNow = (filename_i != null && !"".equals(filename_i) &&
			        		intent.getBooleanExtra(
			        				EXTRA_SAVE_AFTER_EXPANDING, 
				        			false));
			        
			        // A cancel that arrives before this point skips building; one that arrives
			        // during building is caught by the isCancelled check after it.
			        if(this.cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	return;
			        } else {
						if(playlist != null) {
						    Resources resources = this.getResources();
						    if(resources != null) {
						    	String[] titles = null;
						    	String[] descriptions = null;
						    	String[] trackTypes = null;
						    	String[] files = null;
						    	
						    	// The builder starts from the current playlist's id and name, and
						    	// the built result later replaces currentPlaylist in
						    	// broadcastExpandedNow.
						    	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						    	if(expander != null) {
									titles =
											resources.getStringArray(
													titlesArrayResId
											);

									descriptions =
											resources.getStringArray(
													descriptionsArrayResId
											);

									trackTypes =
											resources.getStringArray(
													trackTypesArrayResId
											);
								
									files = 
									        resources.getStringArray(
									        		filesResId
									        );
									
									Playlist.PlaylistBuilder builder =
											expander.addTracks(
													files,
													titles,
													descriptions,
													trackTypes
											);

									playlist = builder
											.build();
						    	} else {
						    		playlist = null;
						    	}
						    } else {
						    	playlist = null;
						    }
			        	} else {
			        		playlist = null;
			        	}
			        }
			        	
					// Checked before the null test, so a cancelled build is reported as
					// CANCELLED_EXPANDING even if it still produced a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
					} else if(playlist != null) {
		        		// AudioService is notified and currentPlaylist updated before the optional
		        		// save, so the status moves EXPANDED, SAVING, SAVED and the expanded
		        		// playlist is what gets written.
		        		setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(playlist);
		        		broadcastExpandedNow(playlistId, playlist);

		        		if(saveNow) {
		        			this.savePlaylist(playlist, filename_i);
		        		}
					} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
					}
				} else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
				}
			}
		} 
	}

	/**
	 * Keeps the instance field, which is used in broadcasts and onDestroy, in step with the
	 * preferences that the static queries read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatus(KEY_STATUS, newStatus);
	}
	/**
	 * Attempt to load the playlist from a file. Returns null if the file is
	 * missing, stale, unreadable or the loader was interrupted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if(this.loader != null) {
			try {
				// The clock is read before load, so the age is measured from the start of loading.
				long currentMillis = System.currentTimeMillis();

				this.loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, and a failed one sets
				// ERROR_LOADING; the caller then broadcasts.
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					// The loader has been interrupted.  Return null playlist.
					if(this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = currentMillis - this.loader.timestamp;
                    // E.g. with maxAgeMillis 86400000, a file stamped 90000000 ms earlier is
                    // STALE; a timestamp in the future gives a negative age and is also STALE
                    // unless the check is disabled.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService here; currentPlaylist itself is
						// set later by broadcastLoadedNow, and only if the load was not cancelled.
						AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
				}
			} catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}

	/**
	 * A null playlist or a missing or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything; otherwise the save runs through this.loader, so onStartCommand and
	 * onDestroy see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path calls this method directly, without the
			// SAVING step of the save action.
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is the current field value, so callers set the status first; filename and
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if(filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if(playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * A null playlist means loadPlaylist left a status such as STALE or NOT_FOUND, which the
     * not-loaded broadcast passes on.
     */
    private void broadcastLoadedStatus(String filename, Playlist playlist) {
        if (playlist != null) {
            broadcastLoadedNow(filename, playlist);
        } else {
            broadcastNotLoaded(filename);
        }
    }

    private void broadcastLoadedNow(String filename, Playlist playlist){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes the shared current one before listeners are told, so they can fetch
        // it through getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpandedNow(String playlistId, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);                		
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously, so readStatus in another component sees the new
    			// value as soon as setStatus returns.
    			prefsEditor.commit();
    		} 
    	} 
	}

	//endregion
}
