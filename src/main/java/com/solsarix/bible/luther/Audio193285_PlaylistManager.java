/*
 * Runs playlist work on an IntentService worker thread and announces each outcome with a local
 * broadcast. onHandleIntent dispatches on the action: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks from four resource string arrays, and SAVE
 * writes it to a file. The resulting playlist is held in a static field, so EXPAND and SAVE act on
 * what an earlier LOAD or EXPAND left in the process. Each status change goes to a volatile field
 * and to private SharedPreferences, so static helpers can read progress without an instance.
 * CANCEL is handled in onStartCommand on the main thread, which sets flags the worker checks.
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

public class Audio193285_PlaylistManager extends IntentService {

	/**
	 * Holds the status last passed to setStatus; its name is what error and not-loaded broadcasts
	 * send, and onDestroy reads it from the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * cancel work in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent and never reset, so it affects every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND set it before broadcasting, and
	 * EXPAND and SAVE start from it.
	 */
	private static Playlist currentPlaylist;

	public Audio193285_PlaylistManager() {
		super("Audio193285_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only runs for values
     * above 0; a LOAD intent without this extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio193285_PlaylistManager.ACTION_LOAD, null, context, Audio193285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the loaded playlist only when the load finished, was not cancelled and passed the
	 * age check; every other path returns null with status set to ERROR_LOADING, STALE or
	 * NOT_FOUND, or left at LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Returns null. A cancelled load keeps the status the caller left (LOADING); a
				// failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before now gives
				// age 90000000, which exceeds the limit, so the result is STALE; a timestamp later
				// than now gives a negative age and is STALE too.
				long playlistAgeMillis = now - loader.timestamp;						
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preference file and "STATUS" key that putStatus writes, and returns UNKNOWN
	 * when nothing was written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
				
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193285.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

    public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.action.CANCEL";
   
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.broadcast.ERROR";
	
	/**
	 * Every ACTION_ and BROADCAST_ string is this prefix plus a suffix; for example, ACTION_LOAD
	 * is the prefix followed by "action.LOAD".
	 */
	public static String getPackagePrefix() {
		return "com.solsarix.bible.luther.Audio193285" + ".PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    // extra keys use a shorter prefix than actions and broadcasts
    public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * A long value; 0 or less skips the staleness check, and a LOAD intent without it uses
     * 86400000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read only when EXTRA_FILENAME is non-empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Success sets SAVED and sends BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader left from a LOAD; onDestroy leaves its state alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}	
		}		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * These helpers read the persisted status, so they answer from any context, even after the
	 * service instance has gone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onHandleIntent only runs after onCreate, so the broadcast helpers can rely on this being
		// set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a pending or running loader cancelled unless a save is in progress, and cancels a
	 * pending or running expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename check, so isLoadingOrExpanding already reports
				// true while validation runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist was
				// loaded; an expander cancelled during an earlier EXPAND in this instance counts
				// too.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before broadcasting, so receivers that call getCurrentPlaylist get
					// this playlist.
					Audio193285_PlaylistManager.setCurrentPlaylist(playlist);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so the error broadcasts below can name the playlist.
				String playlistId = playlist.id;
				
				Playlist newPlaylist = null;

				// Missing extras default to 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException for it; callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean savePlaylist = false;
				// savePlaylist stays false for a null or empty filename.
				if (filename != null && !"".equals(filename))
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the playlist's id and name.
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The arrays go to addTracks in the order files, titles, descriptions,
							// track types.
							newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}

				// A cancel during building takes precedence over a playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before currentPlaylist is replaced and before the
					// broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio193285_PlaylistManager.setCurrentPlaylist(newPlaylist);
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (savePlaylist)
						savePlaylist(newPlaylist, filename);
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null) {					
					expander.cancel();
				}
				
				// Stopping the service also brings on onDestroy, which repeats the cancellation
				// for a pending or running loader and expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current status name tells receivers which failure occurred; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this returns sees the new value.
	 */
	private void putStatus(String settingName, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.solsarix.bible.luther.Audio193285.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(settingName, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the persisted preference in step; all status changes go through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio193285_PlaylistManager.currentPlaylist;
	}
}
