/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static readers without holding the service. A loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE act on whatever LOAD, an earlier EXPAND or setLoadedPlaylist stored
 * there, so LOAD normally comes first. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and marks the current loader or expander cancelled. The worker checks
 * these after its long steps and reports a CANCELLED status instead of the result.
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
 * IntentService for loading, expanding and saving playlists.
 * 
 */
public class Audio193211_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value last written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save; onStartCommand and onDestroy reach into it from the
	 * main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled = false;// Set to true by a cancel request; the result of a
												// loading or expanding operation is then not used.
	private static Playlist loadedPlaylist = null; // Keeps the loaded, and optionally expanded, playlist
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an intent for loading a playlist file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action name carries the Audio193211 part but the extra keys do not, so senders and
		// readers must use these exact strings.
		final Intent schedIntent = new Intent("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.LOAD", null,
				context, Audio193211_PlaylistManager.class);

		schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);

		// 0 means infinite validity
		schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return schedIntent;
	}


	/**
	 * A default constructor is required
	 */
	public Audio193211_PlaylistManager() {
		// The name passed up is used for the worker thread that runs onHandleIntent.
		super("Audio193211_PlaylistManager");

	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this in-process manager, so receivers must register with
		// LocalBroadcastManager to hear them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Loads a playlist file; returns null if it is missing, stale, cancelled or unreadable.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from the start of the request
				// rather than the end of a slow load.
				final long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled loader returns null without changing the status, so the caller still
				// sees LOADING unless it detects the cancel. A failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long timeDiff = loadStartTime - playlistLoader.timestamp;

					// With the default limit of 86,400,000 ms, a playlist saved 30 minutes before
					// the load gives 1,800,000 and is fresh, while one saved two days earlier
					// gives 172,800,000 and is STALE; a limit of 0 skips the test.
					if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						// The saved playlist is too old, or its timestamp lies in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// The AudioService hears of the playlist here, before onHandleIntent
						// checks for cancellation, so it can receive a playlist that is then
						// reported as CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass; a missing file is not logged and yields NOT_FOUND.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Any component with a Context can read the status that setStatus stored; it is UNKNOWN before
	 * the first write, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mgrPrefs = context.getSharedPreferences("com.solsarix.bible.luther.Audio193211.PlaylistManager", MODE_PRIVATE);

		if (mgrPrefs != null && mgrPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(mgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));
		}

		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Field and preferences change together; broadcastError reads the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}


	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = this.getSharedPreferences("com.solsarix.bible.luther.Audio193211.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor mgrPrefsEdit = preferences.edit();
			if (mgrPrefsEdit != null) {
				mgrPrefsEdit.putString(key, value.name());
				// commit writes to disk before returning, so the status is stored even if the
				// process ends right after.
				mgrPrefsEdit.commit();
			}
		}
	}


	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(final Playlist playlist, final String savedFilename) {
		// Without a playlist or with a null or empty filename, ERROR_SAVING is broadcast, and a
		// null name simply leaves out the FILENAME extra.
		if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this saving loader, which it leaves alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, savedFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savedFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savedFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
		}
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	private void broadcastPlaylistSaved(final String savedFilename) {
		Intent schedIntent = new Intent();

		schedIntent.setAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_SAVED");
		schedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", savedFilename);
		broadcastManager.sendBroadcast(schedIntent);
	}


	/**
	 * STATUS is taken from the field at send time; null arguments are left out of the intent
	 * rather than sent as null extras.
	 */
	private void broadcastError(final String filename, final String loadedPlaylistId) {
		Intent schedIntent = new Intent();

		schedIntent.setAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.ERROR");
		schedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		}
		if (loadedPlaylistId != null) {
			schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(schedIntent);
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				// Intents not built by createLoadIntent and lacking the extra get a one-day limit.
				final long maxAgeMillis =
						intent.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked before the null test, so a cancel wins even when loadPlaylist
					// returned a playlist, and that playlist is then not stored.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
						final Intent schedIntent = new Intent();
						schedIntent.setAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						schedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
						schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(schedIntent);
					} else {
						if (playlist != null) {
							Intent schedIntent = new Intent();

							schedIntent.setAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_LOADED");
							schedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// on PLAYLIST_LOADED find it.
							loadedPlaylist = playlist;

							schedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
							schedIntent
									.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(schedIntent);
						}
					}
				}
			} else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding rebuilds the stored playlist under its own id and name from four
				// string-array resources named by the intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();

				if (loadedPlaylist != null) {
					Playlist playlist = null;
					// Captured first so every error broadcast below carries the id of the playlist
					// being expanded.
					final String loadedPlaylistId = loadedPlaylist.id;

					final int resId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId =
							intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId =
							intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedFilename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
					// A save follows only with a non-empty FILENAME and SAVE_AFTER_EXPANDING true;
					// a FILENAME without the flag only expands.
					final boolean saveAfterExpanding =
							savedFilename != null && !"".equals(savedFilename)
									&& intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// build runs.
							playlistExpander =
									new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] trackFiles = resources.getStringArray(resId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);

								playlist =
										playlistExpander
												.addTracks(trackFiles, trackTitles, trackDescriptions,
														trackTypes).build();
							}
						}
					}

					// A playlist built by a cancelled expander is dropped and CANCELLED_EXPANDING
					// reported instead.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent schedIntent = new Intent();

							schedIntent.setAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							schedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// A later SAVE now writes the expanded version.
							Audio193211_PlaylistManager.loadedPlaylist = playlist;
							schedIntent
									.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(schedIntent);
						}

						if (saveAfterExpanding) {
							// Runs in this same worker call, so SAVING and then SAVED or
							// ERROR_SAVING follow EXPANDED in order.
							savePlaylist(playlist, savedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the stored playlist as it stands, loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"));
			} else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches the loader or expander the worker is busy with.
		if (intent != null && "com.solsarix.bible.luther.Audio193211.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A loader used for saving is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Matches the start of the action and broadcast names, not the extra keys, which lack the
	 * Audio193211 part.
	 */
	public static String getKeyPrefix() {
		return "com.solsarix.bible.luther.Audio193211.PlaylistManager.";
	}
}
