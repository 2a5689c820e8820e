/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancels them from onStartCommand on the main thread. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so the static is... helpers can query
 * progress without a service instance. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE read, so EXPAND needs an earlier LOAD or setSharedPlaylist
 * call. Results go out as local broadcasts that carry the file name, the playlist id or the status
 * name.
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

public class Audio193293_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names all start with getActionPrefix, so senders and receivers have to
	 * build them the same way for intent filters to match.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// extras
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// local broadcasts
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";	
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// local shared preferences
	private static final String PREFS = "com.solsarix.bible.luther.Audio193293.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared. After a CANCEL, later LOAD requests in this
	 * instance report CANCELLED_LOADING, and EXPAND requests that reach the check report
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance. It passes the playlist from LOAD to EXPAND and
	 * SAVE, and is set only after a successful load or expansion, or by setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	public Audio193293_PlaylistManager() {
		super("Audio193293_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. An intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio193293_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist, or null when loading is cancelled or fails, or the file is missing or
	 * stale; the reason stays in status for the NOT_LOADED broadcast. A cancel without failure
	 * leaves status at LOADING, and onHandleIntent then turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {		
		Playlist playlist = null;
		// Stored in the field before loading starts, so onStartCommand and onDestroy can mark it
		// cancelled while it is still loading.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				// nothing to return if loading was cancelled or failed
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// check age of playlist
			long age = now - loader.timestamp;
			// A negative age (a timestamp in the future) also counts as stale, and a maxAge of 0
			// or less turns the check off. With the one-day default of 86400000 ms, a file saved
			// 90000000 ms ago is STALE; one saved 3600000 ms ago is returned as FRESH.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}	
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// give NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREFS_KEY_STATUS)) {
			return s;
		}
		s = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}		
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193293.PlaylistManager.";
	}	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader, held in the loader field and saved, and either SAVED or
	 * ERROR is broadcast. SAVING is set first so that onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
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
	/**
	 * Each change is also written to preferences with a synchronous commit, so readStatus in
	 * another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(PREFS_KEY_STATUS, s);
	}	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	private void putStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	
	/**
	 * Sends the current status name, so callers set the failing status first. The filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		// local send out a broadcast error message
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Reads the persisted status, so the result reflects the last step of any service instance,
	 * even one that has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the manager exists before any of the
		// broadcasts below are sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, because the loader then holds the playlist being
		// written. A pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// runs on background thread
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		String action = intent.getAction();						
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the maximum age is one day; createLoadIntent passes 0 to accept
			// any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			} else {
				final Playlist playlist = loadPlaylist(playlistFileName, maxAge);
				// A cancel from onStartCommand can arrive while loadPlaylist runs, so all three
				// signals are checked after it returns. A cancelled load is reported as an error
				// even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {					
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so a receiver that calls
							// getSharedPlaylist gets this playlist.
							setSharedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}					
					} else {					
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds the reason set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}	
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist left by an earlier LOAD or setSharedPlaylist call;
			// with none, there is nothing to expand.
			final Playlist playlist = getSharedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlist_id = playlist.id;
			// Each resource id defaults to 0 when its extra is absent. The four arrays are passed
			// to addTracks together.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename disables saving.
			final boolean saveAfterExpansion = (filename != null && !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// expand the playlist
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is given the playlist's id and name and is kept in expander,
						// so a cancel can reach it while tracks are being added.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);						
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}					
					}
				}
			}

			// Checked before the null test, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
			if ((expander != null && expander.isCancelled())) {
				// expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}
			
			// check if we have a valid expanded playlist to use
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				
				// playlist expanded.
				AudioService.onPlaylistExpanded(expandedPlaylist);				
				
				if (expandedPlaylist != null) {					
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later SAVE writes the expanded one.
					setSharedPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// optionally save to file
				if (saveAfterExpansion) {
					// Saving runs within this same request after the EXPANDED broadcast, moving
					// status on to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}			

		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whichever playlist is currently shared; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getSharedPlaylist(), filename);

		} else if (ACTION_CANCEL.equals(action)) {
			
			// handled in onStartCommand
		}
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent takes intents in order, so
	 * a CANCEL queued behind a long load would run only after that load finished. stopSelf then
	 * ends the service and onDestroy repeats the cancellation, while super still queues the
	 * intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
