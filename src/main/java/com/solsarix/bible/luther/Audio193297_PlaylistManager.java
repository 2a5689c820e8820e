/*
 * Loads, expands and saves a playlist on a background worker thread, reporting each outcome
 * through local broadcasts and writing the current status into shared preferences, where the
 * static readers find it. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a loader and checks how old it is. EXPAND builds a larger playlist from four
 * string-array resources, starting from the static currentPlaylist. SAVE writes currentPlaylist to
 * a file. CANCEL is caught in onStartCommand on the main thread and sets flags that the worker
 * thread checks between steps. currentPlaylist is static, so it is shared by every instance and
 * replaced only after a successful load or expand broadcast, or through setCurrentPlaylist.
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

public class Audio193297_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so the instance treats later LOAD
	 * and EXPAND work as cancelled until it is destroyed.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus. The error and not-loaded broadcasts copy it into
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;

	public Audio193297_PlaylistManager() {
		super("Audio193297_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any load that is still running (unless a save is in progress) and any expansion.
		if(status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				// The loader is cancelled by writing its state field directly; no cancel method is
				// called.
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(ARG_FILENAME);
			// A value of zero or less turns off the staleness check in loadPlaylist, and
			// buildLoadIntent always passes 0.
			final long maxAgeMilliSecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after the load returns, so a load cancelled part way
				// reports CANCELLED_LOADING rather than a not-loaded result, even if a playlist
				// came back.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendError(filename, null);
					return;
				}
				if (playlist != null) {
					sendPlaylistLoaded(filename, playlist);
				} else {
					// A null playlist covers the stale, missing and failed cases; receivers tell
					// them apart by the status extra.
					sendPlaylistNotLoaded(filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendError(filename, null);
			}
		} else if (EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever playlist a previous load or expand left behind. Null
			// means nothing has been loaded or set in this process yet.
			final Playlist initialPlaylist = Audio193297_PlaylistManager.currentPlaylist;
			if (initialPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendError(null, null);
				return;
			}
			final String playlistID = initialPlaylist.id;
			// Each resource id falls back to RESOURCE_ID_NOTHING when the extra is absent.
			final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, RESOURCE_ID_NOTHING);
			final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, RESOURCE_ID_NOTHING);
			final int descsResId = intent.getIntExtra(ARG_DESCS_RES_ID, RESOURCE_ID_NOTHING);
			final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, RESOURCE_ID_NOTHING);
			final String filename = intent.getStringExtra(ARG_FILENAME);
			// A missing or empty filename turns saving off here.
			final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING,
					SAVE_AFTER_EXPANDING_DEFAULT);
			Playlist expandedPlaylist = null;
			// Checked before building, so a CANCEL handled on the main thread ahead of this intent
			// skips the resource reads entirely.
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendError(null, initialPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// Kept in a field rather than a local so that onStartCommand and onDestroy can
					// cancel the build from the main thread.
					playlistBuilder = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);
					if (playlistBuilder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = playlistBuilder;
						expandedPlaylist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// Catches a cancel that arrived while addTracks or build was running.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendError(null, playlistID);
				return;
			}
			if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. currentPlaylist
				// switches to the expanded one only inside sendPlaylistExpanded.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				sendPlaylistExpanded(expandedPlaylist);
				// Saving runs after the expanded broadcast, so listeners see EXPANDED broadcast
				// first and then the status moving to SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendError(null, playlistID);
			}
		} else if (SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves the shared current playlist. A missing playlist or filename ends in
			// ERROR_SAVING inside savePlaylist.
			savePlaylist(Audio193297_PlaylistManager.currentPlaylist, intent.getStringExtra(ARG_FILENAME));
		} else if (CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing, and records
	 * which case happened in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
					if (playlistFile.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				long fileAgeMilliSecs = timeNow - playlistFile.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before timeNow, the
				// age of 90000000 exceeds the maximum, so the result is STALE. A negative age,
				// meaning a timestamp in the future, is also treated as stale.
				if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = playlistFile.getPlaylist(this);
				// FRESH is recorded before AudioService is told, so a status read during that
				// callback already shows FRESH.
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces playlistFile. While the status is SAVING,
	 * onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist initialPlaylist, String filename) {
		if (initialPlaylist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
			return;
		}
		// Set again here because the EXPAND path calls this method with the status still at
		// EXPANDED.
		this.setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(initialPlaylist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every change is persisted with commit, which writes synchronously, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPreference(STATUS_PREF, status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field rather than taking it as a parameter, so callers set the status
	 * first.
	 */
	private void sendError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(ARG_STATUS, status.name());
		if (filename != null) {
			i.putExtra(ARG_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(ARG_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before the broadcast, so receivers calling
		// getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		i.putExtra(ARG_FILENAME, filename);
		i.putExtra(ARG_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(ARG_STATUS, status.name());
		i.putExtra(ARG_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(ARG_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(ARG_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	//Constants.

	//Intent actions.
	private static final String LOAD = "com.solsarix.bible.luther.Audio193297.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.solsarix.bible.luther.Audio193297.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.solsarix.bible.luther.Audio193297.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.solsarix.bible.luther.Audio193297.PlaylistManager.action.CANCEL";

	//Intent extras.
	private static final String ARG_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String ARG_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a LOAD intent carries no max-age extra.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;   //1 day.
	private static final String ARG_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String ARG_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ARG_DESCS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ARG_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Default for the resource-id extras when an EXPAND intent leaves them out.
	 */
	private static final int RESOURCE_ID_NOTHING = 0;
	private static final String ARG_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final boolean SAVE_AFTER_EXPANDING_DEFAULT = false;

	//Broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193297.PlaylistManager.broadcast.ERROR";
	//Broadcast extras.
	private static final String ARG_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ARG_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";

	//Intent action prefix.
	private static final String ACTION_PREFIX = "com.solsarix.bible.luther.Audio193297.PlaylistManager.";
	/**
	 * ACTION_PREFIX is the leading text of all four intent actions and all five broadcast actions;
	 * the extras use a different prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String SHARED_PREFS = "com.solsarix.bible.luther.Audio193297.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	//Static methods.
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD, null, context, Audio193297_PlaylistManager.class);
		i.putExtra(ARG_FILENAME, filename);
		i.putExtra(ARG_MAX_AGE_MILLISECS, 0L);  //Always load.
		return i;
	}
	/**
	 * These checks read the persisted status, not an instance field, so callers need no reference
	 * to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent, for example before any setStatus call has been made.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
