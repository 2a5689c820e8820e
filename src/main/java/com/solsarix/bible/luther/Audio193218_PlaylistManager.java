/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent handles
 * each queued intent on the worker thread, and results go out as local broadcasts carrying the
 * filename, the playlist id or the status. The last loaded or expanded playlist sits in a static
 * field that load and expand replace and that expand and save read. Each status change is kept in
 * a volatile field and also persisted in private SharedPreferences, so static helpers can query
 * progress without the service. Cancel is caught in onStartCommand, which flags and cancels the
 * running loader or builder.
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

public class Audio193218_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; it is replaced after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.solsarix.bible.luther.Audio193218.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_PREFIX = "com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_PREFIX + "ERROR";

	/**
	 * Name of the private preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.solsarix.bible.luther.Audio193218.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age; an intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio193218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set when a cancel intent arrives and never reset on this instance, so later load or expand
	 * requests handled by it report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio193218_PlaylistManager() {
		super("Audio193218_PlaylistManager");
	}

	/**
	 * Returns null for cancel, failure, stale, not found or read error. Status is set for all but
	 * cancel, which leaves it as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		playlistLoader = loader;
		Playlist playlist = null;
		if (loader != null) {
			try {
				long loadStartTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age runs from the start of this load back to the timestamp the loader read. With
				// a max age of 86,400,000 ms, a file stamped 90,000,000 ms before the start gives
				// STALE, and so does a timestamp later than the start, which makes the age
				// negative. With a max age of 0 or less, any age is accepted.
				long ageMillis = loadStartTimeMillis - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the broadcast goes out; onHandleIntent, not this
					// method, stores the result in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void writeStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the stored status is in place before a following
				// broadcast leads another component to call readStatus.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader exists, so onDestroy leaves this loader running instead
		// of cancelling it.
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		playlistLoader = loader;
		if (loader == null)
			return;
		// Only a save that returns normally reports SAVED; an IOException falls through to the
		// ERROR_SAVING path below.
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; every status change in this
	 * service goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// One error action serves load, expand and save, so the current status is what tells
		// receivers which failure or cancellation happened.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read only the persisted status, so they work from any component without a
	 * running service and report whatever the last request left there.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING; any other pending or running loader, and
		// a running or pending expander, are cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// This check comes after the load returns because loadPlaylist leaves status
					// untouched on cancel; here status becomes CANCELLED_LOADING and an error is
					// sent instead of the not-loaded broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// A null playlist here carries the STALE, NOT_FOUND or ERROR_LOADING status
					// that loadPlaylist set, and that status travels in the broadcast.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; its id is kept in playlistId so that error
				// broadcasts name the playlist being expanded.
				Playlist currentPlaylist = Audio193218_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each extra is an array resource id; the four arrays are read below and
					// passed to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both a non-empty filename and the flag;
					// otherwise the expanded playlist stays in memory only.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id and name, so the
							// result keeps its identity. It is stored in playlistExpander so a
							// cancel can reach it while tracks are added.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, 
									currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel that reached the builder during addTracks or build wins over its
					// result, so nothing is published or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio193218_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// savePlaylist then moves status to SAVING and then to SAVED or
						// ERROR_SAVING, replacing EXPANDED, and sends its own saved or error
						// broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The file is written from the shared currentPlaylist; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel can reach a job already running on the worker thread. The cancel intent is still
		// queued, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// builder still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
