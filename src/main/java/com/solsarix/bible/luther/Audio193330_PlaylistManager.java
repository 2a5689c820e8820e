/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared across the process. onStartCommand
 * handles cancel requests on the calling thread by setting a flag and cancelling the live loader
 * or builder, while onHandleIntent dispatches load, expand and save work to loadPlaylist, a
 * resource-driven builder and savePlaylist. Each phase change goes through setStatus, which
 * updates a volatile field and a shared-preferences entry that readStatus and the is* helpers read
 * back. Outcomes go out as local broadcasts, and the error broadcast carries whatever status was
 * set just before it.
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
import java.util.concurrent.TimeUnit;

/**
 * This is the main audio playlist management {@link IntentService}.
 */
public class Audio193330_PlaylistManager extends IntentService {

	// Static reference to the current playlist.
	private static Playlist currentPlaylist; 
	
	// Variables for loading and saving playlists.
	private volatile Playlist.PlaylistLoader storage; 
	/**
	 * Holds the builder during an expand so that onStartCommand and onDestroy, running on another
	 * thread, can cancel it part-way.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	// Used for sending local broadcast Intents.
	private LocalBroadcastManager broadcaster;
	
	// Used for tracking the loading and saving status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio193330_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio193330_PlaylistManager");
	}	

	// The prefix string used for all playlist manager actions and broadcasts.
	public static String getPrefix() {
		// Receivers must match these action and broadcast strings exactly; the extra keys below
		// use a separate fixed prefix.
		return "com.solsarix.bible.luther.Audio193330.PlaylistManager.";
	}		
	
	// Used for specifying intent kind in onHandleIntent
	private static final String ACTION_LOAD = 
			getPrefix() + "action.LOAD";	
	private static final String ACTION_EXPAND = 
			getPrefix() + "action.EXPAND";	
	private static final String ACTION_SAVE = 
			getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
			getPrefix() + "action.CANCEL";
	
	// Used for broadcasting the results of playlist operations
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			getPrefix() + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = 
			getPrefix() + "broadcast.ERROR";
	
	// Used for setting/getting intent extras
	private static final String EXTRA_FILENAME = 
			"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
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
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.solsarix.bible.luther.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID =
			"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";	
	
	// Creates an intent for loading an existing playlist file.	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio193330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// file of any age; the one-day default applies only when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads a playlist from disk unless it is older than the given maximum age.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each call, kept in the field so that a cancel arriving during load()
        // can mark it cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;
        Playlist playlist = null;
        PlaylistStatus failureReason = null;
        try {
        	// The time is taken before load(), so the age is measured from the start of the load.
        	long now = System.currentTimeMillis();
			storage.load(this, filename);
	        // On cancellation this returns without setting a status. The cancel check in
	        // onHandleIntent then decides which broadcast goes out.
	        if (storage.isCancelled() || storage.hasFailed()) {
	        	if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        	return null;
	        }
	        // Example: a file stamped two hours ago with a one-day limit gives 7,200,000 ms, which
	        // is within 86,400,000 and accepted; a timestamp in the future gives a negative age
	        // and counts as stale.
	        long time = now - storage.timestamp;
	        if (maxAgeMillis > 0) {
				if (time < 0 || time > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					// playlist is still null here, so the caller sees STALE and sends the
					// not-loaded broadcast.
					return playlist;
				}
			}
			playlist = storage.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent assigns currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			failureReason = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex) {
			ex.printStackTrace();
			failureReason = PlaylistStatus.ERROR_LOADING;
		}
        // Only exceptions set the status here. STALE, FRESH and a failed load were stored above.
        if (failureReason != null) {
        	setStatus(failureReason);
        }
		return playlist;
	}
	
	// Reads the current PlaylistManager status.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.solsarix.bible.luther.Audio193330.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(status_name);	
		}
		return status;
	}
	
	// Checks whether the current PlaylistManager status is LOADING or EXPANDING.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// The status is read from preferences, not the service field, so callers need no running
		// service instance.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	// Checks whether the current PlaylistManager status is SAVING or EXPANDING.	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}	

	// Checks whether the current PlaylistManager status is EXPANDING.		
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	// Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		// Written on the worker thread after a successful load or expansion.
		return currentPlaylist;
	}	
	
	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}   		

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent reaches onHandleIntent, which uses it for
        // every result.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy, so a cancel takes
		// effect now instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}				
				// The cancel intent still goes to super below, so it is queued and later reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onDestroy() {
        // A save in progress is left to finish; only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                // Cancel the storage task.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            // Cancel the playlist builder task.
            playlistBuilder.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								TimeUnit.DAYS.toMillis(1));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
		                // Broadcast the result to notify results receivers.
		                if (playlist != null) {
			                final Intent notSavedintent = new Intent();
			                notSavedintent.setAction(BROADCAST_PLAYLIST_LOADED);
			                notSavedintent.addCategory(Intent.CATEGORY_DEFAULT);
			                // currentPlaylist is assigned before the broadcast, so receivers that
			                // call getCurrentPlaylist see the new playlist.
			                currentPlaylist = playlist;
			                notSavedintent.putExtra(EXTRA_FILENAME, filename);
			                notSavedintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcaster.sendBroadcast(notSavedintent);
		                }

					} else {
		                // Broadcast the result to notify results receivers.
				        final Intent notLoadedIntent = new Intent();
				        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
				        // ERROR_LOADING, so receivers can tell why nothing was loaded.
				        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(notLoadedIntent);				
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The expansion starts from the current playlist and keeps its id and name.
				Playlist oldPlaylist = currentPlaylist;
				String plid = "";
				if (oldPlaylist != null) {
					plid = oldPlaylist.id;	
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);						
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = 
							filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before building starts ends the expand here, without
					// creating a builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder is stored in the field before addTracks and build
								// run, so a concurrent cancel can reach it.
								playlistBuilder =
								         new Playlist.PlaylistBuilder(
								        		 oldPlaylist.id,
								        		 oldPlaylist.name);
								if (playlistBuilder != null) {
									final String[] files =
								    		resources.getStringArray(filesResId);
									final String[] titles =
							        		resources.getStringArray(titlesResId);
						    		final String[] descriptions =
						    				resources.getStringArray(descriptionsResId);
						    		final String[] trackTypes =
						    				resources.getStringArray(trackTypesResId);
									// Four string-array resources are passed to addTracks in this
									// fixed order: files, titles, descriptions, track types.
									newPlaylist =
								        playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
								        .build();							
								}
							}
						}
					}
					// A builder cancelled during the build takes precedence over any playlist it
					// returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the new playlist, before currentPlaylist is
							// switched to it.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Broadcast the result to notify results receivers.
						        final Intent expandedIntent =
						        		new Intent();
						        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);			        
						        // currentPlaylist is switched before the broadcast, so listeners
						        // that read it see the expanded playlist.
						        currentPlaylist = newPlaylist;
						        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						        broadcaster.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
								// after an expand-and-save the stored status is the save result,
								// not EXPANDED.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);		       
		        // Saves whatever playlist is current; a null playlist or a missing filename ends
		        // in ERROR_SAVING.
		        savePlaylist(currentPlaylist,
		        		  intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	// Save the playlist to disk using the specified file name.
	private void savePlaylist(Playlist playlist, String filename) {
        // If a guard condition fails, or save() throws, control falls through to the shared error
        // path at the end.
        if (playlist != null
        		&& filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
	        // The loader is kept in the field while saving; onDestroy skips cancelling it while
	        // the status is SAVING.
	        storage = new Playlist.PlaylistLoader(playlist);
	        if (storage == null) return;
	        try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// This return skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Reached when the playlist is null, the filename is null or empty, or save() threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}	
	
    // Updates the current PlaylistManager status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preferences entry change together; commit() writes synchronously, so
		// other components see the new status before the next step runs.
		saveStatus("STATUS", status);		
	}
	
	// Saves a status under the given key in shared preferences
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(
						"com.solsarix.bible.luther.Audio193330.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so that readStatus can turn it back into a constant with
				// valueOf.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	// Sends a local broadcast message to shout that a playlist save has occurred.
	private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);		
	}
	
	// Send a local broadcast with an error status, optionally specifying 
	// the original filename and/or playlist id.
	private void broadcastError(String filename, String plid) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status most recently stored by setStatus, so callers set the error status
        // before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plid != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        broadcaster.sendBroadcast(intent);
	}
}
