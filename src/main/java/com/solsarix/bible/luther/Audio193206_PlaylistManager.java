/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action under a common prefix. Each step records its progress as
 * a PlaylistStatus, both in a volatile field and in private shared preferences, so static helpers
 * such as readStatus can query it from other components. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A successfully loaded or expanded playlist is
 * kept in a static field that the expand and save actions read, so a load or setLoadedPlaylist
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread, while the
 * worker checks the cancel flags after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio193206_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is written by the loaded and expanded
	 * broadcasts or setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by CANCEL and read on the worker thread; volatile makes the write
	 * visible, and nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to preferences; broadcastError and broadcastPlaylistNotLoaded
	 * send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the current
	 * loader or builder from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0, so any stored playlist counts as fresh; without the extra, LOAD falls back to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, 
				Audio193206_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.solsarix.bible.luther.Audio193206.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private String createPlaylistExpandedBroadcastAction() {
		return getActionPrefix() +  "broadcast.PLAYLIST_EXPANDED";
	}

	private String createPlaylistLoadedBroadcastAction() {
		return getActionPrefix() +  "broadcast.PLAYLIST_LOADED";
	}

	public static String getActionPrefix()
	{
		return "com.solsarix.bible.luther.Audio193206.PlaylistManager.";
	}

	private String createPlaylistNotLoadedBroadcastAction() {
		return getActionPrefix() +  "broadcast.PLAYLIST_NOT_LOADED";
	}

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage; otherwise the playlist is wrapped in a loader so CANCEL and
	 * onDestroy can reach the save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then the preference is committed synchronously, so once this returns
	 * readStatus on any thread sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	/**
	 * Broadcast that the playlist was saved.
	 * @param filename The filename that the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(createPlaylistSavedBroadcastAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private String createPlaylistSavedBroadcastAction() {
		return getActionPrefix() +  "broadcast.PLAYLIST_SAVED";
	}

	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193206.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The status is stored by enum name, which readStatus turns back with valueOf; a
				// null status would throw here.
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * STATUS is always sent, while FILENAME and PLAYLIST_ID are added only when non-null; load
	 * errors pass a filename and expand errors pass a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(createErrorBroadcastAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", 
				this.status.name());
		if (filename != null)
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", 
				filename);
		if (playlistId != null)
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private String createErrorBroadcastAction() {
		return getActionPrefix() + "broadcast.ERROR";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work without a service
	 * instance and reflect the last value written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audio193206_PlaylistManager() {
		super("Audio193206_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				final long maxAge = 
						intent.getLongExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns and takes precedence over
					// its result, so even a fully loaded playlist is reported as
					// CANCELLED_LOADING.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						// A null result means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and broadcastPlaylistNotLoaded reports that status.
						broadcastPlaylistLoaded(loaded, filename);
					} else {
						// Loading was unsuccessful.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ((getActionPrefix()  + 
					"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Pre-expand the playlist.
				final Playlist playlist = getLoadedPlaylist();
				String playlistName = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistName = playlist.id;
					// Each resource id defaults to 0 when its extra is missing; getStringArray
					// then throws Resources.NotFoundException out of onHandleIntent.
					final int filesResId =
							intent.getIntExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =	intent.getStringExtra(
							"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = 
							intent.getBooleanExtra(
									"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A null or empty filename turns off saving.
					if (filename == null || "".equals(filename))
						savePlaylist = false;
					// This check happens before any resource is read, so a CANCEL that arrived
					// during a preceding load stops the expansion early.
					if (cancelled) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] urls = 
										rsrc.getStringArray(filesResId);
								final String[] titles = 
										rsrc.getStringArray(titlesResId);
								final String[] descriptions = 
										rsrc.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										rsrc.getStringArray(trackTypesResId);
								expanded = expander.addTracks(urls, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during the build wins over its result, so a built playlist is
					// dropped and never stored.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before the
							// broadcast, and the broadcast helper also replaces loadedPlaylist.
							AudioService.onPlaylistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							// Save the expanded playlist.
							if (savePlaylist)
								savePlaylist(expanded, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistName);
						}
					}
				} else {
					// With no loaded playlist, playlistName is still null, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently in loadedPlaylist; savePlaylist sets SAVING again or
				// replaces it with ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra( 
						"com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(createPlaylistExpandedBroadcastAction());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so a receiver that calls getLoadedPlaylist
			// already gets the expanded one.
			setLoadedPlaylist(playlist);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", 
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(createPlaylistLoadedBroadcastAction());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", 
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(createPlaylistNotLoadedBroadcastAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", 
				this.status.name());
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The time is taken before load, so load time does not count toward age. With a one-day maxAge
	 * of 86,400,000 ms and a timestamp 90,000,000 ms earlier, age exceeds maxAge, the status
	 * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
	 * stale too. If the loader was cancelled without failing, the status stays LOADING and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onDestroy() {
		
		// While the status is SAVING, the loader is left alone so the save is not marked
		// cancelled; a running or pending builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// If the playlist is not being saved, stop loading it, 
			// if necessary.
			if (loader != null && 
					(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop expanding the playlist, if necessary.
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();

	}

}
