/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and in a private SharedPreferences file,
 * and outcomes go out as local broadcasts. A successful load or expansion stores its result in a
 * static current playlist, which later expand and save requests read, so a load must come first.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the stop and
 * cancels the active loader and builder while the worker may still be busy.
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

/**
 * {@link IntentService} to execute the loading, expanding and saving
 * of playlists.
 *
 */
public class Audio193207_PlaylistManager extends IntentService
{

	/**
	 * Action strings for the intents this service accepts; CANCEL is acted on before queuing, the
	 * others in onHandleIntent.
	 */
	public static
	final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193207.PlaylistManager.action.LOAD";
	public static
	final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193207.PlaylistManager.action.EXPAND";
	public static
	final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193207.PlaylistManager.action.SAVE";
	public static
	final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193207.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts; STATUS carries a PlaylistStatus
	 * name and PLAYLIST_ID the playlist's id.
	 */
	public static
	final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	public static
	final String EXTRA_MAX_AGE_MS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static
	final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	public static
	final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	public static
	final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static
	final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static
	final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static
	final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	public static
	final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Actions of the local broadcasts sent through broadcastManager, each with the default
	 * category.
	 */
	public static
	final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static
	final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static
	final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static
	final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static
	final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.ERROR";

	/**
	 * Last status set by this instance; volatile because onDestroy and onStartCommand read it on
	 * the main thread while the worker writes it.
	 */
	volatile private
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; a new service instance starts with it false.
	 */
	volatile private
	boolean stopRequested;
	/**
	 * Active loader and builder are kept in fields so that the main thread can cancel whatever
	 * operation the worker is running.
	 */
	volatile private
	Playlist.PlaylistLoader loader;
	volatile private
	Playlist.PlaylistBuilder builder;
	/**
	 * Static so that the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty; load and expand set it, expand and save read it.
	 */
	private static
	Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path finds it
	 * non-null.
	 */
	private
	LocalBroadcastManager broadcastManager;

	public
	Audio193207_PlaylistManager()
	{
		super("Audio193207_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so the one-day default in
	 * onHandleIntent applies only to load intents built without this extra.
	 */
	static
	Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null,
		  context, Audio193207_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the loader was cancelled or
	 * failed. On cancel the status stays as the caller left it; a failure sets ERROR_LOADING.
	 */
	private
	Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader)
		{
			try
			{
				// The clock is read before loading, so the file's age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// stale; a timestamp later than now gives a negative age and is also treated
					// as stale.
					long fileAge = now - this.loader.timestamp;
					// Discard stale playlist.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						// Read the playlist from the file.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io)
			{
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static
	PlaylistStatus getStatus(ContextWrapper cw)
	{
		// Reads the value setStatus persisted, so any context can ask while the service runs or
		// after it has stopped; with no stored value the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
		  "com.solsarix.bible.luther.Audio193207.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf expects an enum constant name, which putStatus writes via name().
		if (null != prefs && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
			  PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private
	void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (null != playlist && null != filename && !"".equals(filename))
		{
			// SAVING is set before writing so that onDestroy leaves the loader alone until the
			// save completes.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader)
				return;

			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException io)
			{
				io.printStackTrace();
			}
		}

		// Reached when the inputs are rejected or the save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private
	void setStatus(PlaylistStatus status)
	{
		// Field first, then storage: broadcastError reads the field, other components read the
		// stored copy.
		this.status = status;
		putStatus("STATUS", status);
	}

	private
	void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private
	void putStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(
		  "com.solsarix.bible.luther.Audio193207.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(statusKey, status.name());
				// commit writes synchronously, which suits callers that run on the worker thread.
				editor.commit();
			}
		}
	}

	private
	void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so each caller sets its failure status before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(intent);
	}

	public static
	String getPrefsPrefix()
	{
		// The prefs file name used by getStatus and putStatus, followed by a dot.
		return "com.solsarix.bible.luther.Audio193207.PlaylistManager.";
	}

	static
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio193207_PlaylistManager.currentPlaylist = playlist;
	}

	static
	Playlist getCurrentPlaylist()
	{
		return Audio193207_PlaylistManager.currentPlaylist;
	}

	static
	boolean isExpanding(ContextWrapper cw)
	{
		return PlaylistStatus.EXPANDING == getStatus(cw);
	}

	static
	boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		// These helpers read the persisted status afresh on each call rather than the instance
		// field.
		return PlaylistStatus.LOADING == status ||
		  PlaylistStatus.EXPANDING == status;
	}

	static
	boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.SAVING == status ||
		  PlaylistStatus.EXPANDING == status;
	}

	@Override
	public
	void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public
	void onDestroy()
	{
		// Unless a save is in progress, cancel the running loader operation.
		if (PlaylistStatus.SAVING != this.status && null != this.loader)
		{
			// The loader is cancelled by setting its state directly, the builder through cancel().
			if (this.loader.isPending() || this.loader.isRunning())
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (null != this.builder)
		{
			if (this.builder.isPending() || this.builder.isRunning())
				this.builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected
	void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is read.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24 * 1);
				if (null != filename && !"".equals(filename))
				{
					// loadPlaylist leaves STALE, NOT_FOUND, ERROR_LOADING or FRESH, or keeps
					// LOADING on cancel.
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// A cancel request, a cancelled loader, or a cancelled builder left from an
					// earlier expansion on this instance all route the result to
					// CANCELLED_LOADING.
					if (!this.stopRequested &&
					  (null == this.loader || !this.loader.isCancelled()) &&
					  (null == this.builder || !this.builder.isCancelled()))
					{
						if (null != playlist)
						{
							// Send a broadcast that the playlist was loaded.
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only after a successful,
								// uncancelled load.
								Audio193207_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING. If read returned
							// null, it is FRESH.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else
					{
						// Send a broadcast that the playlist load was cancelled.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}

				} else
				{
					// Reached when the filename extra is missing or empty; the error broadcast
					// then carries that null or empty filename.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					String playlistId = null;
					this.broadcastError(filename, playlistId);
				}

			} else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expansion; with none
				// the request fails as ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = Audio193207_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				if (null != playlistToExpand)
				{
					final String playlistId = playlistToExpand.id;
					// Each of the four string-array IDs has to be supplied, since the default 0
					// names no resource.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a non-empty filename; otherwise
					// the expanded playlist is only kept in memory.
					final boolean saveAfterExpanding =
					  (null != filename && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Expand playlist.
					if (this.stopRequested)
					{
						// Send a broadcast that the expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This path returns right after the broadcast, before any builder is
						// created.
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else
					{
						if (null != playlistToExpand)
						{
							Resources resources = this.getResources();
							if (null != resources)
							{
								// The builder reuses the current playlist's id and name, and is
								// stored in the field before building so that a cancel can reach
								// it.
								this.builder = new Playlist.PlaylistBuilder(
								  playlistToExpand.id, playlistToExpand.name);
								if (null != this.builder)
								{
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descId);
									String[] types = resources.getStringArray(typesId);
									playlist = this.builder
									  .addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built while a
					// cancel arrived is discarded.
					if (null != this.builder && this.builder.isCancelled())
					{
						// Send a broadcast that the expansion was cancelled.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (null != playlist)
					{
						// If saving follows, the status then moves on to SAVING and to SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Send a broadcast that the playlist was expanded.
						if (null != playlist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio193207_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the playlist (if requested).
						if (saveAfterExpanding)
							this.savePlaylist(playlist, filename);

					} else
					{
						// A null build result or missing Resources ends here.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}

				} else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// Save the playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio193207_PlaylistManager.currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Stop any running load, save or expansion.
				this.stopRequested = true;
				// Runs on the main thread as soon as the cancel arrives, while the worker may
				// still be inside a load or build.
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != builder)
					builder.cancel();
				// stopSelf leads to onDestroy, which checks the loader and builder again.
				stopSelf();
			}
		}
		// The cancel intent is still handed to IntentService, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
