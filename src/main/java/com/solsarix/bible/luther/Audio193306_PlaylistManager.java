/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, with the intent
 * action choosing the job. Each step passes through setStatus, which keeps the status in a field
 * and also writes it to shared preferences, so the static getStatus and is… helpers can read
 * progress from any context. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error that carries the status name. The static lastPlaylist links the jobs: a
 * successful LOAD or EXPAND stores its result there, EXPAND takes it as input and SAVE writes it
 * out. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the current
 * loader or expander so that the running job sees it.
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

import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193306_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the action strings, e.g. prefix + "action.LOAD"; the extra keys use a
	 * different prefix without "Audio193306".
	 */
	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193306.PlaylistManager.";
	}

	/**
	 * Static, so it outlives any single service instance; EXPAND and SAVE read it as their input,
	 * and setLastPlaylist lets other code supply it.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written by onHandleIntent on the worker thread and by onStartCommand
	 * or onDestroy on the main thread; sendErrorBroadcast reads status, so setStatus must run
	 * before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loadPlaylist and savePlaylist; onDestroy checks status so that it does not cancel
	 * a save.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	public Audio193306_PlaylistManager() {
		super("Audio193306_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness test, so any file that loads counts as
	 * FRESH; intents without this extra get a one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193306.PlaylistManager.action.LOAD", null,
				context, Audio193306_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the loader fails, is cancelled or finds a stale file, or
	 * when the file is missing or unreadable; each outcome except cancellation leaves its own
	 * status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        PlaylistStatus errorStatus = null;
        try {
        	// Taken before load, so the time the load itself takes does not add to the age.
        	long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // If loading was successful, determine the age in milliseconds.
            long lastModified = loader.timestamp;
            // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
            // before now, the age is larger than the limit, so the status becomes STALE; a
            // negative age means the timestamp lies in the future.
            long ageMillis = now - lastModified;
            // With a positive maxAgeMillis, the playlist is stale when it is
            // older than that or when its age is negative.
        	if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        		setStatus(PlaylistStatus.STALE);
        		return null;
        	}
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
        	errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
        	e.printStackTrace();
        	errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // A cancelled loader returns earlier and leaves the status unchanged.
        if (errorStatus != null) {
        	setStatus(errorStatus);
        }
        return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper even while the service is
	 * not running; Enum.valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This is the same file and key that saveStatus writes.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193306.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each of these predicates reads the preferences again on every call instead of using the
	 * instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent uses this manager, so it must be set before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone; a loading or expanding job that is still
		// pending or running is cancelled before the service goes away.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.solsarix.bible.luther.Audio193306.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted first, so isLoadingOrExpanding already returns true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			// A null name gives an error broadcast with no FILENAME extra, because
			// sendErrorBroadcast skips null values.
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(playlistFileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
			// Cancellation wins over the result: a playlist that did load is dropped and the
			// status is overwritten with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(playlistFileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers that call getLastPlaylist
					// see the new playlist.
					lastPlaylist = playlist;
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", playlistFileName);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if ("com.solsarix.bible.luther.Audio193306.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND works on lastPlaylist, so a successful LOAD or a call to setLastPlaylist has
			// to come first; without one the status becomes ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist packagedPlaylist = Audio193306_PlaylistManager.lastPlaylist;
			if (packagedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = packagedPlaylist.id;
			// A missing id extra gives 0, which Resources.getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// A null or empty filename disables saving.
			boolean saveAfterExpanding = (filename != null) && ("".equals(filename) == false)
					&& intent.getBooleanExtra(
							"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist savedPlaylist = null;
			// Cancellation is checked once before the build and again afterwards, because a CANCEL
			// can arrive while the build runs.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, packagedPlaylist.id);
				return;
			} else if (packagedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.expander = new PlaylistBuilder(packagedPlaylist.id,
							packagedPlaylist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// Set up the playlist builder with the info from the
						// resources. Then expand the playlist.
						savedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// The expander may have been cancelled during build() by onStartCommand or onDestroy;
			// in that case any result is discarded.
			if ((this.expander != null) && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (savedPlaylist != null) {
				// Playlist was successfully expanded.
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the service that the playlist has been expanded.
				AudioService.onPlaylistExpanded(savedPlaylist);
				if (savedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the packaged playlist, so a later SAVE writes the expanded one.
					lastPlaylist = savedPlaylist;
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
							savedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread after the expanded broadcast and then
				// sends its own saved or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(savedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if ("com.solsarix.bible.luther.Audio193306.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever lastPlaylist currently holds; a null playlist or filename ends in
			// ERROR_SAVING through savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio193306_PlaylistManager.lastPlaylist;
			String filename = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.solsarix.bible.luther.Audio193306.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do (handled in onStartCommand).
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.solsarix.bible.luther.Audio193306.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {

			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets SAVING first so that onDestroy leaves this loader alone. Success gives SAVED and a
	 * saved broadcast; a null playlist, an empty name or an IOException gives ERROR_SAVING and an
	 * error broadcast with the filename.
	 */
	private void savePlaylist(Playlist savedPlaylist, String filename) {
		Playlist playlist = savedPlaylist;
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Create the loader with the playlist to save.
			this.loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when they are non-null; STATUS comes from the field
	 * at the moment of the call.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Updates the field for broadcasts from this instance and persists the value for getStatus
	 * callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.solsarix.bible.luther.Audio193306.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is readable
				// through getStatus as soon as setStatus returns.
				editor.commit();
			}
		}
	}

}
