/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests for a playlist one at a time on its
 * worker thread, and reports each result as a local broadcast. Every step records its progress
 * through setStatus, which writes both the volatile field and the "STATUS" preference, so the
 * static isLoading, isExpanding and isSaving checks work without a service instance. The static
 * currentPlaylist is set when a loaded or expanded broadcast goes out, and EXPAND and SAVE read
 * it, so one of those broadcasts or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the loader and builder that the worker is
 * using.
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

public class Audio193309_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Error and not-loaded broadcasts copy this value's name, so setStatus must run before they
	 * are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * work that is in flight. savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Shared by all instances. It is written by the loaded and expanded broadcasts and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio193309_PlaylistManager() {
		super("Audio193309_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness check, so a load started from this intent never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio193309_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read succeeds and is fresh. In every other case it returns
	 * null, and the status shows why: STALE, NOT_FOUND or ERROR_LOADING, or the status is left
	 * unchanged after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long now;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the start of the load.
				now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled read returns null and leaves the status as it was; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					// A max age of zero or less never marks the playlist as stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this, so no broadcast can be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(Audio193309_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader's state is not set to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193309.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			Playlist playlist;
			
			// Set before the filename is checked, so isLoading reports true as soon as handling
			// starts.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the default is 86,400,000 ms (24 × 60 × 60 × 1000).
			long maxAge = intent.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAge);
			
			// Any of the three cancel flags overrides the status that loadPlaylist set.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else {
				// Here a null playlist means STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded
				// broadcast carries that status name.
				if (playlist != null) {
					sendLoadedBroadcast(playlist, filename);
				} else {
					sendNotLoadedBroadcast(filename);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Needs a playlist from an earlier load or from setCurrentPlaylist. Without one, the
			// request ends with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String extensionType = null;
			
			if (playlist != null) {
				extensionType = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			
			int filesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// A null or empty filename disables saving.
			boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					// Stored in the field before addTracks runs, so a CANCEL that arrives during
					// the build can reach it.
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					
					if (builder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						Playlist.PlaylistBuilder playlistBuilder = builder;
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during the build wins even if build() returned a playlist.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, extensionType);
				
				return;
			}
			
			if (expandedPlaylist != null) {
				// When saving follows, savePlaylist then moves the status on to SAVING and then to
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and currentPlaylist all get the expanded
				// playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				sendExpandedBroadcast(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, extensionType);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it takes effect while
		// another request is still running on the worker.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		// A request that is expanding also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as saving because an EXPAND request may end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193309.PlaylistManager.";
	}
	
	/**
	 * Each outcome ends in either a saved broadcast or an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader with one that wraps the playlist being written.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit() writes synchronously, so readStatus in another context sees the new value once
        // this returns.
        saveStatus("STATUS", status);
	}
	
	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending this broadcast is what makes the loaded playlist current for later EXPAND
			// and SAVE requests.
			Audio193309_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio193309_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193309.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		// The filename and playlist id extras are added only when non-null, so receivers must
		// allow for either to be missing.
		if (filename != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets other code supply the playlist for EXPAND or SAVE without a LOAD request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio193309_PlaylistManager.currentPlaylist = playlist;
	}
}
