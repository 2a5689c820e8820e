/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent picks a branch by action. Load reads a
 * file through a PlaylistLoader and keeps the result in a static field. Expand rebuilds that
 * stored playlist from four resource string arrays with a PlaylistBuilder and can then save it.
 * Save writes the stored playlist to a file. Every status change goes to both the status field and
 * shared preferences, so the static readStatus helpers can check progress from another context;
 * cancel requests are caught in onStartCommand before they reach the queue.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio193283_PlaylistManager loads, expands, and saves playlists on a background thread.
 *
 */
public class Audio193283_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.solsarix.bible.luther." + "Audio193283" + ".PlaylistManager.";
	// intent extras use a prefix without the "Audio193283" part
	private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.";

	/**
	 * Receivers must register for these exact strings, which are built from PREFIX, while the
	 * extra keys below use EXTRA_PREFIX.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	public static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193283" + ".PlaylistManager";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy read or change shared state on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it survives the service instance: an IntentService stops once its queue is empty,
	 * and a later expand or save request in a new instance still finds the playlist that was
	 * loaded earlier.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	/**
	 * These hold the loader or builder currently in use, so that a cancel arriving on the main
	 * thread can reach it while the worker thread is busy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio193283_PlaylistManager() {
		super("Audio193283_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio193283_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// that onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. A cancelled
	 * loader leaves the status as it was, which is LOADING when called from onHandleIntent. A
	 * failed loader sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long intentMaxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long maxAgeMilliseconds = intentMaxAgeMilliseconds;
				long now = System.currentTimeMillis();
				// Runs synchronously; a cancel from onStartCommand only changes the loader state,
				// which is checked once load returns.
				loader.load(this, playlistFile);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// a positive max age rejects files that are too old or dated in the future
				long age = now - loader.timestamp;
				// Example: with the default max age of 86,400,000 ms and a file timestamp two days
				// old, age is 172,800,000, which is greater than the limit, so the status becomes
				// STALE and null is returned.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) { 
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it and
				// sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when no status has been stored yet.
	 * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to the
	 * ERROR_SAVING status and the error broadcast at the end; only a successful save returns
	 * early.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader== null)
					return;
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * The field is set before the preferences are written, and broadcastError reads the field, so
	 * an error broadcast reports the status set just before it.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus(STATUS_KEY, value);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatus(final String settingKey, final PlaylistStatus settingValue) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(settingKey, settingValue.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String playlistFilename, final String playlistID) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so every caller sets the status before
		// broadcasting.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistID != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion in progress
	 * reports true from both.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast uses this manager; it is ready before any intent is handled, because
		// onCreate runs before onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write can finish; the expander is
		// cancelled in any status.
		if (status != PlaylistStatus.SAVING) {//don't cancel if attempting to save
			if (loader != null) { //only cancel if pending or running
				if (loader.isPending() || loader.isRunning()) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) { //only cancel if pending or running
			if (expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}
		super.onDestroy();
	}

	// intent sent by startService
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86,400,000 ms) when the extra is missing.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);// 1 day
				if (playlistFile != null && !"".equals(playlistFile)) {
					final Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliseconds);
					// Cancellation is checked first, so a cancel wins even when loadPlaylist
					// returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (playlist != null)//success
					{
						if (playlist != null) {//success
							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;

							localIntent.putExtra(EXTRA_FILENAME, playlistFile);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else//file not loaded
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra gives the reason the file was not loaded, such as
						// NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load, not on anything carried in
				// this intent.
				final Playlist intentPlaylist = loadedPlaylist;
				String intentPlaylistID = null;
				if (intentPlaylist != null) {
					intentPlaylistID = intentPlaylist.id;
					// Each of the four ids defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four ids.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename skips saving.
					final boolean saveAfterExpanding = (playlistFile == null || "".equals(playlistFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					final Resources resources;
					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylist.id);
						return;
					} else if (intentPlaylist != null && (resources = getResources()) != null) {
						// The built playlist keeps the id and name of the loaded one and takes its
						// tracks from the resource arrays.
						expander = new Playlist.PlaylistBuilder(intentPlaylist.id, intentPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
							.build();
						}
					} 
					// Checked after build, so a cancel that arrives during the build is reported
					// as cancelled rather than as success.
					if (expander != null && expander.isCancelled()) { //cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylistID);
					} else if (playlist != null)//success
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the stored playlist means a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {//success
							savePlaylist(playlist, playlistFile);
						}
					} else//error
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, intentPlaylistID);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, intentPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if nothing has been loaded it is null, and
				// savePlaylist then reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// not doing anything here, but see onStartCommand
			}
		}
	}

	// cancel requests are handled here as they arrive, instead of waiting in the onHandleIntent queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can reach a loader or
		// builder that is busy on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {	
			cancelled = true;			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf ends the service, and onDestroy then cancels any pending or running loader
			// or builder again.
			stopSelf();
		}
		// The superclass still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
