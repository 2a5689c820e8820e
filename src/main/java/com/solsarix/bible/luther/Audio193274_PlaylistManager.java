/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving the current
 * playlist to a file. Each job moves the status through setStatus, which also persists it so the
 * static status checks can read it from any context, and ends with a local broadcast of the
 * outcome. Expansion and saving start from the static current playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests arrive in onStartCommand and reach the
 * running job through volatile fields.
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

public class Audio193274_PlaylistManager extends IntentService {
	/**
	 * Name of the shared-preferences file holding the persisted status under the key STATUS;
	 * getPrefsKeyPrefix exposes it with a trailing dot.
	 */
	private static final String PREFS = "com.solsarix.bible.luther.Audio193274.PlaylistManager";

	private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193274.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193274.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193274.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193274.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request in onStartCommand while onHandleIntent runs on the worker thread;
	 * volatile makes the write visible to the running job.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance, which stops once its queue drains, and is
	 * shared with callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy can cancel whichever
	 * expander or loader the worker thread is using.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * In-memory copy of the latest status; broadcastError reads it, while other components read
	 * the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193274_PlaylistManager() {
		super("Audio193274_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would apply a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio193274_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file; a file older than maxAgeMillis is reported as stale and not parsed.
	 * A maxAgeMillis of zero or less accepts a file of any age.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the age is measured from the start of the request.
				// Example: with a limit of 86,400,000 ms (24 h) and a file modified 25 h earlier,
				// fileAgeMillis is 90,000,000, above the limit, so the status becomes STALE and
				// null is returned.
				final long timeBeforeLoading = System.currentTimeMillis();

				playlistLoader.load(this, playlistFileName);

				// A cancelled load sets no status here; it returns null with the status still
				// LOADING, and onHandleIntent then reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long lastModifiedMillis = playlistLoader.timestamp;
					long fileAgeMillis = timeBeforeLoading - lastModifiedMillis;
					// A negative age, from a timestamp later than the start time, counts as stale
					// unless the limit is zero or less.
					if (maxAgeMillis <= 0L || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sets
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a service instance; it returns UNKNOWN when
	 * nothing was written. The stored name must match a PlaylistStatus constant, because valueOf
	 * throws otherwise.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsKeyPrefix() {
		return PREFS + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A missing playlist or file name fails at once with ERROR_SAVING and an error broadcast
		// that carries whatever name was given.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist does the writing and replaces playlistLoader, so
			// onDestroy sees this one while the status is SAVING and leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFileName);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	private void broadcastSaved(String playlistFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String playlistFileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every kind of failure shares one action; the status name, such as CANCELLED_EXPANDING or
		// ERROR_SAVING, tells receivers which job failed and how. File name and playlist id are
		// added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the following broadcast goes
	 * out, and a receiver calling getStatus sees it.
	 */
	private void saveStatus(String statusName, PlaylistStatus statusValue) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, statusValue.name());
				editor.commit();
			}
		}

	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also writes through playlistLoader, so the loader is not cancelled while a
		// save runs; pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load playlist from a file...
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a limit of 1000 × 60 × 60 × 24 = 86,400,000
				// ms; createLoadIntent always sets 0 to turn the limit off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished loading
				// is still discarded if a cancel came in meanwhile.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so later expand and save
						// jobs work on the newly loaded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// If we made it this far, then loading the playlist failed.
				final Intent broadcastIntent = new Intent();
				// Reached after STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
				// receivers which of these it was.
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;

			} else if (ACTION_EXPAND.equals(action)) { // Expand playlist...
				// EXPANDING is persisted first, so isExpanding and the combined checks report the
				// job while it runs.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that cancel and error broadcasts name the playlist that was being
				// expanded.
				final String playlistId = sourcePlaylist.id;
				int filePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty name disables saving.
				final boolean saveExpandedPlaylist = playlistFileName != null && !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the source playlist's id, name and folder, so
						// the expanded playlist keeps them and only the tracks come from the
						// resources.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
							// The four arrays are looked up by the resource ids in the intent and
							// passed together to addTracks; a missing id extra reads as 0.
							String[] filePaths = resources.getStringArray(filePathsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.folder = sourcePlaylist.folder;
							playlist = playlistExpander.addTracks(filePaths, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// A cancel that arrives during building is checked before the result, so a built
				// playlist is dropped and CANCELLED_EXPANDING is reported.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is replaced with it only
					// afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast. It moves the status on to SAVING
					// and then to SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveExpandedPlaylist) {
						savePlaylist(playlist, playlistFileName);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (ACTION_SAVE.equals(action)) { // Save playlist to a designated file.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING when there is no current playlist or no file
				// name.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand handles this.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because the worker thread takes queued intents one at a time, so a
			// cancel queued behind a running job would be seen only after that job ended; these
			// flags reach the job at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy then cancels any loader or expander that is still pending or running.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
