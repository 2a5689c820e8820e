/*
 * Background service that loads, expands and saves one shared playlist and reports each outcome
 * through local broadcasts. Requests arrive as intents handled one at a time on the IntentService
 * worker thread. LOAD reads a file through a PlaylistLoader and rejects it when it is older than a
 * max age. EXPAND rebuilds the current playlist from four string-array resources and can save the
 * result. SAVE writes the current playlist, and the static currentPlaylist carries results from
 * one action to the next. Each status change is written to SharedPreferences so static helpers can
 * query progress without the service, while CANCEL is handled in onStartCommand on the main
 * thread.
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

public class Audio193192_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue is
	 * empty, and later LOAD, EXPAND and SAVE requests still see the playlist stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by every load and save; the main-thread cancel paths reach the running work only
	 * through this field and builder.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class; stopSelf follows right after,
	 * so it applies for the rest of this instance's queue.
	 */
	private volatile boolean cancelled;

	static final String IDBASE = "com.solsarix.bible.luther.Audio193192.PlaylistManager";

	static final String ACTION_PREFIX = IDBASE + ".";

	private static final String PREFS_NAME = IDBASE;

	static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";

	static final String BROADCAST_PREFIX = IDBASE + ".broadcast.";

	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";

	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";

	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String STATUS_KEY = "STATUS";

	public Audio193192_PlaylistManager() {
		super("Audio193192_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(LOAD_ACTION, null, context, Audio193192_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	/**
	 * Returns the playlist only when it is fresh, otherwise null with the reason left in status.
	 * Example: maxAgeMillis is one day and the file's timestamp is two days old, so age exceeds
	 * the limit, status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist returnValue = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Captured before load, so the measured age leaves out the time spent reading the
				// file.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// When the loader is cancelled or has an error, this returns null; a failure sets
				// ERROR_LOADING; a cancel is reported by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					boolean isStale = false;

					long age = now - loader.timestamp;

					// A max age of zero or less disables the check; otherwise a timestamp in the
					// future, giving a negative age, also counts as stale.
					if (maxAgeMillis > 0) {

						if ((age < 0) || (age > maxAgeMillis)) {

							isStale = true;

						}

					}

					if (!isStale) {

						returnValue = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told of the load here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(returnValue);

					}

					else {

						setStatus(PlaylistStatus.STALE);

					}

				}

				else if (loader.hasFailed()) {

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

		return returnValue;

	}

	/**
	 * Reads the last status persisted by setStatus, so it works without a running service; gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(STATUS_KEY)) {

				returnValue = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

			}

		}

		return returnValue;

	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;

	}

	static void setCurrentPlaylist(Playlist value) {

		currentPlaylist = value;

	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader held in the loader field, and because status stays
	 * SAVING meanwhile, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}

		else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				}

				catch (IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);

				}

			}

		}

	}

	/**
	 * Keeps the field and the preference in step; broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus value) {

		status = value;

		saveStatusPreference(STATUS_KEY, status);

	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void saveStatusPreference(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());

				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();

			}

		}

	}

	/**
	 * The status extra is always present; filename and playlist ID are added only when non-null,
	 * so receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		}

		if (playlistID != null) {

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		}

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);

	}

	/**
	 * Like the helpers around it, this reads the persisted status, so it reflects the latest
	 * setStatus even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		// Set up before any intent is handled, since every broadcast in this class goes through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// Unless saving, cancel a loader that is still busy; a busy builder is cancelled too
		
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {

			if (loader.isPending() || loader.isRunning()) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}

		}

		if (builder != null) {

			if (builder.isPending() || builder.isRunning()) {

				builder.cancel();

			}
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename creates no loader, so status goes from LOADING
				// straight to ERROR_LOADING.
				if ((filename == null) || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading, so a cancel that arrives through onStartCommand
					// during the load overrides whatever loadPlaylist returned.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					}

					else {

						// Status here holds loadPlaylist's reason for returning null, for example
						// STALE for an outdated file.
						if (playlist == null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);

						}
						
						else {
							
							if (playlist != null) {
								
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before broadcasting, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
								
							}
							
						}

					}

				}

			}

			else {

				if (EXPAND_ACTION.equals(action)) {

					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;

					// Shadows the static field; without a playlist left by an earlier LOAD or
					// EXPAND the request ends with ERROR_EXPANDING.
					Playlist currentPlaylist = Audio193192_PlaylistManager.getCurrentPlaylist();

					if (currentPlaylist != null) {

						String currentPlaylistID = currentPlaylist.id;

						// Each of the four arrays is read through its own resource ID and all are
						// handed together to addTracks.
						int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);

						int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);

						int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);

						int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);

						boolean saveAfterExpanding = false;

						String filename = intent.getStringExtra(EXTRA_FILENAME);

						// The save flag is read only when a non-empty filename is supplied;
						// otherwise no save follows the expansion.
						if ((filename != null) && !("".equals(filename))) {

							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						}

						// Checked before any resources are read; a cancel that arrives during
						// building is caught by builder.isCancelled below.
						if (cancelled) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, currentPlaylistID);

							return;

						}
						else {

							if (currentPlaylist != null) {

								Resources resources = getResources();

								if (resources != null) {

									// The expanded playlist keeps the current playlist's id and
									// name; its tracks come only from the resource arrays.
									builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
									
									if (builder != null) {

										String[] files = resources.getStringArray(filesResID);

										String[] titles = resources.getStringArray(titlesResID);

										String[] descriptions = resources.getStringArray(descriptionsResID);

										String[] trackTypes = resources.getStringArray(trackTypesResID);

										playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();

									}

								}

							}

						}

						if ((builder != null) && builder.isCancelled()) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, currentPlaylistID);

						}

						else {

							if (playlist != null) {

								setStatus(PlaylistStatus.EXPANDED);

								// Receives the expanded playlist; currentPlaylist is replaced
								// only below.
								AudioService.onPlaylistExpanded(playlist);

								if (playlist != null) {

									Intent broadcastIntent = new Intent();

									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									Audio193192_PlaylistManager.currentPlaylist = playlist;

									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

									broadcastManager.sendBroadcast(broadcastIntent);

								}

								// The save runs after the EXPANDED broadcast, and savePlaylist
								// then moves status to SAVING and on to SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {

									savePlaylist(playlist, filename);

								}
							}

							else {

								setStatus(PlaylistStatus.ERROR_EXPANDING);

								broadcastError(null, currentPlaylistID);

							}

						}

					}

					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, null);

					}

				}

				else {

					if (SAVE_ACTION.equals(action)) {

						// Always writes the static current playlist; with none loaded,
						// savePlaylist reports ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);

						savePlaylist(Audio193192_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

					}

					else {

						if (CANCEL_ACTION.equals(action)) {

						}

					}

				}

			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		// Runs on the main thread before the intent is queued, so a cancel reaches work that
		// onHandleIntent is still busy with; the queued CANCEL itself does nothing in
		// onHandleIntent.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}

			if (builder != null) {

				builder.cancel();

			}

			// Asks for the service to stop, which leads to onDestroy and its own checks on the
			// loader and builder.
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startID);

	}

}
