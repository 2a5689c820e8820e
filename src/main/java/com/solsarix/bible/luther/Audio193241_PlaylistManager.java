/*
 * Runs playlist loading, expanding and saving as queued background work. Callers start it with
 * action intents, each is handled in turn on one worker thread, and results go out as local
 * broadcasts carrying the filename, playlist id or status. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static query methods can report
 * progress to other components without a reference to the service. The latest loaded or expanded
 * playlist is kept in a static field, which expanding builds on and saving writes out. A cancel
 * intent is caught in onStartCommand, so it can flag and stop work already running.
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
 * IntentService handles one intent at a time, so load, expand and save never overlap within an
 * instance; the volatile fields are shared with onStartCommand and onDestroy, which run on the
 * main thread.
 */
public class Audio193241_PlaylistManager extends IntentService
{
	// internal actions
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private LocalBroadcastManager broadcastManager;
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
		+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
		+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
		+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
		+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = getPrefix()
		+ "broadcast.ERROR";

	// extras use a prefix without the "Audio193241" part
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.STATUS";

	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager."
		+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference file holding the single STATUS entry, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193241.PlaylistManager"; //$NON-NLS-1$
	private static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$
	/**
	 * Set by a cancel intent and checked between the steps of load and expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the load or save in progress; onStartCommand and onDestroy mark it CANCELLED from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Builder for the expand in progress, cancelled the same way as the loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the persisted status; the broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Result of the last successful load or expand, and the source for expand and save; static, so
	 * it is shared across service instances.
	 */
	private static Playlist lastPlaylist;

	public Audio193241_PlaylistManager()
	{
		super("Audio193241_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; without this extra, onHandleIntent defaults to one day.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio193241_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. When the loader reports an error,
	 * ERROR_LOADING is set. On cancel, no status is set here and the caller inspects the cancel
	 * flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = null;

		if(playlistFile != null)
		{
			try
			{
				// Time is taken before loading, so the load's own duration does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				//We're good as long as the user didn't cancel out of it
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long playlistAge = now - playlistFile.timestamp;

					// Example: maxAge of one day (86,400,000 ms) and a file stamped 90,000,000 ms
					// before now gives an age over maxAge, so STALE; a stamp later than now gives
					// a negative age, also STALE. A maxAge of 0 or less skips this check.
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);

						//playlist will be null
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in lastPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistFile.hasFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch(FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Whichever path set an error status, it is applied once here.
			if(errorStatus != null)
				setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; it touches only the preference file, so
	 * any context wrapper such as an activity can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING counts as loading here and also as saving in isBusySaving, since an expand can
		// go on to save.
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Being a method, it yields the full string even when called from the static initialisers
	 * above, where a later-declared static field would still be null.
	 */
	public static String getPrefix()
	{
		return "com.solsarix.bible.luther.Audio193241.PlaylistManager" + ".";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Status goes SAVING, then SAVED or ERROR_SAVING, and the matching broadcast follows each
	 * final status; SAVING also keeps onDestroy from cancelling the loader mid-write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename)) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if(playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preference together; callers set status before broadcastError,
	 * which copies the current status into its intent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String pref, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(pref, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status is set at this moment, so it must be set before the
		// call.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; any other running or pending load is marked
		// cancelled, as is a running or pending expand.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistFile != null
					&& (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, max age defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename)) //$NON-NLS-1$
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancel source counts: the flag from onStartCommand, or a loader or
					// builder already marked cancelled.
					if(cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist == null)
						{
							// No playlist without a cancel means stale, missing or failed; the
							// STATUS extra tells receivers which.
							Intent doNotLoadIntent = new Intent();

							doNotLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							doNotLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doNotLoadIntent.putExtra(EXTRA_STATUS, status.name());
							doNotLoadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(doNotLoadIntent);
						}
						else
						{
							if(playlist != null)
							{
								Intent doneIntent = new Intent();
	
								doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before sending, so receivers calling
								// getLastPlaylist get this playlist.
								lastPlaylist = playlist;
								doneIntent.putExtra(EXTRA_FILENAME, filename);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(doneIntent);
							}
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the last loaded playlist; with none, it ends in
				// ERROR_EXPANDING with no id.
				Playlist oldPlaylist = lastPlaylist;

				if(oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;

					// The four string-array resources supply files, titles, descriptions and track
					// types, passed to addTracks in that order.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
					int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns off the save even when the flag is set.
					boolean save = (filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					// A cancel that arrived before building starts skips the build entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						if(oldPlaylist != null)
						{
							Resources resources = getResources();

							if(resources != null)
							{
								expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.name);

								if(expander != null)
								{
									String[] files = resources
										.getStringArray(filesResourceId);
									String[] titles = resources
										.getStringArray(titlesResourceId);
									String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);

									// The expanded playlist's id and name come through the
									// constructor.

									playlist = expander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// The builder may have been cancelled from onStartCommand while it ran.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, before lastPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null)
							{
								Intent expandedIntent = new Intent();

								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Saving starts only after the EXPANDED broadcast; status then moves
							// on to SAVING and SAVED or ERROR_SAVING.
							if(save)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = lastPlaylist;

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			// Cancel is caught here on the main thread because onHandleIntent would only see it
			// after the current job ends.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still passed on, so it is queued too, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
