/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, chosen by the LOAD, EXPAND, SAVE and CANCEL action strings. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences through setStatus, so the
 * static readStatus, isLoading and related helpers can check progress from other components.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. A loaded or
 * expanded playlist becomes the static currentPlaylist that EXPAND and SAVE operate on, so those
 * actions need an earlier LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand on
 * the main thread, where it flags the running loader and builder instead of waiting in the queue.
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

public class Audio193280_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
	 * load or expand replaces it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus; error broadcasts copy it into their STATUS extra
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio193280_PlaylistManager()
	{
		super("Audio193280_PlaylistManager");
	}

	/**
	 * A max age of 0 means loadPlaylist accepts the file however old it is, instead of the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent = new Intent("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.LOAD", null, context, Audio193280_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the status ends FRESH. It returns null on STALE, NOT_FOUND,
	 * ERROR_LOADING or cancellation, and the status field then tells onHandleIntent why. The
	 * loader is kept in playlistFile so a cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long ageMax)
	{
		Playlist playlist;
		long date;

		playlist = null;

		// Load playlist
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when loading
				// began.
				date = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled load returns null with no exception, so the status stays LOADING; a
				// failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long ageMillis;

					ageMillis = date - playlistFile.timestamp;

					// With ageMax 86,400,000 (one day) and a timestamp two hours old, ageMillis is
					// 7,200,000 and the result is FRESH. At thirty hours old, or with a timestamp
					// in the future, the result is STALE. An ageMax of 0 or less skips the check.
					if ((ageMax <= 0L) || ((ageMillis >= 0L) && (ageMillis <= ageMax)))
					{
						playlist = playlistFile.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before onHandleIntent installs it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs;
		PlaylistStatus status;

		status = PlaylistStatus.UNKNOWN;

		// The preferences name must match the one in saveStatus, or readers see only UNKNOWN.
		prefs = context.getSharedPreferences("com.solsarix.bible.luther.Audio193280.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	/**
	 * Matches the leading part of the action and broadcast names used here; the extra keys use a
	 * different prefix.
	 */
	public static String getPrefix()
	{
		return ("com.solsarix.bible.luther.Audio193280.PlaylistManager.");
	}

	/**
	 * Lets callers install a playlist for EXPAND or SAVE without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty destination falls straight to ERROR_SAVING, and so does
	 * an IOException. Success returns early, so the trailing error path runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filenameDest)
	{
		if ((playlist != null) && (filenameDest != null) && !"".equals(filenameDest))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile here matters for onDestroy, which leaves this loader alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filenameDest);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filenameDest);
					return;
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameDest, null);
	}

	/**
	 * The field is set first and then persisted, so the broadcast sent next and any preference
	 * reader agree on the same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, which blocks only the worker thread that calls it.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193280.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus before this. Filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status;

		status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;

		status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// IntentService runs onCreate before any intent is handled, so broadcaster is set by the
		// time onHandleIntent sends anything.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel unfinished work unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// The builder is cancelled whatever the status is, unlike the loader above.
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	/**
	 * A null intent, or an action that none of the branches below match, does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent != null)
		{
			String action;

			action = intent.getAction();

			if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.LOAD".equals(action))
			{
				String filename;
				long ageMax;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always supplies 0.
				ageMax = intent.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, ageMax);

					// Checked after the load returns because a CANCEL can arrive on the main
					// thread while loadPlaylist is running.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						Intent intentBroadcast;

						intentBroadcast = new Intent();
						intentBroadcast.setAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Installed before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;

						intentBroadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
						intentBroadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intentBroadcast);
					}
					else
					{
						Intent intentBroadcast;

						intentBroadcast = new Intent();
						intentBroadcast.setAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries the reason loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						intentBroadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
						intentBroadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.EXPAND".equals(action))
			{
				Resources res;
				int idTextFiles, idTitles, idDescriptions, idTrackTypes;
				boolean save;
				String filenameDest;
				Playlist playlistOld;

				setStatus(PlaylistStatus.EXPANDING);

				// The expanded playlist is built under the old playlist's id and name.
				playlistOld = currentPlaylist;

				if (playlistOld != null)
				{
					String playlistId;

					playlistId = playlistOld.id;

					// Each of the four resource ids defaults to 0 when its extra is absent, and
					// each must name a string array.
					idTextFiles = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
					idTitles = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
					idDescriptions = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					idTrackTypes = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filenameDest = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					save = (filenameDest != null) && !"".equals(filenameDest) && intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlist = null;

					// The flag is checked once before building; a cancel during the build is
					// caught afterwards through playlistBuilder.isCancelled.
					if (!cancelled)
					{
						res = getResources();

						if (res != null)
						{
							String[] files, titles, descriptions, trackTypes;

							// Build playlist
							playlistBuilder = new Playlist.PlaylistBuilder(playlistOld.id, playlistOld.name);

							if (playlistBuilder != null)
							{
								files = res.getStringArray(idTextFiles);
								titles = res.getStringArray(idTitles);
								descriptions = res.getStringArray(idDescriptions);
								trackTypes = res.getStringArray(idTrackTypes);

								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistOld.id);
						return;
					}

					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						// Order matters: EXPANDED is set, AudioService is told, currentPlaylist is
						// replaced and broadcast, and only then does the optional save move the
						// status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent intentBroadcast;
							
							intentBroadcast = new Intent();
							intentBroadcast.setAction("com.solsarix.bible.luther.Audio193280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							intentBroadcast.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}

						if (save)
							savePlaylist(playlist, filenameDest);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when no current playlist exists to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.SAVE".equals(action))
			{
				String filename;

				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if ("com.solsarix.bible.luther.Audio193280.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL take
	 * effect while an earlier intent is still being handled; the CANCEL intent itself is still
	 * queued and ignored later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.solsarix.bible.luther.Audio193280.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag is never reset, so every later LOAD or EXPAND in this service instance is
			// treated as cancelled.
			cancelled = true;

			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistBuilder != null)
				playlistBuilder.cancel();

			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
