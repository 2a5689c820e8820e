/*
 * This IntentService runs four intent actions on its worker thread. LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops work in progress. Each status change is kept in the status
 * field and also stored under the "STATUS" key in private shared preferences, so other components
 * can query progress through the static readStatus helpers. Results go out as local broadcasts
 * that carry the file name, the playlist id or the status name. The static currentPlaylist links
 * the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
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

/**
 * Manages loading, expanding and saving playlists.
 */
public class Audio193329_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service run. A successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError, so it is volatile.
	 * setStatus also stores it in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand when a CANCEL arrives, and read by the worker
	 * thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader and builder of the current job are kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio193329_PlaylistManager() {
		super("Audio193329_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a playlist
	 * 
	 * @param context
	 * @param fileName filename of playlist file
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit class makes this intent start this service. The action and extra keys must
		// match the strings onHandleIntent compares against.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.LOAD", null, context, Audio193329_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", fileName);
		// 0: load the playlist regardless of its age
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A cancel
	 * throws no exception, so the status is left as LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {		
		// The loader is stored in the field before load starts, so a CANCEL that arrives during
		// the load can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {		
			try {
				// The check time is taken before loading, so age is measured from the start of the
				// load.
				long checkTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				long creationTime = loader.timestamp;
				
				long playlistAge = checkTime - creationTime;
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age check runs only for a positive limit. With a one-day limit of
					// 86,400,000 ms, a playlist created 90,000,000 ms earlier is STALE, and so is
					// one with a timestamp in the future, which gives a negative age.
					if ((maxPlaylistAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
										
						// AudioService gets the playlist here. currentPlaylist is set only later,
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					}	
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Reads current playlist status from shared preferences for this app
	 * 
	 * @param context
	 * @return status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one saveStatusPref writes to.
		SharedPreferences prefs = context.getSharedPreferences("com.solsarix.bible.luther.Audio193329.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusText = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Enum valueOf throws IllegalArgumentException if the stored text names no
				// constant.
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}
	
	/**
	 * @see {@link #readStatus(ContextWrapper)}
	 * @param context
	 * @return true if playlist is current in the process of being loaded or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// The status is read from preferences, so the answer can reflect a service run that has
		// already ended.
		PlaylistStatus status = readStatus(context);

		boolean isLoadingOrExpanding =
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
			
		return isLoadingOrExpanding;
	}
	
	/**
	 * @param context
	 * @see {@link #readStatus(ContextWrapper)}
	 * @return true if playlist is current in the process of being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
			
		return isExpanding;
	}
	
	/**
	 * Determines if the playlist is currently saving/expanding.
	 * 
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// EXPANDING counts here because an expansion can end with a save.
		PlaylistStatus status = readStatus(context);
		
		boolean isSaving =
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
		
		return isSaving;
	}
	
	public static String getPrefsName() {
		return "com.solsarix.bible.luther.Audio193329.PlaylistManager.";
	}

	/**
	 * @return playlist currently loaded/created
	 */
	static Playlist getCurrentPlaylist() {
		return Audio193329_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio193329_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Every status change goes through this method, so the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String name, PlaylistStatus status) {		
		SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193329.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the calling thread before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Saves the playlist to file. Always broadcasts status (PLAYLIST_SAVED or ERROR) when complete.
	 * 
	 * @param playlist -- playlist to be saved
	 * @param fileName -- filename to save it under
	 */
	private void savePlaylist(Playlist playlist, String fileName) {		
		// The null or empty file name is passed on to broadcastError, which leaves out the
		// FILENAME extra when it is null.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The playlist is wrapped in a loader so the loader's save method can be reused. onDestroy
		// does not cancel this loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try {
			loader.save(this, fileName);
			// The return after the broadcast skips the error path below.
			setStatus(PlaylistStatus.SAVED);
				
			broadcastPlaylistSaved(fileName);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// PlaylistStatus.SAVED not set if exception thrown
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
		
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers set the specific error status before
		// calling this method.
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled.
		// Load jobs have their state set to CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns at once and leaves the stored status unchanged.
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the maximum age defaults to one day. createLoadIntent
			// passes 0, which turns the age check off.
			long maxAge = intent.getLongExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}			
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			
			// A cancelled load returns null without changing the status, so this check, placed
			// after loadPlaylist, turns it into CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent whatHappenedIntent =
						new Intent();
					whatHappenedIntent.setAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_LOADED");
					whatHappenedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					
					whatHappenedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", fileName);
					whatHappenedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(whatHappenedIntent);
				}
			} else {
				Intent whatHappenedIntent =
					new Intent();
				whatHappenedIntent.setAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				whatHappenedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// One of NOT_FOUND, STALE or ERROR_LOADING.
				whatHappenedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
				
				whatHappenedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", fileName);
				
				broadcastManager.sendBroadcast(whatHappenedIntent);
			}
			
		} else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// The playlist is copied into a local so the whole expansion works on one playlist
			// even if the static field changes meanwhile.
			Playlist localCurrent = currentPlaylist;
			String currPlaylistId = null;
			Playlist playlist = null;
			
			if (localCurrent != null) {
				currPlaylistId = localCurrent.id;
				
				int filesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");				
				// A null or empty file name turns saving off.
				boolean saveAfterExpansion = 
					(playlistFileName != null) && !("".equals(playlistFileName)) &&
					intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// This cancel check runs before any resources are read or tracks are built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localCurrent.id);
					return;
				} else if (localCurrent != null) {
					// builds the expanded playlist from the resource arrays named in the intent
					Resources resources = this.getResources();
						
					if (resources != null) {
						// The expanded playlist keeps the id and name of the current one.
						builder = new Playlist.PlaylistBuilder(localCurrent.id, localCurrent.name);
						
						if (builder != null) {
							String[] filesStrArr = resources.getStringArray(filesResId);;
							String[] titlesStrArr = resources.getStringArray(titlesResId);
							String[] descriptionsStrArr = resources.getStringArray(descriptionsResId);
							String[] trackTypesStrArr = resources.getStringArray(trackTypesResId);
							
							// Building runs on the worker thread. A cancel from onStartCommand
							// during the build is caught by the isCancelled check below.
							playlist = builder.addTracks(filesStrArr, titlesStrArr, descriptionsStrArr, trackTypesStrArr).build();
						}
					}
				}
				
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist;
					// currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent whatHappenedIntent =
							new Intent();
						whatHappenedIntent.setAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						whatHappenedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is replaced before the broadcast, as in LOAD.
						currentPlaylist = playlist;
						
						whatHappenedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(whatHappenedIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						savePlaylist(playlist, playlistFileName);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currPlaylistId);
				}
			
			} else {
				// With no current playlist there is nothing to expand, and currPlaylistId stays
				// null, so the error broadcast carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlaylistId);	
			}
			
			
		} else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist may replace this status with ERROR_SAVING when there is no current
			// playlist or no file name.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist,
				intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"));
		
		} else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This method runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The intent is still passed to super and queued, and
		// onHandleIntent then does nothing for it.
		if ((intent != null) && "com.solsarix.bible.luther.Audio193329.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any pending or running loader or
			// builder.
			stopSelf();
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
}
