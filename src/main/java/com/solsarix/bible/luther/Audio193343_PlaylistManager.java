/*
 * Runs playlist jobs as an IntentService. LOAD reads a playlist file, EXPAND builds a larger
 * playlist from the current one plus track lists held in string-array resources, and SAVE writes
 * the current playlist to a file. Requests arrive as intents on one worker thread, and each
 * outcome goes out as a local broadcast whose action names the result. The current playlist sits
 * in a static field, which LOAD and EXPAND replace and which other code reads through getPlaylist.
 * A status change is kept in a field, which the broadcasts read, and also committed to shared
 * preferences, which the static isLoading, isSaving and isExpanding helpers read back.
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

public class Audio193343_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE read it as their
	 * input.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile like the fields below.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the most recent builder and loader. They keep their values between intents handled by
	 * the same instance, so the cancel checks and onDestroy reach whichever ran last.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builds a LOAD request whose maximum age is 0. That value turns the age check in loadPlaylist
	 * off, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.solsarix.bible.luther.Audio193343.PlaylistManager.action.LOAD",
				null, context, Audio193343_PlaylistManager.class);
		intent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file passes
	 * the age check. Every other path returns null and leaves the reason in status for the
	 * caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel sets no status here, so the status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing loaded.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the one-day default of 86,400,000 ms, a file stamped two hours
					// ago has an age of 7,200,000 and is FRESH. One stamped 25 hours ago is STALE,
					// and one stamped in the future gives a negative age and is STALE too.
					long ageMilliseconds = (now - loader.timestamp);
					// A positive maximum age rejects files that are too old or dated in the future.
					if ((maxAgeMilliseconds > 0)
							&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// sharedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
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

	/**
	 * Reads the last committed status, so it needs no running service. It returns UNKNOWN when
	 * nothing was ever stored, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.solsarix.bible.luther.Audio193343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String name = prefs.getString(key,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * Matches the leading part of every action and broadcast action string in this class, but not
	 * the extra keys.
	 */
	public static String getPrefix() {
		return "com.solsarix.bible.luther.Audio193343.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Without them, or when save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast carries the filename, which
	 * may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the STATUS extra of broadcasts and the preference feeds readStatus. Callers
	 * therefore set the status before broadcasting so that the extra matches.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
						filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.solsarix.bible.luther.Audio193343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so the error status must be set first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcast.putExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcast
					.putExtra(
							"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
	 * one sees an expand in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public Audio193343_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio193343_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before onStartCommand and onHandleIntent, and every
		// broadcast needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone. Otherwise a pending or running loader is
		// cancelled by writing its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE requests never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");

			// Defaults to one day, 86,400,000 ms, when the extra is absent. createLoadIntent
			// always sets it to 0.
			long maxAgeMilliseconds = intent
					.getLongExtra(
							"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
							24 * 60 * 60 * 1000L);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Checked even after a successful load, so a CANCEL that arrived meanwhile wins over
			// the result and sends ERROR with CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers that call getPlaylist get
					// this playlist.
					sharedPlaylist = playlist;
					broadcast.putExtra(
							"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
							filename);
					broadcast
							.putExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.STATUS",
						status.name());
				broadcast
						.putExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The shared playlist is the input. With none, the expand ends with ERROR_EXPANDING
			// and an error broadcast without an id.
			final Playlist basePlaylist = sharedPlaylist;
			if (basePlaylist != null) {
				final String basePlaylistId = basePlaylist.id;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;

				// Each of the four ids must name a string-array resource. A missing extra leaves
				// 0, which names none.
				int filesTypedArrayId = intent
						.getIntExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesTypedArrayId = intent
						.getIntExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsTypedArrayId = intent
						.getIntExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesTypedArrayId = intent
						.getIntExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				filename = intent
						.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");

				// A null or empty filename turns saving off.
				if ((filename != null) && !"".equals(filename)) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesTypedArrayId);
							final String[] titles = resources
									.getStringArray(titlesTypedArrayId);
							final String[] descriptions = resources
									.getStringArray(descriptionsTypedArrayId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesTypedArrayId);
							// The builder takes the base playlist's id and name plus the four
							// arrays, and build yields the expanded playlist.
							playlist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancel during building is noticed only after build returns, and any playlist
				// it produced is dropped.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before sharedPlaylist is replaced by
					// it.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after AudioService has been told and before the broadcast.
						sharedPlaylist = playlist;
						broadcast
								.putExtra(
										"com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving overwrites EXPANDED with SAVING, then with SAVED or ERROR_SAVING, and
					// sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// The input is whatever sharedPlaylist holds at this point. With none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			final String filename = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// A CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
