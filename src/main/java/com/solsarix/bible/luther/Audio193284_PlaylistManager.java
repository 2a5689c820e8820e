/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent handles LOAD, EXPAND and
 * SAVE intents and reports results as local broadcasts. Each step goes through setStatus, which
 * keeps the volatile status field and a SharedPreferences entry in step, so readStatus and the isX
 * helpers can query progress from other components. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which EXPAND and SAVE read, so a LOAD or setSharedPlaylist must come
 * first. CANCEL is handled in onStartCommand on the calling thread, where it flags the running
 * loader or builder.
 */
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

@SuppressWarnings("unused")
public class Audio193284_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; replaced only by a successful LOAD or
	 * EXPAND or by setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy change its state from the main thread while
	 * the worker uses it; savePlaylist also reuses this field for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field, so the status must be set before an error broadcast is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193284_PlaylistManager() {
		super("Audio193284_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age; without the extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio193284_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

    /**
     * Returns null if loading was stopped, the file is stale, missing or unreadable; status
     * records which. When loading was cancelled, status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

	    Playlist playlist = null;

	    // Kept in a field, not a local, so CANCEL and onDestroy can mark it cancelled while load
	    // is running.
	    playlistLoader = new Playlist.PlaylistLoader();

	    if (playlistLoader != null) {

            try {

	            // Read before load starts, so the time spent loading does not count toward the
	            // file's age.
	            long now = System.currentTimeMillis();

            	playlistLoader.load(this, fileName);

                // A cancel leaves the status alone so onHandleIntent can detect it and set
                // CANCELLED_LOADING itself.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Loading was stopped; nothing to return.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
	                long age = now - playlistLoader.timestamp;
                    // With the default one-day limit (86,400,000 ms), a file stamped two hours
                    // earlier has age 7,200,000 and is accepted; a timestamp later than now gives
                    // a negative age and counts as STALE unless the limit is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	                    playlist = playlistLoader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
		                // AudioService gets the playlist before onHandleIntent sends the LOADED
		                // broadcast.
		                AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
	            e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

	    return playlist;
	}

	//----------------------------------------------------
	// Utilities.

	/** Retrieve the current status of the background manager. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.solsarix.bible.luther.Audio193284.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/** Returns the common prefix of this service's action and broadcast names. **/
	public static String getKeyPrefix() {
		// Action and broadcast names start with this prefix. Extra keys use the shorter
		// "com.solsarix.bible.luther.PlaylistManager.extra." prefix.
		return "com.solsarix.bible.luther.Audio193284.PlaylistManager.";
	}

	/** Sets the shared Playlist for the service. */
	static void setSharedPlaylist(Playlist playlist) {
		// Lets callers supply the playlist that EXPAND and SAVE use without running a LOAD first.
		sharedPlaylist = playlist;
	}

	//------------------------------------------------------------
	// Actions.

	private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193284.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193284.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193284.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193284.PlaylistManager.action.SAVE";

	//------------------------------------------------------------
	// Extras.

	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//------------------------------------------------------------
	// Broadcasts.

	/** Broadcast action indicating the Playlist is ready. */
	static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193284.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193284.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR_EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193284.PlaylistManager.broadcast.ERROR";

	/** Broadcast extra indicating the currently loaded playlist. */
    static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra containing the name of the file that the playlist is being loaded from or saved to. */
	static final String BROADCAST_EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";


	//------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		// IntentService calls onCreate before any intent is handled, so every broadcast in
		// onHandleIntent finds this set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the one savePlaylist created, so it is not marked
		// cancelled and the write is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// A null or empty name skips loading and ends in ERROR_LOADING with an ERROR
				// broadcast.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 60 * 60 * 24 * 1000
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {

					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Any of the three cancel sources overrides the status loadPlaylist set and
					// sends ERROR instead of NOT_LOADED.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(BROADCAST_ERROR_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once into a local so a setSharedPlaylist call during expansion cannot swap
				// the playlist midway.
				Playlist currentPlaylist = sharedPlaylist;

				if (currentPlaylist != null) {

					final String playlistID = currentPlaylist.id;
					// Each of the four ids defaults to 0; getStringArray throws
					// Resources.NotFoundException for an id that is not a string-array resource,
					// so all four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean temp = false;

					// A null or empty name disables saving.
					if (fileName != null && !"".equals(fileName))
						temp = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// True only when a non-empty file name was given and the extra asked for
					// saving.
					final boolean saveAfterExpanding = temp;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {

							// Kept in a field so a CANCEL arriving during addTracks or build can
							// call cancel on it.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Only the id and name carry over; tracks come only from the
								// four arrays.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build so a cancel during expansion discards the result and
					// leaves sharedPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (playlist != null) {
						// Order after success: status EXPANDED, AudioService notified,
						// sharedPlaylist replaced, EXPANDED broadcast, then an optional save,
						// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist;
						// sharedPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(playlist);

                    	if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	sharedPlaylist = playlist;
		                    broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
	                    	broadcastManager.sendBroadcast(broadcastIntent);
                    	}

						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
		            }

                } else {
                    // No shared playlist to expand, so the error broadcast carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// A null sharedPlaylist or a missing file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, before the intent is queued, so a CANCEL can reach work already
		// running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; this is why onDestroy
			// skips cancelling when the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				// SAVED is set only when save returns without an exception.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	/** Returns true if an expansion is in progress. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, not the field, so it works from any context without a service
		// instance; the value stays after the service stops.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if a load or expansion operation is in progress (but not saving). */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if a save or expansion operation is in progress. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//-----------------------------------------------------------
	// write Status
	private void setStatus(PlaylistStatus status) {
		// The field and the stored value are updated together so broadcastError and readStatus
		// report the same state.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193284.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}

	//-----------------------------------------------------------
	// Local broadcasts.

	private void broadcastPlaylistSaved(final String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The file name and playlist id extras are added only when not null; the status extra always
	 * comes from the current field.
	 */
	private void broadcastError(String fileName, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_ERROR_EXTRA_STATUS, status.name());
        if (fileName != null) {
	        intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistID);
        }
    	broadcastManager.sendBroadcast(intent);
	}
}
