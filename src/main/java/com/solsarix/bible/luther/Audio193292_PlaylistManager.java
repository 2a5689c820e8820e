package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Audio193292 on a worker thread, one intent at a time.
 * The playlist travels through a static slot (setPlaylist, getPlaylist), since the intents carry
 * only file names and resource ids. Each outcome goes out as a local broadcast, and each status is
 * also stored in shared preferences, where getStatus reads it even when the service is gone.
 */
public class Audio193292_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.solsarix.bible.luther.Audio193292.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193292.PlaylistManager";

	/**
	 * The playlist the screen handed over (to save, or the empty one to expand), replaced by the
	 * loaded or expanded one before the broadcast that announces it.
	 */
	private static volatile Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193292_PlaylistManager() {
		super("Audio193292_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		Audio193292_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The start of this manager's action and broadcast names.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A LOAD of that file that takes a saved playlist of any age (a maximum age of 0).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio193292_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The last status stored, or UNKNOWN when none is.
	 */
	static PlaylistStatus getStatus(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * True while a playlist is on its way: loading or expanding.
	 */
	static boolean isRunning(Context context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(Context context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while saving, and while expanding, which saves afterwards.
	 */
	static boolean isSaving(Context context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		if ((PREFIX + "action.LOAD").equals(action)) {
			// Without the extra, a saved playlist may be a day (86,400,000 ms) old
			load(filename, intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
		} else if ((PREFIX + "action.EXPAND").equals(action)) {
			expand(intent, filename);
		} else if ((PREFIX + "action.SAVE").equals(action)) {
			save(playlist, filename);
		}
	}

	/**
	 * Broadcasts PLAYLIST_LOADED with the playlist read, or PLAYLIST_NOT_LOADED with the reason:
	 * STALE when it is older than maxAge (a maxAge of 0 or less takes any age), NOT_FOUND, or
	 * ERROR_LOADING.
	 */
	private void load(String filename, long maxAge) {
		setStatus(PlaylistStatus.LOADING);
		if (filename == null || filename.isEmpty()) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendBroadcast("ERROR", filename, null);
			return;
		}
		Playlist loaded = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the read, so the read's own time doesn't count toward the age
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			long age = now - loader.timestamp;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loaded = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		if (loaded != null) {
			playlist = loaded;
			sendBroadcast("PLAYLIST_LOADED", filename, loaded);
		} else {
			sendBroadcast("PLAYLIST_NOT_LOADED", filename, null);
		}
	}

	/**
	 * Builds the tracks of the handed-over playlist from the four resource arrays named in the
	 * intent, broadcasts PLAYLIST_EXPANDED and, when asked to, saves the result to the file.
	 */
	private void expand(Intent intent, String filename) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist template = playlist;
		if (template == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendBroadcast("ERROR", null, null);
			return;
		}
		Resources resources = getResources();
		Playlist expanded = new Playlist.PlaylistBuilder(template.id, template.name).addTracks(
				resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
				resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
				resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
				resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0))).build();
		if (expanded == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendBroadcast("ERROR", null, template);
			return;
		}
		setStatus(PlaylistStatus.EXPANDED);
		// The service hears of the playlist it may hold under this id, as it is after expanding
		AudioService.onPlaylistExpanded(expanded);
		playlist = expanded;
		sendBroadcast("PLAYLIST_EXPANDED", null, expanded);
		if (filename != null && !filename.isEmpty() && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
			save(expanded, filename);
		}
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED, or ERROR with ERROR_SAVING.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || filename.isEmpty()) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendBroadcast("ERROR", filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		try {
			new Playlist.PlaylistLoader(playlist).save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendBroadcast("PLAYLIST_SAVED", filename, null);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendBroadcast("ERROR", filename, null);
		}
	}

	/**
	 * Stored with commit, which writes at once, so a getStatus after a broadcast sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
	}

	/**
	 * Every broadcast carries the current status, and the file name and playlist id when given.
	 */
	private void sendBroadcast(String name, String filename, Playlist playlist) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlist != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
