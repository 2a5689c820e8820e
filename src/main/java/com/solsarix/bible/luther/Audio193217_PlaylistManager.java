/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. A
 * cancel request is acted on at once in onStartCommand, which flags the service and cancels the
 * active PlaylistLoader or PlaylistBuilder. Every outcome goes through setStatus, which keeps the
 * status both in a volatile field and in SharedPreferences, so static helpers such as isExpanding
 * can query it from other components without a service instance. Results leave in two ways: the
 * static currentPlaylist plus AudioService callbacks, and local broadcasts carrying filename,
 * playlist id or status. Expanding builds on whatever currentPlaylist holds, so a load or
 * setCurrentPlaylist must come before it.
 */
package com.solsarix.bible.luther;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193217_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; it is read on the main thread by onDestroy and copied into
	 * error broadcasts on the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand and checked by the worker in onHandleIntent;
	 * nothing resets it, so once set it affects every later load and expand handled by this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, used for both loading and saving, so a cancel or onDestroy reaches
	 * whichever of the two ran last.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Builder of the last expansion, kept in a field so cancel and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Created in onCreate; every broadcast goes through it, so results reach only receivers
	 * registered in this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Shared across service instances and callers; a successful load or expand replaces it, and it
	 * is read as the base for expand and the source for save.
	 */
	private static Playlist currentPlaylist;

	public Audio193217_PlaylistManager() {
		super("Audio193217_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio193217_PlaylistManager.class);
		intent.putExtra(Audio193217_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio193217_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with status left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		try {
			loader = new PlaylistLoader();

			if (loader != null) {
				// The time is taken before loading, so the load itself does not count toward the
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				//false unless stopped somehow
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Only a positive limit is enforced, and a timestamp in the future also counts
					// as stale; with the default one-day limit of 86400000 ms, data saved 25 hours
					// earlier gives an age of 90000000 and is STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file gets its own status and prints no stack trace.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * Reads the persisted status and falls back to UNKNOWN when none was ever stored; the stored
	 * value stays as last written by setStatus, even after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.solsarix.bible.luther.Audio193217.PlaylistManager",
						Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusName = sharedPreferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant below begins with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193217.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves through a new PlaylistLoader wrapping the playlist. A null playlist, a null or empty
	 * filename, or an IOException ends as ERROR_SAVING with an error broadcast, and success ends
	 * as SAVED with a saved broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean error = false;

		if (playlistToSave != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// Replacing loader means a cancel arriving during the save targets this save
				// loader, while onDestroy leaves it alone because status is SAVING.
				loader = new PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						error = true;
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
					}
				}

				if (error) {
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored copy change together, so broadcasts and the static query helpers
	 * see the same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a status is stored before the matching
	 * broadcast goes out.
	 */
	private void saveStatus(String key, PlaylistStatus plStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.solsarix.bible.luther.Audio193217.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, plStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status field, so every caller here sets the failure
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so any component can ask, but a status left by an
	 * interrupted run stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		
		PlaylistStatus plStatus = readStatus(contextWrapper);
		
		isExpanding = (plStatus == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus plStatus = readStatus(contextWrapper);
		
		isLoadingOrExpanding = (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		
		PlaylistStatus plStatus = readStatus(contextWrapper);
		
		isExpanding = (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be ready before any intent is handled, since every broadcast method dereferences
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//A save in progress is left alone; otherwise a busy loader is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The builder is cancelled whatever the status, unlike the loader.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued request at a time on the worker thread; status is set to LOADING,
	 * EXPANDING or SAVING before any work, so status queries see the job as busy.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day, while createLoadIntent passes 0 to
				// disable the check.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel seen through the flag or through either worker object turns any
					// load result, even a successful one, into CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())
							) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist changes only here and after an expand, so a
								// later EXPAND starts from this playlist.
								currentPlaylist = newPlaylist;

								broadcastIntent
										.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							//The playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;

				Playlist base = currentPlaylist;
				if (base != null) {
					String basePlaylistId = base.id;

					// All four resource ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand needs both a non-empty filename and the flag; if
					// either is missing, the expanded playlist stays only in memory.
					boolean savePlaylist = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// A cancel that arrived before building starts stops here with
					// CANCELLED_EXPANDING and reports the base id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						if (base != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the base id and name.
								this.expander = new PlaylistBuilder(
										base.id, base.name);
								if (this.expander != null) {
									String[] files = resources
											.getStringArray(filesArrayId);
									String[] titles = resources
											.getStringArray(titlesArrayId);
									String[] descriptions = resources
											.getStringArray(descriptionsArrayId);
									String[] trackTypes = resources
											.getStringArray(trackTypesArrayId);
									newPlaylist = this.expander.addTracks(files,
											titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}

					// A builder cancelled during addTracks or build yields CANCELLED_EXPANDING
					// even if a playlist came back.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = newPlaylist;

								broadcastIntent
										.putExtra(
												EXTRA_PLAYLIST_ID,
												newPlaylist.id);

								broadcastManager
										.sendBroadcast(broadcastIntent);
							}

							// The save runs after the expanded broadcast, so receivers see the
							// expand result first and status then moves from EXPANDED to SAVING
							// and on to SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					//In this case, there is no base playlist from which to be derived
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// The local copy keeps the playlist being written fixed even if setCurrentPlaylist
				// replaces the static field during the save.
				Playlist currentPlaylist = Audio193217_PlaylistManager.currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while an
	 * earlier job is still running instead of waiting its turn; the cancel intent is still queued,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Requests accepted by onHandleIntent; CANCEL is also checked in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193217.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193217.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193217.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193217.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent through the local broadcast manager with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";

	/**
	 * Limit in milliseconds; zero or less disables the staleness check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
