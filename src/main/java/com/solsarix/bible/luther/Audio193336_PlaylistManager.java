/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other classes read and replace.
 * onHandleIntent picks a branch from the intent action, hands file work to loadPlaylist and
 * savePlaylist, and reports each outcome as a local broadcast. The status field changes only in
 * setStatus, which also writes it to shared preferences, so readStatus and the is* helpers can
 * check progress from any context. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags on the loader and expander that the worker checks after each step.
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

/*
 * Service that handles loading, saving and expanding playlists.
 */
public class Audio193336_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request. onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * One field serves both loading and saving, which is why onDestroy checks the status before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio193336_PlaylistManager()
	{
		super("Audio193336_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The cancel action is handled here rather than in onHandleIntent so that it takes effect
	 * while an earlier intent is still running on the worker thread. The cancel intent is still
	 * passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which again cancels any pending or running work.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so this method does not stop a save
		// in progress; loads and expansions are cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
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
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. createLoadIntent
				// always passes 0, which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // 1 day
				
				if((filename != null) && (!"".equals(filename)))
				{
					final Playlist pl = loadPlaylist(filename, maxAge);
					
					// A cancel wins over a result: even a non-null playlist is dropped if any
					// cancel flag is set.
					if((cancelled)
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(pl != null)
					{
						setCurrentPlaylist(pl);
						broadcastLoaded(filename, pl.id);
					}
					else
					{
						// Not cancelled but nothing loaded. The status tells why: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(msg);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				return;
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist there is nothing to expand, so the request ends at
				// ERROR_EXPANDING with no playlist id.
				Playlist src = getCurrentPlaylist();
				String proxyId = "";
				boolean saveAfter = false;
				
				if(src != null)
				{
					proxyId = src.id;
					
					Playlist pl = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int msgTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					saveAfter = ((saveFile != null) && !"".equals(saveFile)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					}
					else if(src != null)
					{
						final Resources res = this.getResources();
						
						if(res != null)
						{
							// The expander is stored in the field before tracks are added, so a
							// cancel arriving on the main thread can reach it.
							expander = new Playlist.PlaylistBuilder(src.id, src.name);
							
							if(expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] fileTitles = res.getStringArray(titlesResId);
								final String[] fileDescriptions = res.getStringArray(descriptionsResId);
								final String[] fileTypes = res.getStringArray(msgTypesResId);
								
								pl = expander.addTracks(files, fileTitles, fileDescriptions, fileTypes)
										.build();
							}
						}
					}
					
					// The check is repeated after build because a cancel can arrive while tracks
					// are being added.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, proxyId);
					}
					else if(pl != null)
					{
						// The order is: status EXPANDED, the listener, the new current playlist,
						// the broadcast, then the optional save. The save moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the expanded playlist, before it is set as current.
						AudioService.onPlaylistExpanded(pl);
						setCurrentPlaylist(pl);
						
						if(pl != null)
						{
							broadcastExpanded(pl.id);
						}
						
						if(saveAfter)
						{
							savePlaylist(pl, saveFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, proxyId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVING is set before the arguments are checked. A null current playlist or an
				// empty filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), saveFile);
				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only if the load succeeded and is recent enough, otherwise null. The
	 * status is left as STALE, ERROR_LOADING or NOT_FOUND, or stays LOADING when the loader was
	 * cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		
		Playlist pl = null;
		
		if(loader != null)
		{
			try
			{
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					
					// A maxAge of 0 or less skips the check. With maxAge 86400000 and a timestamp
					// 90000000 ms ago, age > maxAge gives STALE. A timestamp in the future gives a
					// negative age, which is STALE too.
					if((maxAge > 0) && ((age < 0) || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The listener sees the playlist before the caller makes it current.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the field. Only a successful save reaches
	 * SAVED and returns early. Invalid arguments and an IOException both fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if((pl != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the preference change together. commit writes synchronously, so readStatus in
	 * another context sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}
	
	private void broadcastLoaded(String filename, String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(msg);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(msg);
	}
	
	/**
	 * The extra carries the current status name, so callers set the status first. The filename and
	 * id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(msg);
	}
	
	private void broadcastExpanded(String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(msg);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written; otherwise the stored name is mapped
	 * back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	private void writeStatusPref(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These read the persisted status, so they report the last status written even after the
	 * service instance that wrote it is gone.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also names the preference file. With a dot added, it prefixes action and broadcast names,
	 * for example PREF_FILENAME + ".action.LOAD". The extras use a separate prefix.
	 */
	private static final String PREF_FILENAME = "com.solsarix.bible.luther.Audio193336.PlaylistManager";
	public static String getKeyPrefix() { return PREF_FILENAME + "."; }
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";
	
	private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Builds a LOAD request with maxAge 0, so any saved playlist is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio193336_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
}
