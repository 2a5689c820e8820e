/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Progress is recorded in a status field that is also written to private SharedPreferences,
 * so the static helpers let other components ask what the service is doing without binding to it.
 * Results go out as local broadcasts. A load reads a file through PlaylistLoader, can reject it as
 * too old, and publishes it through AudioService and the static currentPlaylist. An expand
 * rebuilds currentPlaylist from four string-array resources and can then save it. A cancel is
 * handled in onStartCommand on the main thread by setting flags that the worker checks after each
 * step.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Play list utility service.
 */
public class Audio193327_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread,
	 * which is why it is volatile; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept so that a cancel arriving in onStartCommand or onDestroy can reach a load or save that
	 * is already in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent in onStartCommand and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast method dereferences it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL acts in onStartCommand.
	 */
	private static final String LOAD_ACTION =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.action.CANCEL";

	private static final String PREFIX =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.";
	/**
	 * Extra keys use the shorter namespace without Audio193327, so senders must use these exact
	 * strings rather than building them from PREFIX.
	 */
	private static final String FILENAME_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA =
			"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key under which putStatus stores the enum name, which readStatus parses back.
	 */
	private static final String STATUS_PREF = "STATUS";
	/**
	 * The prefix without its trailing dot, i.e.
	 * "com.solsarix.bible.luther.Audio193327.PlaylistManager".
	 */
	private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this process get them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST =
			"com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int. It applies only
	 * when a load intent carries no max-age extra.
	 */
	private static final long    DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so the playlist outlives each service instance; EXPAND and SAVE read it as input, and
	 * a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio193327_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs.
		super("Audio193327_PlaylistManager");
	}

	/**
	 * Returns an intent to load a playlist using this service.
	 * @param filename the name of the playlist file
	 * @return an intent
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {

		final Intent playlistIntent = new Intent(LOAD_ACTION, null, context,
				Audio193327_PlaylistManager.class);
		playlistIntent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 switches off the staleness test in loadPlaylist, so a file loaded this
		// way is accepted whatever its timestamp.
		playlistIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return playlistIntent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and passed the age
	 * test; otherwise it returns null. Every null case sets a status except a cancelled load that
	 * did not fail, which leaves LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxPlaylistAgeMillisecs) {

		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader == null) {
			return playlist;
		}

		try {
			// Taken before load so the time spent reading is not counted as age.
			final long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);

			if (!this.playlistLoader.isCancelled()
					&& !this.playlistLoader.hasFailed()) {
				final long age = now - this.playlistLoader.timestamp;

				// Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds the limit, giving STALE and null. A timestamp in the future gives a
				// negative age, which is also treated as stale.
				if (maxPlaylistAgeMillisecs > 0L
						&& (age < 0L || age > maxPlaylistAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);

				} else {
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (this.playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (final FileNotFoundException fnfe) {
			// Caught before IOException because FileNotFoundException is a subclass, which keeps
			// NOT_FOUND distinct from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so the answer reflects the last setStatus of any service
	 * instance. It returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws on a
	 * string that is not a constant name, but putStatus writes only name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null &&
			preferences.contains(STATUS_PREF)) {

			status = PlaylistStatus.valueOf(
				preferences.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}
	/**
	 * Sets the playlist that later EXPAND and SAVE intents operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast, as an IOException does. Only a successful save returns early, after setting SAVED
	 * and sending the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {

		if (playlist == null) {
			;
		}
		else if (filename == null || "".equals(filename)) {
			;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException io) {
				io.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together so that in-process readers and readStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}

	private void putStatus(final String key,
			final PlaylistStatus status) {

		final SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the new status is persisted before
		// the next step runs; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Reports the current status field, so each caller sets the failure status first, as every
	 * call here does.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {

		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, this.status.name());

		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so the broadcaster exists
		// before onHandleIntent uses it.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A playlist that is being saved is allowed to finish saving

		// -----------------------------------
		// Playlist loader

		final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;

		// Cancel the loader if it is pending or running.

		if (this.status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending()
					|| playlistLoader.isRunning())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// -----------------------------------
		// Playlist expander

		final Playlist.PlaylistBuilder playlistExpander = this.playlistExpander;

		// Cancel playlist expansion if it is pending or running.

		if (playlistExpander != null) {

			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {

				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (LOAD_ACTION.equals(action)) {
			// Written first so that isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename  = intent.getStringExtra(FILENAME_EXTRA);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxPlaylistAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

			if (filename == null
					|| "".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

				// Cancellation is checked after loading and takes priority, so even a playlist
				// that loaded successfully is reported as CANCELLED_LOADING and is not stored. A
				// cancelled expander also counts.
				if (this.cancelled
						|| (this.playlistLoader != null
								&& this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null
								&& this.playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {

					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigning the static field makes this playlist the input for later EXPAND
					// and SAVE intents.
					this.currentPlaylist = playlist;

					if (playlist != null) {
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					}
					this.broadcaster.sendBroadcast(broadcast);

				} else {
					// The status extra tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(STATUS_EXTRA, this.status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
					this.broadcaster.sendBroadcast(broadcast);
				}
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;
			// Copied once so that a setCurrentPlaylist call made during expansion does not change
			// the input halfway through.
			final Playlist origPlaylist = currentPlaylist;
			String playlistId = null;

			if (origPlaylist != null) {
				playlistId = origPlaylist.id;
				// A missing extra leaves 0, which getStringArray cannot resolve, so senders must
				// supply all four resource ids.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename  = intent.getStringExtra(FILENAME_EXTRA);
				// A null or empty filename disables the save.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename)
					&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				// A cancel seen before building returns at once and skips the checks after the
				// build.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;

				} else if (origPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// Seeded with the original id and name, so the expanded playlist keeps the
						// same id that the broadcasts carry.
						this.playlistExpander = new Playlist.PlaylistBuilder(
							origPlaylist.id, origPlaylist.name);

						if (this.playlistExpander != null) {
							final String[] files =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							newPlaylist = this.playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// --------------------------------------
				if (this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {

					// A cancel that lands while the builder runs wins over any playlist it
					// produced.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (newPlaylist != null) {
					// Order: set EXPANDED, notify AudioService, replace currentPlaylist and
					// broadcast, then optionally save. The save moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						this.currentPlaylist = newPlaylist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
						this.broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (SAVE_ACTION.equals(action)) {
			// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename  = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, filename);

		} else if (CANCEL_ACTION.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy. The cancel intent is still passed to super, which queues it for onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;

				final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				final Playlist.PlaylistBuilder playlistExpander = this.playlistExpander;

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
