/*
 * Runs playlist jobs on the IntentService worker thread, where LOAD, EXPAND and SAVE intents are
 * handled one at a time by onHandleIntent. CANCEL is caught earlier in onStartCommand on the main
 * thread, so it can flag and cancel the loader or builder that is running. Each job records a
 * PlaylistStatus in shared preferences, which the static checkers read through readStatus, and
 * ends with a local broadcast of success or an error. A loaded or expanded playlist becomes the
 * static current playlist, which EXPAND builds on and SAVE writes out, so those two need an
 * earlier LOAD or a setCurrentPlaylist call.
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
 * <p>Loads, expands and saves an audio service's {@link Playlist} on the background and
 * notifies interested parties upon such actions.</p>
 * 
 */
public class Audio193276_PlaylistManager extends IntentService {
	
	/**
	 * PlaylistStatus is stored in this preferences file so other components can read it through
	 * readStatus() even when the service is not running.
	 */
	private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193276.PlaylistManager";

	/**
	 * Every action and broadcast name below is this prefix plus a suffix, so the load action is
	 * the prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193276.PlaylistManager.";
	}

	
	/**
	 * Static, so it outlives any one service instance. onHandleIntent replaces it after a
	 * successful load or expansion, and EXPAND and SAVE read it as their input. It stays null
	 * until one of those succeeds or a caller sets it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }
	

	/*
	 * PlaylistStatus 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Keeps the in-memory copy, which fills the status extra of broadcasts, and persists it so
	 * that readStatus gives the same value to other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	static private final String PREF_STATUS = "STATUS";
	/**
	 * Returns UNKNOWN when the file or key is absent. A stored name that is no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * commit writes synchronously; every setStatus call in this class runs from onHandleIntent on
	 * the worker thread, not the main thread.
	 */
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcasting
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Reports a successful save; receivers get the filename but no playlist id.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Create the intent.
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast it.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * One error action serves every job, so the status extra is what tells receivers which step
	 * failed or was cancelled. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create the intent.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast it.
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. All broadcasts go through this instance and reach only
		// receivers registered in this app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * PlaylistStatus checkers.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts here and also in isSaving, so the two checks overlap for that status.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	/*
	 * Cancellation.
	 */
	private volatile boolean canceled;
	
	
	/*
	 * Implementations that do the actual work (by encapsulation).
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Both fields are volatile because onStartCommand and onDestroy read and cancel them on the
	 * main thread while onHandleIntent runs on the worker thread. savePlaylist reuses the loader
	 * field, so it may hold a playlist being written rather than read.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	
	/**
	 * <p>This is the default constructor for a service.</p>
	 *
	 */
	public Audio193276_PlaylistManager() {
		// The name labels the single worker thread on which queued intents are handled in order.
		super("Audio193276_PlaylistManager");
	}

	
	/*
	 * Parameter names.
	 */
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"; 
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra falls back to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/*
	 * Actions.
	 */
	private static final String ACTION_PlaylistManager_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_PlaylistManager_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_PlaylistManager_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PlaylistManager_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * <p>Creates an intent that may be used to start the service.</p>
	 * 
	 * @param context		a component that can provide an application context
	 * @param filename		location on storage, relative to the context
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 means a playlist loaded through this intent is never rejected as stale,
		// whatever its timestamp.
		Intent intent = new Intent(ACTION_PlaylistManager_LOAD, null, context, Audio193276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	
	/**
	 * <p>Loads the playlist from the given file.</p>
	 * 
	 * @return	null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long timeoutMillisecs) {
		
		// Load the playlist.
		loader = new Playlist.PlaylistLoader();
		// Null is returned for every outcome except a fresh load: stale, cancelled, failed,
		// missing or unreadable. Each of these except a plain cancel sets its own status; a cancel
		// leaves LOADING for onHandleIntent to replace.
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age compares the stored timestamp with
				// the moment the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.hasFailed())) {
					// With a one-day limit of 86,400,000 ms, a playlist stamped two days earlier
					// has an age of 172,800,000 and is STALE. A timestamp later than now gives a
					// negative age and is stale too. A limit of 0 or less skips the check.
					long loaderAge = now - loader.timestamp;
					// This line is an extra sanity check against time travel (maybe a reboot just after load is sort of like a future date).
					if (timeoutMillisecs > 0 && (loaderAge < 0 || loaderAge > timeoutMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}
	

	/*
	 * Expanding.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	
	/*
	 * Saving
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	
	
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Respond to cancel request right away.
		if (intent != null) {
			String action = intent.getAction();
			// Queued intents wait for the worker thread, but this method runs as soon as the
			// intent arrives. Handling CANCEL here lets it reach the running job instead of
			// waiting behind it.
			if (ACTION_PlaylistManager_CANCEL.equals(action)) {
				canceled = true;
				// Marks the loader cancelled, so onHandleIntent reports CANCELLED_LOADING once
				// loadPlaylist returns.
				if (loader != null) {
					// Trigger the loader to die.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The CANCEL intent is still passed to super and queued; onHandleIntent does
				// nothing with it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the playlist being written, so the loader is not
		// marked cancelled while the status is SAVING. A pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PlaylistManager_LOAD.equals(action)) {
				
				// LOADING is set first, so isLoading is true for the whole job, including the
				// empty-filename error path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 1);
				
				Playlist list = null;
				Intent resultIntent = null;
				
				if (filename != null && ! "".equals(filename)) {
					list = loadPlaylist(filename, maxAgeMilliseconds);
					
					// The cancel flags are checked even when loadPlaylist returned a playlist. A
					// late cancel therefore discards the result without touching the current
					// playlist.
					if (canceled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (list == null) {
							// A null list that was not cancelled carries the status that
							// loadPlaylist set, such as STALE or NOT_FOUND, so receivers can tell
							// the causes apart.
							resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(resultIntent);
						} else {
							if (list != null) {
								// Generate a global intent (will go to all listening components).
								resultIntent = new Intent();
								// The current playlist is replaced before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see the new one.
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Notify the current playlist manager of newly loaded playlist
								setCurrentPlaylist(list);

								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

								broadcaster.sendBroadcast(resultIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PlaylistManager_EXPAND.equals(action)) {

				// Builds a new playlist from the current one plus tracks read from four
				// string-array resources, keeping the base id and name.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist base = getCurrentPlaylist();
				if (base != null) {
					final String baseId = base.id;
					// Each id defaults to 0 when its extra is missing and goes straight to
					// getStringArray, so callers need to supply all four.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null or empty filename turns saving off.
					if (filename == null || "".equals(filename)) {
						saveAfterExpanding = false;
					}
							
					Playlist playlist = null;
					
					// A cancel that arrived before this point ends the job before any builder is
					// created.
					if (canceled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						if (base!= null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the base id and name.
								builder = new Playlist.PlaylistBuilder(base.id, base.name); // ID, name 
								if (builder != null) {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									// build runs synchronously on this thread. A cancel during it
									// is noticed only afterwards, through builder.isCancelled.
									playlist = builder.
											addTracks(files, titles, descriptions, trackTypes).
											build();
								}
							}
						}
					}
					
					// Cancellation wins over a finished build: the playlist is dropped if the
					// builder was cancelled.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else {
						if (playlist != null) {
							// AudioService is told first, then the current playlist is replaced
							// and EXPANDED is broadcast. The optional save runs only after that,
							// so receivers hear EXPANDED before SAVED or a save error.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// Generate a global intent (will go to all listening components).
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Notify the current playlist manager of newly loaded playlist
								setCurrentPlaylist(playlist);

								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
								broadcaster.sendBroadcast(resultIntent);
							}

							if (saveAfterExpanding) {
								// savePlaylist moves the status from EXPANDED to SAVING, then to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseId);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand; the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PlaylistManager_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			} else if (ACTION_PlaylistManager_SAVE.equals(action)) {
				// Saves whatever is current when this intent reaches the head of the queue, so a
				// LOAD or EXPAND queued earlier decides what gets written.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist list = getCurrentPlaylist();
				savePlaylist(list, filename);
			}
		}
	}
	

	/**
	 * A null list or an empty filename fails at once with ERROR_SAVING. Otherwise the list is
	 * wrapped in a PlaylistLoader that replaces the loader field and writes the file. The result
	 * is SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist list, final String filename) {

		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);						
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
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


}
