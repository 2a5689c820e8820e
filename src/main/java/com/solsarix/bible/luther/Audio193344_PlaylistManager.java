/*
 * An IntentService whose worker thread handles LOAD, EXPAND and SAVE requests one at a time,
 * keeping the active playlist in a static field that the static accessors also read and write.
 * Each step records a status both in a volatile field and in private SharedPreferences under the
 * key "STATUS", so other components can query progress through getStatus and the is* helpers
 * without a service instance. Results go out as local broadcasts, and loads and expansions are
 * also passed to AudioService. EXPAND rebuilds the current playlist from four string-array
 * resources, so a load or setCurrentPlaylist must come first. CANCEL is intercepted on the main
 * thread in onStartCommand, which sets flags the worker checks.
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
* Loads, expands and saves playlists in a background thread.
*/
public class Audio193344_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. A successful load or expansion
	 * replaces it, as does setCurrentPlaylist, and EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them. A new loader is created for every load and
	 * every save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last stored status; broadcastError reads it to report the status that was just
	 * set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and not reset anywhere in this class, so later LOAD and EXPAND
	 * requests on the same instance also see it.
	 */
	private volatile boolean cancelled;

	public Audio193344_PlaylistManager() {
		super("Audio193344_PlaylistManager");
	}

	/**
	* Creates an intent that loads the given playlist file without an age limit.
	*/
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.LOAD", null, c, Audio193344_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		// Any value of 0 or less disables the age check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//	Local broadcast manager for status notifications
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	* Cancels a load or expansion that is still running, unless a save is in progress.
	*/
	@Override
	public void onDestroy() {
		// Saves use the same loader field as loads, so this status check is what keeps a running
		// save from being cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	* Loads the playlist file; returns null if it is missing, older than maxAgeMillis (when that is positive), cancelled or unreadable.
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// Stored in the field before load() runs, so a CANCEL that arrives during the load can
		// mark this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is now minus loader.timestamp. For example, with a one-day limit of
				// 86,400,000 ms and a file stamped 90,000,000 ms ago, the delta exceeds the limit,
				// so the status is STALE and the method returns null. A negative delta, meaning a
				// timestamp in the future, is also treated as stale when a limit is set.
				long millisNow = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled load returns null without setting a status, so the caller's
				// LOADING stays. A failed load sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long millisDelta = millisNow - loader.timestamp;
					if (maxAgeMillis <= 0 || (millisDelta >= 0 && millisDelta <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN until some status has been stored. Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
		String name = PlaylistStatus.UNKNOWN.name();
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one used in storeStatus.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193344.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			name = sp.getString("STATUS", name);
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * This prefix starts the action and broadcast names used here. The extras use a separate
	 * prefix that lacks the Audio193344 segment.
	 */
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193344.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	* Saves the playlist to the given file and broadcasts the result.
	*/
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// A CANCEL arriving during the save marks this loader cancelled. onDestroy, by
			// contrast, leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below; an IOException falls through to it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is written with a synchronous commit, so static readers in other components
		// see the new value as soon as this returns.
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.solsarix.bible.luther.Audio193344.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.solsarix.bible.luther.Audio193344.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString(key, value.name());
				spEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.solsarix.bible.luther.Audio193344.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the failure status before calling this.
		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read the stored status, so they still answer after the service has stopped,
	 * reflecting its last step.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) ? true : false;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	* Method from IntentService, run in the service's worker thread, one queued intent at a time.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			long maxAgeMillis;
			if ("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				// createLoadIntent always sets 0 here, so the one-day default only covers intents
				// built elsewhere.
				maxAgeMillis = intent.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);	//	1 day in millisecs (1000 * 60 * 60 * 24)
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Success is published only if neither the service, the loader nor the builder
					// is cancelled. A builder left from an earlier EXPAND on this instance is
					// checked too.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.solsarix.bible.luther.Audio193344.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is assigned before sending, so a receiver calling
								// getCurrentPlaylist sees the new one.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.solsarix.bible.luther.Audio193344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Overwrites whatever status loadPlaylist left, including FRESH, and
						// reports the cancellation through the error broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field; the expansion keeps using it even if
				// setCurrentPlaylist changes the field meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// Resources.getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// The service flag is checked only once, before building. After the build,
					// only the builder's own cancel flag is consulted.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							String[] files = null, titles = null, descriptions = null, trackTypes = null;
							playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistBuilder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistBuilder;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// AudioService hears of the new playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.solsarix.bible.luther.Audio193344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, and the saved or error broadcast follows the expanded
							// one.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING with
				// an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.CANCEL".equals(action)) {
				//	cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	* Handles cancel requests immediately, before queued intents are processed.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.Audio193344.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread before the intent is queued, so the flags take effect
				// while an earlier request is still running on the worker thread.
				cancelled = true;
				if (loader != null) {
					//	stop any load or save that is still running
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any pending or running loader
				// or builder unless the status is SAVING.
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, which later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
