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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists.
 */
public class Audio193282_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////////
	// Fields
	/////////////////////////////////////////////////////////////////////
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the Playlist outlives each Service instance, since an IntentService is destroyed
	 * once its queue is empty; later instances and callers read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	// Set this when a cancel happens
	private volatile boolean cancelled;

	// A Loader for loading and saving the Playlist
	private volatile Playlist.PlaylistLoader playlistLoader;

	// An Expander for expanding the Playlist
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Local Broadcast Manager for sending this Service's broadcasts
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Intent that will cause this Service to start loading a
	 * Playlist.
	 *
	 * @param context
	 *            the Context in which the Service will be started
	 * @param filename
	 *            the name of the file from which to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.LOAD",  //$NON-NLS-1$
				null, context, Audio193282_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		// A value of 0 turns off the age check in loadPlaylist(). Without this extra,
		// onHandleIntent() falls back to 86400000 ms, which is one day.
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
		return intent;
	}


	/**
	 * Load a Playlist from the given file. The Playlist will be loaded only
	 * if it exists in the file and was saved within the given maximum time
	 * span.
	 *
	 * @param filename
	 *            the name of the file from which to load the playlist
	 * @param maxAgeMillisecs
	 *            the longest span of time, measured in milliseconds and ending
	 *            at the current time, within which the Playlist would have to
	 *            have been saved in order for it to be returned. Specify 0 to
	 *            load the Playlist regardless of when it was last saved.
	 * @return the loaded Playlist, or <code>null</code> if the Playlist could
	 *         not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in a volatile field so onStartCommand() and onDestroy() can mark it CANCELLED from
		// the main thread while load() runs on the worker thread.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		// Stays null on every failure path. The caller tells failures apart by the status saved
		// before returning; a cancelled load leaves the status at LOADING.
		Playlist playlist = null;
		try {


			// The time is read before loading, so a slow load does not add to the Playlist's age.
			long now = System.currentTimeMillis();
			// Ask the Loader to load the Playlist
			playlistLoader.load(this, filename);

			// If it was cancelled, or it loaded nothing, then quit now
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return null;

			// Don't return the Playlist if it didn't get saved within the max
			// age
			long age = now - playlistLoader.timestamp;
			// A save time in the future (negative age) also counts as stale. Example: with maxAge
			// 86400000 and a save 90000000 ms ago, age exceeds maxAge, so the result is STALE and
			// null.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the Playlist here, before onHandleIntent() makes it current
			// and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);


		} catch (FileNotFoundException e) {
			// A missing file is an expected outcome, so no stack trace is printed, unlike other
			// IOExceptions.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}



	/**
	 * Get the status of the PlaylistManager.
	 *
	 * @return the PlaylistStatus corresponding to the current status of the
	 *         Playlist Manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.solsarix.bible.luther.Audio193282.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		// Read from preferences rather than the field, so callers without a Service instance see
		// the last saved value. valueOf() throws IllegalArgumentException if the stored name is
		// not a PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) //$NON-NLS-1$
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", //$NON-NLS-1$
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Get the base String from which Actions are built (Used for naming Actions
	 * associated with the Playlist Manager)
	 *
	 * @return a String which forms the first part of the name of any Action
	 *         associated with the PlaylistManager
	 */
	public static String getActionPrefix() {
		// Action names are this prefix plus a suffix, e.g. prefix + "action.LOAD". Extra keys use
		// the shorter "com.solsarix.bible.luther.PlaylistManager.extra." and cannot be built from
		// it.
		return "com.solsarix.bible.luther.Audio193282.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * Set the current Playlist to the given Playlist.
	 *
	 * @param playlist
	 *            the Playlist which is now the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio193282_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the given Playlist to the given file and broadcast the result.
	 *
	 * @param playlist
	 *            the Playlist to save
	 * @param filename
	 *            the name of the file to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$

			setStatus(PlaylistStatus.SAVING);

			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case broadcastError() leaves out the FILENAME extra.
		broadcastError(filename, null);
	}

	/**
	 * Update the status of the Playlist Manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies are kept. The field feeds the STATUS extras and onDestroy(); the preferences
		// feed the static getStatus().
		saveStatus("STATUS", status); //$NON-NLS-1$
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		broadcastManager.sendBroadcast(broadcast);
	}


	private void saveStatus(String attribute, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193282.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(attribute, status.name());
				// commit() blocks until the write finishes; this runs on the IntentService worker
				// thread, not the main thread.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so setStatus() must run before each
		// broadcastError() call.
		broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (filename != null)
			broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		if (playlistId != null)
			broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
		broadcastManager.sendBroadcast(broadcast);
	}



	/**
	 * Get reference to the current Playlist if there is one. If the
	 * PlaylistManager is currently expanding the current Playlist, then the
	 * current Playlist that is returned may not contain all of the Items that it
	 * will eventually contain.
	 *
	 * @return the current Playlist, or <code>null</code> if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine whether or not the Playlist Manager is currently expanding the
	 * current Playlist
	 *
	 * @param context
	 *            the Context in which the Service is expanding
	 * @return <code>true</code> if the Playlist Manager is currently expanding
	 *         the current Playlist, <code>false</code> otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether or not the Playlist Manager is currently loading or
	 * expanding a Playlist
	 *
	 * @param context
	 *            the Context in which the Service is loading
	 * @return <code>true</code> if the Playlist Manager is currently loading or
	 *         expanding a Playlist, <code>false</code> otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here too, so isLoading() and isSaving() both return true during
		// expansion.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether or not the Playlist Manager is currently saving or
	 * expanding the current Playlist
	 *
	 * @param context
	 *            the Context in which the Service is saving
	 * @return <code>true</code> if the Playlist Manager is currently saving or
	 *         expanding the current Playlist, <code>false</code> otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	public Audio193282_PlaylistManager() {
		super("Audio193282_PlaylistManager"); //$NON-NLS-1$
	}

	///////////////////////////////////////////////////////////////////////////
	// Overridden Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent() runs, since every result is broadcast through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop the Loader if it is still busy (unless it is saving)
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			else if (playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expansion of playlist
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// Cancellation is flagged before super.onDestroy() ends the worker thread.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load a Playlist
			if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// This default applies only when the extra is absent; createLoadIntent() always
				// passes 0.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); //$NON-NLS-1$

				// A null or empty filename fails before any loader exists.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The cancel check below runs before the null check, so a cancelled load reports
				// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel may have stopped the Loader or Expander so late
				// that loadPlaylist() still returned a Playlist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist() left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null) {

					// The loading job is done so broadcast a Broadcast
					// announcing this fact

					Intent broadcast = new Intent();
					broadcast.setAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after a successful load.
					currentPlaylist = playlist;
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// Expand a Playlist
			else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;

				// Get the current Playlist
				Playlist current = currentPlaylist;
				// Expansion copies id, name and track attributes from the current Playlist, so it
				// cannot start without one.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = current.id;

				// Get the resource Ids of the string arrays from the Intent
				int filesResId = intent
						.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
				int titlesResId = intent.getIntExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
				int descriptionsResId = intent.getIntExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
				int trackTypesResId = intent
						.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
								0);
				String filename = intent
						.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// A null or empty filename disables saving.
				boolean save = filename != null && !"".equals(filename) && //$NON-NLS-1$
						intent.getBooleanExtra(
								"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", //$NON-NLS-1$
								false);

				// Only onStartCommand() sets cancelled, and it stays set for the life of this
				// instance.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}

				// Expand the string arrays into a Playlist
				else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								current.id, current.name);
						if (playlistExpander != null) {
							// A missing resource-id extra leaves 0, which getStringArray() rejects
							// with Resources.NotFoundException.
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] types = resources
									.getStringArray(trackTypesResId);

							playlist = playlistExpander
									.addTracks(files, titles,
											descriptions, types)
									.build();

						}
					}
				}

				// A cancel may have stopped the Expander so late that it
				// still returned a Playlist.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {

					// The expanding job is done so broadcast a Broadcast
					// announcing this fact!

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded Playlist;
					// currentPlaylist is switched to the expanded one only afterwards.
					AudioService
							.onPlaylistExpanded(playlist);

					Intent broadcast = new Intent();
					broadcast
							.setAction("com.solsarix.bible.luther.Audio193282.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", //$NON-NLS-1$
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Save the expanded Playlist
				if (save && playlist != null)
					savePlaylist(playlist, filename);
			}

			// Save a Playlist
			else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// Saves whichever Playlist is current at this moment; a null one gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			// Cancelling is handled in onStartCommand()
			else if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$

			}
		}
	}

	/**
	 * Called when a Service is started by a call to
	 * {@link Context#startService(Intent)}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand() runs on the main thread at once, while
			// onHandleIntent() would queue the cancel behind the running job.
			if ("com.solsarix.bible.luther.Audio193282.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf() without a start id ends the Service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// super queues the intent, so CANCEL also reaches onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
