/*
 * An IntentService that handles load, expand and save requests for one active playlist, one at a
 * time on its worker thread. The active playlist sits in a static field shared with callers and
 * with AudioService. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static query helpers work without the service. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status name. Expanding needs a playlist
 * that was already loaded or set. A cancel intent is acted on in onStartCommand so that it can
 * stop the loader or builder that is running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * 	This class is responsible for loading, expanding and saving playlists.
 * 
 * Most methods perform single tasks (such as loading or
 * saving a playlist) and communicate results via local broadcasts which must
 * be registered in order to be processed by a BroadcastReceiver.
 *
 */

public class Audio193340_PlaylistManager extends IntentService {
	
	/**
	 * Used for loading and again for saving; onStartCommand and onDestroy read it on the main
	 * thread to cancel it while the worker thread uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Builder for the expansion in progress; it is created on the worker thread and cancelled from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, and a failed one keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Latest status; setStatus mirrors it to preferences, and the error and not-loaded broadcasts
	 * send its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Nothing in this class resets it, so once a cancel arrives, later loads and expansions
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193340.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193340.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193340.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193340.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

	// The default limit is one day before the saved file is considered stale:
	private static final long MAX_AGE_MILLISECS = 86400000L;

	public Audio193340_PlaylistManager() {
		
		super("Audio193340_PlaylistManager");

	}
	
	/**
	 * Builds an explicit intent; passing it to startService queues a load on the worker thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio193340_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so this load is never
		// marked STALE; the one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
	 * with status still LOADING if cancelled, and the caller decides what to broadcast from that.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		
		long start;
		long age;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			
			try {

				// Taken before load() runs, so the time spent reading does not count toward the
				// file's age.
				start = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example with a one-day limit: start 1,000,000,000 and timestamp 900,000,000
					// give age 100,000,000 ms, which is above 86,400,000, so the status becomes
					// STALE and null is returned.
					age = start - loader.timestamp;
					
					//	A positive maximum age marks older (or future-dated) files as stale:
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
				    	
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}

				} else if (loader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//	Reads the last status saved to the shared preferences:
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
		SharedPreferences managerPrefs = 
				context.getSharedPreferences("com.solsarix.bible.luther.Audio193340.PlaylistManager", Context.MODE_PRIVATE);
		
		if (   (managerPrefs != null)
			&& (managerPrefs.contains("STATUS"))) {
	
			// valueOf throws IllegalArgumentException for an unknown name; saveStatus stores only
			// enum names, so renaming a PlaylistStatus constant would break reading a previously
			// saved value.
			result = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}

		return result;
	}
	
	public static String getPreferencesName() {
		
		return "com.solsarix.bible.luther.Audio193340.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist () {
		
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that a later expand request builds on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Saving goes through a new loader that wraps the playlist; the outcome is SAVING then SAVED
	 * with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistUnfiltered, String filename) {
		
		if (playlistUnfiltered == null
			|| filename == null 
			|| "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			sendError(filename, null);
		
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistUnfiltered);
			if (loader != null) {
				
				try {
					
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					sendPlaylistSaved(filename);
					
				} catch (IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					sendError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status name is always attached, but the filename and id only when non-null, so receivers
	 * must treat them as optional; callers set the status first because it is read from the field.
	 */
	private void sendError(String filename, String playlistId) {
		
    	Intent localIntent = new Intent();
    	
    	localIntent.setAction(BROADCAST_ERROR);

    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	localIntent.putExtra(EXTRA_STATUS, status.name());
    	
		if (filename != null) {
    		localIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		
		broadcaster.sendBroadcast(localIntent);
	}

	private void sendPlaylistSaved(String filename) {

    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_FILENAME, filename);
    	
        broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Every change is written to preferences synchronously on the worker thread, so the static
	 * helpers see it right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;

		saveStatus("STATUS", status);	
	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences managerPrefs = 
				getSharedPreferences("com.solsarix.bible.luther.Audio193340.PlaylistManager", Context.MODE_PRIVATE);
		
		if (managerPrefs != null) {
			
			SharedPreferences.Editor editor = managerPrefs.edit();
			
			if (editor != null) {
				// 	Note that SharedPreferences.Editor operations are performed "in memory" before committing:
				editor.putString(key, value.name());
				// commit() writes synchronously and returns a boolean, which is ignored here.
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component; a
	 * status saved before the process ended stays until the next setStatus.
	 */
	static boolean isExpanding (ContextWrapper context) {

		boolean result = false;

		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {

		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		
		if (    (status == PlaylistStatus.LOADING)
			 || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {

		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		
		if (    (status == PlaylistStatus.SAVING)
			 || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		// Must be set here because every broadcast sent from onHandleIntent uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
    public void onDestroy() {

		//	Stop a running load or expansion:
        if (   status != PlaylistStatus.SAVING 
        	&& loader != null
        	&& (loader.isPending() || loader.isRunning() )) {
        	// A loader is left alone while status is SAVING, so a save in progress is not
        	// cancelled by the service being destroyed.
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
         
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
          	expander.cancel();
         }

        super.onDestroy();
    }
	
	/**
	 * IntentService calls this on a single worker thread, one intent at a time, so loads,
	 * expansions and saves never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlistUnfiltered = null;
		String filename;

		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
					
				setStatus(PlaylistStatus.LOADING);
					
				filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
					
				if (filename == null || "".equals(filename)) {
						
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendError(filename, null);
						
				} else {
						
					playlistUnfiltered = loadPlaylist(filename, maxAgeMillis);

					// A cancelled expansion from earlier in this instance also counts, because
					// expander keeps its cancelled state after that request ends.
					if (   cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						sendError(filename, null);
	
					} else if (playlistUnfiltered != null) {
								
						if (playlistUnfiltered != null) {
									
							//	A Broadcast Intent delivers a message to an interested Broadcast Receiver:
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlistUnfiltered;
									
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUnfiltered.id);
	
							broadcaster.sendBroadcast(localIntent);

						}
									
						return;
								
					} else {
						
				    	// Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
				    	// which one it was.
				    	Intent localIntent = new Intent();
				    	
				    	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	localIntent.putExtra(EXTRA_STATUS, status.name());
				    	localIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(localIntent);
						
						return;
					}
				}
					
			} else if (ACTION_EXPAND.equals(action)) {

				Playlist playlistFiltered = null;
				int titlesResId;
				int filesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding = false;
				
					// Set before the null check, so isExpanding returns true even while an
					// expansion is about to fail.
					setStatus(PlaylistStatus.EXPANDING);
					
					// Only the id and name of this playlist reach the builder; the tracks come
					// entirely from the four resource arrays.
					playlistUnfiltered = currentPlaylist;

					if (playlistUnfiltered == null) {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendError(null, null);

						return;
					}

					// Callers must supply all four ids, because with the default 0 getStringArray
					// throws Resources.NotFoundException.
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
			
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendError(null, playlistUnfiltered.id);
						
						return;
						
					} else if (playlistUnfiltered != null) {

						Resources res = getResources();
						
						if (res != null) {
							
							expander = new Playlist.PlaylistBuilder(playlistUnfiltered.id, playlistUnfiltered.name);

							if (expander != null) {
								
								String[] titles = res.getStringArray(titlesResId);
								String[] files = res.getStringArray(filesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
		
								// addTracks takes files first, then titles, unlike the order the
								// arrays are read above.
								playlistFiltered = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel that arrived through onStartCommand while addTracks or
					// build was running.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendError(null, playlistUnfiltered.id);
						
					} else if (playlistFiltered != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded (filtered) playlist, before
						// currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlistFiltered);

						if (playlistFiltered != null) {
							
							//	A Broadcast Intent delivers a message to an interested Broadcast Receiver:
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlistFiltered;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistFiltered.id);

							broadcaster.sendBroadcast(localIntent);
						}
						
						// The save starts after the expanded broadcast, so receivers may see the
						// status move from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							savePlaylist(playlistFiltered, filename);
						}
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						sendError(null, playlistUnfiltered.id);
					}
					
			} else if (ACTION_SAVE.equals(action)) {
					
					// If no playlist is current, savePlaylist changes this status to ERROR_SAVING
					// and sends an error.
					setStatus(PlaylistStatus.SAVING);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					savePlaylist(currentPlaylist, filename);
					
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}

		}
	}
	
    /**
     * Handles cancel requests immediately, before any queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so it can reach the loader or
        // builder that the worker thread is using.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            
            if (loader != null ) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null ) {
            	expander.cancel();
            }
 
            // onDestroy, when it follows, again cancels any loader or builder that is still
            // pending or running.
            stopSelf();

        }
        
        // The cancel intent is still queued, but it does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
