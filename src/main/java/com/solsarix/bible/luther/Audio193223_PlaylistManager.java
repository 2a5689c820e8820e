/*
 * Runs playlist jobs on the IntentService worker thread. Callers start it with a LOAD, EXPAND,
 * SAVE or CANCEL intent, onHandleIntent dispatches on the action, and the outcome goes back as a
 * local broadcast carrying the file name, playlist id or status. Loading reads a file through a
 * PlaylistLoader and can reject it for age. Expanding rebuilds the current playlist from four
 * string-array resources with a PlaylistBuilder and may then save it. Each status change is also
 * written to shared preferences for the static isLoading, isSaving and isExpanding checks, and the
 * current playlist lives in a static field so later intents can reach it.
 */
package com.solsarix.bible.luther;

import static com.solsarix.bible.luther.PlaylistStatus.*;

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

/**
 * An {@link Audio193223_PlaylistManager} manages loading, expanding and saving a playlist.
 * Calling code will communicate to an {@link Audio193223_PlaylistManager} via {@link Intent}s fired via
 * a call to {@link Context#startService(Intent)} with the {@link Intent} specifying what action to take
 * on the playlist. Calling code should also register a broadcast receiver to listen for such broadcasts
 * to know when a requested action is complete.
 */
public class Audio193223_PlaylistManager extends IntentService {
	/**
	 * Used both as the shared preferences file name and, with a trailing dot, as the prefix
	 * returned by getNamePrefix.
	 */
	private static final String PREFS									= "com.solsarix.bible.luther.Audio193223.PlaylistManager";
	private static final String ACTION_PREFIX							= "com.solsarix.bible.luther.Audio193223.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX 						= "com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX 							= "com.solsarix.bible.luther.PlaylistManager.extra.";

	/**
	 * CANCEL takes effect in onStartCommand when it arrives, so it can interrupt an operation
	 * still running on the worker thread; onHandleIntent does nothing with it.
	 */
	protected static final String ACTION_CANCEL							= ACTION_PREFIX + "CANCEL";
	protected static final String ACTION_LOAD							= ACTION_PREFIX + "LOAD";
	protected static final String ACTION_EXPAND							= ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_SAVE							= ACTION_PREFIX + "SAVE";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED				= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED				= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR							= BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME							= EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns the age check off. When the extra is absent, a LOAD uses one
	 * day instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS					= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID						= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREF_STATUS								= "STATUS";					// SharedPreferences key for status

	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save and each expansion, so onStartCommand and onDestroy can reach
	 * the operation in progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * broadcastError and the not-loaded broadcast copy this into EXTRA_STATUS, so it must be set
	 * before either is sent.
	 */
	private volatile PlaylistStatus status					= UNKNOWN;	// stored to survive intent service calls
	private static Playlist currentPlaylist;								// keep in static space to survive intent service calls


	/** Creates the service. */
	public Audio193223_PlaylistManager() {
		super("Audio193223_PlaylistManager");
	}

	/** Creates an {@link Intent} that loads a playlist. */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component targets this service. A max age of 0 means the file is accepted
		// however old it is.
		final Intent intent = new Intent(Audio193223_PlaylistManager.ACTION_LOAD, null, context, Audio193223_PlaylistManager.class);
		intent.putExtra(Audio193223_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio193223_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or when the loader cancels or
	 * fails after the header. If the loader fails without an exception, the status becomes
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
		
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: timestamp 1,000, now 90,000,000 and maxAge 86,400,000 (one day)
					// give an age of 89,999,000, which exceeds maxAge, so the status becomes
					// STALE.
					final long age = now - loader.timestamp;
		
					// a positive max age rejects playlists that are older or dated in the future
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
		
					// FRESH is set only here. AudioService is told before onHandleIntent sends the
					// loaded broadcast.
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status written by setStatus in any instance, or UNKNOWN if none was
	 * written. A stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getSavedStatus(final ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences audioPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (audioPrefs != null) {
			if (audioPrefs.contains(PREF_STATUS)) {
				final String stored = audioPrefs.getString(PREF_STATUS, UNKNOWN.name());
				status = PlaylistStatus.valueOf(stored);
			}
		}
		return status;
	}

	public static String getNamePrefix() {
		return PREFS + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist covers SAVE requests made before any load or expansion set
		// currentPlaylist.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save it
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to be written. Setting the status to SAVING first makes
		// onDestroy leave this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field serves this instance's broadcasts. The preference lets other components read the
	 * state through getSavedStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(Audio193223_PlaylistManager.PREF_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio193223_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio193223_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences audioPrefs = getSharedPreferences(Audio193223_PlaylistManager.PREFS, Context.MODE_PRIVATE);

		if (audioPrefs != null) {
			final SharedPreferences.Editor prefsEditor = audioPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getSavedStatus(context) == EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getSavedStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getSavedStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// interrupt loading
		if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// interrupt expansion
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// set start status
				setStatus(LOADING);

				// extract required first parameter (file name)
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

				// LOADING has already been stored, so a bad file name overwrites it with
				// ERROR_LOADING before the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// do the load
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// check for cancellation requests
				if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// post a "playlist loaded" message
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before the broadcast, so receivers calling
						// getCurrentPlaylist see the new list.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}

				// report the standard (file) load failure
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever a previous LOAD, EXPAND or setCurrentPlaylist left
				// in the static field.
				final Playlist oldList = currentPlaylist;

				if (oldList == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldList.id;

				// extract required parameters
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// get a file name, if given
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// see if we should also save it
				boolean save = false;

				// Saving after expansion is honoured only when a non-empty file name comes with
				// the intent.
				if (filename != null && !"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, oldList.id);
					return;
				}
				else {
					final Resources resources = getResources();

					if (resources != null) {
						// The builder takes the id and name from the loaded list.
						builder = new Playlist.PlaylistBuilder(oldList.id, oldList.name);

						if (builder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Covers a cancel that arrived while the builder was running, reported with the id
				// captured from the old list.
				if (builder != null && builder.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(EXPANDED);

					// AudioService gets the new playlist before currentPlaylist is replaced and
					// before the broadcast.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// post an "playlist expanded" message
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}

					// Runs after the expanded broadcast. The status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING, with a separate saved or error broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
					return;
				}

				// report the expansion failure
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);	// current playlist needs to have been loaded or expanded
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a job already on
		// the worker thread. stopSelf then leads to onDestroy, which also cancels a running
		// builder.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
