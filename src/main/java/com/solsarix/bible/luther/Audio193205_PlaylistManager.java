/*
 * Runs playlist jobs on a background worker: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves it, reporting each outcome through
 * local broadcasts. onHandleIntent handles queued intents one at a time. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static is* helpers can
 * check progress without a service instance. A successful load or expand replaces the static
 * current playlist, which later EXPAND and SAVE intents then work on. A cancel intent is handled
 * in onStartCommand, which flags the running loader and builder as cancelled.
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

public class Audio193205_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; only a successful load or expand, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist								currentPlaylist;
	/**
	 * Starts as UNKNOWN; broadcastError and the not-loaded broadcast read it, and onDestroy checks
	 * it, so it must be set before those run.
	 */
	private volatile PlaylistStatus						status						= PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from another thread while
	 * onHandleIntent is building with it.
	 */
	private volatile Playlist.PlaylistBuilder			expander;
	/**
	 * Holds the loader of the latest load or save, so cancellation can reach it; onDestroy leaves
	 * it alone while status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader			playlistFile;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any later LOAD or EXPAND
	 * handled here ends as cancelled.
	 */
	private volatile boolean							cancelled;
	private LocalBroadcastManager						broadcastManager;
	/**
	 * Each action is the prefix plus a suffix, e.g. the prefix followed by "action.SAVE".
	 */
	static final String									ACTION_SAVE					= getActionPrefix() + "action.SAVE";
	static final String									ACTION_LOAD					= getActionPrefix() + "action.LOAD";
	public static final String							ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	static final String									ACTION_CANCEL				= getActionPrefix() + "action.CANCEL";
	public static final String							EXTRA_FILENAME				= "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	public static final String							EXTRA_PLAYLIST_ID				= "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	public static final String							EXTRA_STATUS					= "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	public static final String							EXTRA_FILES_RES_ID			= "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	public static final String							EXTRA_TITLES_RES_ID			= "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	public static final String							EXTRA_DESCRIPTIONS_RES_ID		= "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String							EXTRA_TRACK_TYPES_RES_ID		= "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String							EXTRA_MAX_AGE_MILLISECS		= "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String							EXTRA_SAVE_AFTER_EXPANDING	= "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String							ACTION_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String							ACTION_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String							ACTION_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String							ACTION_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String							ACTION_ERROR				= getActionPrefix() + "broadcast.ERROR";
	/**
	 * The prefix without its trailing dot, e.g.
	 * "com.solsarix.bible.luther.Audio193205.PlaylistManager".
	 */
	static final String									PREFS_NAME					= getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * The status is stored under this key as its enum name, which readStatus turns back with
	 * valueOf.
	 */
	static final String									STATUS_KEY					= "STATUS";
	
	
	
	
	
	public Audio193205_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio193205_PlaylistManager");
	}
	
	
	
	
	
	
	
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; LOAD intents
	 * without this extra get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio193205_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	
	
	
	
	/**
	 * Load the requested playlist file, if it exists and is not older than the given maximum age.
	 * 
	 * @param newPlaylistFilename
	 *            The name of the file to load.
	 * @param maxAgeMillis
	 *            Maximum age of the playlist; zero or less means no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String newPlaylistFilename, long maxAgeMillis)
	{
		PlaylistStatus errorStatus = null;
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the read, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, newPlaylistFilename);
				// A cancelled read sets no status here, so it stays at whatever the caller set
				// and null is returned. A failed read gives ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example: timestamp 1000, now 5000, max age 3000 gives diff 4000, which is
					// over the limit, so STALE. A negative diff (timestamp in the future) is also
					// STALE unless there is no limit.
					long diff = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || ((diff >= 0) && (diff <= maxAgeMillis)))
					{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						errorStatus = PlaylistStatus.STALE;
					}
				}
				else if (playlistFile.hasFailed())
				{
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, of which FileNotFoundException is a
				// subclass, or the NOT_FOUND case could not be told apart.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (errorStatus != null) setStatus(errorStatus);
		return result;
	}
	
	
	
	
	
	/**
	 * Gives UNKNOWN when no status was stored. Stored values come only from writeStatus as enum
	 * names, so valueOf finds them.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_KEY)) result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	
	
	
	
	/**
	 * The trailing dot lets action names be added directly; PREFS_NAME removes it.
	 */
	public static String getActionPrefix()
	{
		return "com.solsarix.bible.luther.Audio193205.PlaylistManager.";
	}
	
	
	
	
	
	/**
	 * Later EXPAND and SAVE intents work on the playlist set here.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	
	
	/**
	 * Save the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String newPlaylistFilename)
	{
		// A null playlist or a null or empty file name goes straight to ERROR_SAVING, with an
		// error broadcast carrying that name.
		boolean saveFailed = (playlist == null) || (newPlaylistFilename == null) || "".equals(newPlaylistFilename);
		if (!saveFailed)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			try
			{
				playlistFile.save(this, newPlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(newPlaylistFilename);
				// Returning here skips the error tail. An IOException falls through to
				// ERROR_SAVING.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newPlaylistFilename, null);
	}
	
	
	
	
	
	/**
	 * Field and preferences are updated together, so the worker and the static readers see the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	
	
	
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio193205_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	
	
	
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	
	
	
	// Broadcast an error with the current status and, where known, the file name and playlist id.
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(ACTION_ERROR);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, which is why every caller calls setStatus just before
		// this.
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastMessage.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastMessage);
	}
	
	
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	
	
	
	/**
	 * Reads the stored status, not the field, so it works from any component. Example: stored
	 * EXPANDING makes this and both checks below return true.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled; only a running or pending load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	
	
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first, so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((newPlaylistFilename == null) || "".equals(newPlaylistFilename)) // Stop loading right now.
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(newPlaylistFilename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(newPlaylistFilename, maxAgeMillis);
					// Cancellation wins over the load result. Even a loaded playlist is dropped
					// with CANCELLED_LOADING if any of the three flags was set meanwhile.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) // Stop loading right now.
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(newPlaylistFilename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(ACTION_PLAYLIST_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful, uncancelled load.
							currentPlaylist = newPlaylist;
							broadcastMessage.putExtra(EXTRA_FILENAME, newPlaylistFilename);
							broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastMessage);
						}
					}
					else
					{
						Intent broadcastMessage = new Intent();
						broadcastMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastMessage.putExtra(EXTRA_STATUS, status.name());
						broadcastMessage.putExtra(EXTRA_FILENAME, newPlaylistFilename);
						broadcastManager.sendBroadcast(broadcastMessage);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// The playlist is copied to a local, so a setCurrentPlaylist call during the
				// expand does not change the playlist being expanded.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Missing resource extras default to 0.
					int resourceIdToFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resourceIdToTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resourceIdToDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resourceIdToTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty file name and the flag; either one missing
					// skips the save.
					boolean saveAfterExpanding = newPlaylistFilename != null && !"".equals(newPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The new playlist keeps the old id and name; its tracks come from the
							// four string arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(resourceIdToFiles);
								String[] titles = resources.getStringArray(resourceIdToTitles);
								String[] descriptions = resources.getStringArray(resourceIdToDescriptions);
								String[] trackTypesArray = resources.getStringArray(resourceIdToTrackTypes);
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypesArray)
								        .build();
							}
						}
					}
					// A cancelled builder gives CANCELLED_EXPANDING even if build returned a
					// playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is stored and AudioService is told before receivers get the
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastMessage);
						}
						// The optional save runs after the expanded broadcast, moving status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(newPlaylist, newPlaylistFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is shown at once; savePlaylist sets ERROR_SAVING if the playlist or file
				// name is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so the cancel reaches a job that
		// onHandleIntent is still running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it when it gets there.
		return super.onStartCommand(intent, flags, startId);
	}
}
