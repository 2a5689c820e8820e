/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, chosen by the
 * LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static helpers such as readStatus and isExpanding can
 * check progress from other components. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The static currentPlaylist is shared across calls: LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it, so EXPAND needs an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running loader or builder instead of waiting in the queue.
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

public class Audio193289_PlaylistManager extends IntentService {
	/**
	 * The status is stored under PREFS_STATUS in this preferences file; readStatus reads it back
	 * by enum name.
	 */
	private static final String PREFS_NAME 							= "com.solsarix.bible.luther.Audio193289.PlaylistManager";
	private static final String PREFS_STATUS 						= "STATUS";
	
	private static final String PREFIX 								= "com.solsarix.bible.luther.Audio193289.PlaylistManager.";
	private static final String BROADCAST_PREFIX					= PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX						= "com.solsarix.bible.luther.PlaylistManager.extra.";

	private static final String ACTION_LOAD 						= PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 						= PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 						= PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 						= PREFIX + "action.CANCEL";

	private static final String BROADCAST_NOT_LOADED 				= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED 					= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED 					= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED 					= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 					= BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS 			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME 						= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID 					= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID 					= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS 						= EXTRA_PREFIX + "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by CANCEL in onStartCommand; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcastError copies it into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with AudioService and other
	 * callers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The max age of 0 skips the staleness check in loadPlaylist; an intent without this extra
	 * would default to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context,final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio193289_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 means never expire
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is not
	 * stale; otherwise it returns null with the status STALE, ERROR_LOADING or NOT_FOUND. A
	 * cancelled load leaves the status at LOADING, and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(final String filename,final long maxAge) {
		Playlist pl = null;
		
		// Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {			
			try {
				// Captured before loading, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					boolean isPlaylistStale = false;

					// Example: with maxAge 86,400,000 (one day) and a timestamp 25 hours old, age
					// is 90,000,000, which exceeds maxAge, so the data is stale; a timestamp in
					// the future gives a negative age, which also counts as stale.
					final long age = now - loader.timestamp;

					if(maxAge > 0) {
						if(age < 0 || age > maxAge) {
							isPlaylistStale = true;
						}
					}

					if(!isPlaylistStale) {
						pl = loader.getPlaylist(this);	
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends
						// BROADCAST_LOADED.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	public Audio193289_PlaylistManager() {
		super("Audio193289_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast; only a completed save reaches SAVED and BROADCAST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field with a loader that wraps the playlist; onDestroy leaves it
			// uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the broadcast helpers run, and the preferences write uses commit, so
	 * other components see the new status as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String name,final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(name, status.name());
	            editor.commit(); 
				return;
			}		
		}
	}
	
	/**
	 * The status extra is taken from the field, so each caller runs setStatus first.
	 */
	private void broadcastError(final String filename,final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		if(readStatus(ctxWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads preferences once, so both states are checked against the same stored value.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		
		if((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		
		if((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is not flagged
		// as cancelled.
		if(status != PlaylistStatus.SAVING) {
		    if(loader != null) {
		    	if(loader.isPending() || loader.isRunning()) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    }
		}
	    
	    if(builder != null) {
	    	if(builder.isPending() || builder.isRunning()) {
	    		builder.cancel();
	    	}
	    }
	    
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				
				// A CANCEL can arrive during the load, so this check runs afterwards and overrides
				// any status that loadPlaylist set.
				if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(pl != null) {	
					if(pl != null) {
						final Intent br = new Intent();
						br.setAction(BROADCAST_LOADED);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						br.putExtra(EXTRA_FILENAME, filename);
						br.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(br);
					}
					
					return;
				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and
					// LOADING (a failed load with no error status) apart.
					final Intent br = new Intent();
					br.setAction(BROADCAST_NOT_LOADED);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					br.putExtra(EXTRA_STATUS, this.status.name());
					br.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(br);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;
				String playlistId = null;
				// A snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
				// change the source mid-build.
				final Playlist src = currentPlaylist;
				
				boolean saveIt = false;
				
				if(src != null) {
					playlistId = src.id;
					
					// All four array resource ids must be supplied; a missing one defaults to 0,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null or empty filename disables saving.
					if(filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveIt = true;
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if(src != null) {
						final Resources res = this.getResources();
						
						if(res != null) {
							// Stored in the field before building, so CANCEL can reach it while
							// addTracks and build run.
							builder = new Playlist.PlaylistBuilder(src.id, src.name);
							
							if(builder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typesResId);
								// The four arrays are passed in the same track order, one entry
								// per track.
								pl = builder.addTracks(files, titles, descs, types).build();
							}
						}
					}
					
					// A cancel during the build wins, even if build still returned a playlist.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(pl != null) {
						// The expanded playlist replaces currentPlaylist and is broadcast before
						// any save, so the status then moves on to SAVING and SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						
						if(pl != null) {
							final Intent br = new Intent();
							br.setAction(BROADCAST_EXPANDED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							br.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(br);
						}
						
						if(saveIt) {
							savePlaylist(pl, filename);
						}
						
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Received a cancel intent
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(builder != null) {
					builder.cancel();
				}
				
				// Stopping leads to onDestroy, which again cancels a loader or builder that is
				// still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
