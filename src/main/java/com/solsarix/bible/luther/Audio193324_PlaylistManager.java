/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a local broadcast. A load reads a file through a PlaylistLoader,
 * rejects it if too old, then makes the result the process-wide current playlist and passes it to
 * AudioService. An expand rebuilds the current playlist from four string-array resources with a
 * PlaylistBuilder and can chain into a save; a save writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, which the static helpers
 * read. A cancel intent is acted on in onStartCommand on the calling thread, so it can reach a
 * request the worker is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio193324_PlaylistManager extends IntentService {
	  /**
	   * Loader for the current load or save; replaced on every such request, written on the worker
	   * thread and read from onStartCommand and onDestroy on the main thread.
	   */
	  private volatile Playlist.PlaylistLoader store;
	  /**
	   * Builder for the current expand, cancelled from the main thread in the same way as store.
	   */
	  private volatile Playlist.PlaylistBuilder expander;
	  /**
	   * Last status passed to setStatus; broadcasts copy its name so receivers can tell which step
	   * ended the request.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Set by a cancel intent and never cleared here, so every later load or expand handled by
	   * this service instance reports cancellation.
	   */
	  private volatile boolean cancelled;
	  private LocalBroadcastManager broadcastManager;
	  /**
	   * Static, so it outlives any one service instance; set after a successful load or expand and
	   * read by expand and save.
	   */
	  private static Playlist sharedPlaylist;

	  /**
	   * The action strings
	   */
	  private static final String 
	    ACTION_PLAYLIST_LOAD = "com.solsarix.bible.luther.Audio193324.PlaylistManager.action.LOAD",
	    ACTION_PLAYLIST_SAVE = "com.solsarix.bible.luther.Audio193324.PlaylistManager.action.SAVE",
	    ACTION_PLAYLIST_EXPAND = "com.solsarix.bible.luther.Audio193324.PlaylistManager.action.EXPAND",
	    ACTION_PLAYLIST_CANCEL = "com.solsarix.bible.luther.Audio193324.PlaylistManager.action.CANCEL",
	    ACTION_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_LOADED",
	    ACTION_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	    ACTION_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_SAVED",
	    ACTION_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	    ACTION_PLAYLIST_ERROR = "com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.ERROR";
	  
	  /**
	   * The extras strings
	   */
	  private static final String 
	    EXTRA_PLAYLIST_FILES_RESID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
	    EXTRA_PLAYLIST_TITLES_RESID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
	    EXTRA_PLAYLIST_DESCRIPTIONS_RESID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    EXTRA_PLAYLIST_TRACK_TYPES_RESID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
	    EXTRA_PLAYLIST_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
	    EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    EXTRA_PLAYLIST_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS",
	    EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  
	  /**
	   * The name of the SharedPreferences file and the key of the stored status
	   */
	  private static final String
	    PREFS_NAME = "com.solsarix.bible.luther.Audio193324.PlaylistManager",
	    PREFS_STATUS = "STATUS";

	  /**
	   * The name passed to the superclass names the worker thread.
	   */
	  public Audio193324_PlaylistManager() {
	    super("Audio193324_PlaylistManager");
	  }

	  /**
	   * commit() writes synchronously, so a readStatus call made after this returns sees the new
	   * value.
	   */
	  private void putStatus(String statusKey, PlaylistStatus newStatus) {
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	      SharedPreferences.Editor editor = settings.edit();
	      if (editor != null) {
	        editor.putString(statusKey, newStatus.name());
	        editor.commit();
	      }
	    }
	  }
	  
	  /**
	   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	   * the stored string is not an enum constant name.
	   */
	  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains(PREFS_STATUS)) {
	      status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }                  
	    return status;
	  }
	  
	  /**
	   * These helpers read the persisted status, not the field, so callers can query it from any
	   * context without a reference to the service.
	   */
	  static boolean isExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.EXPANDING;
	  }
	  
	  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	  }
	  
	  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	  }
	  
	  /**
	   * Keeps the field and the preference in step; every status change in this class goes through
	   * here.
	   */
	  private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    putStatus(PREFS_STATUS, newStatus);
	  }

	  static void setCurrentPlaylist(Playlist playlist) {
	    sharedPlaylist = playlist;
	  }
	  
	  static Playlist getCurrentPlaylist() {
	    return sharedPlaylist;
	  }
	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // Created here because onHandleIntent, which sends every broadcast, runs only after
	    // onCreate.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	  
	  @Override
	  public void onDestroy() {
	    // A save in progress is left to finish; a pending or running load is cancelled by setting
	    // its state directly.
	    if (status != PlaylistStatus.SAVING) {
	      if (store != null) {
	        if (store.isPending() || store.isRunning()) {
	          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	      }
	    }    
	    // A pending or running builder is cancelled whatever the status.
	    if (expander != null) {
	      if (expander.isRunning() || expander.isPending()) {
	        expander.cancel();
	      }
	    }
	    super.onDestroy();
	  }

	  /**
	   * Filename and id are added only when known, so receivers must allow for either extra being
	   * absent.
	   */
	  private void broadcastError(String filename, String playlistId) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(ACTION_PLAYLIST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
	    if (filename != null)
	      broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    if (playlistId != null)
	      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcast);
	  }

	  private void broadcastPlaylistSaved(String filename) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(ACTION_PLAYLIST_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	  }

	  /**
	   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	   * playlist is wrapped in a new loader kept in store, so onDestroy, seeing SAVING, leaves it
	   * alone.
	   */
	  private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	      return;
	    }

	    setStatus(PlaylistStatus.SAVING);

	    store = new Playlist.PlaylistLoader(playlist);

	    if (store == null)
	      return;

	    // Only IOException is caught; on success SAVED is set before the saved broadcast goes out.
	    try {
	      store.save(this, filename);
	      setStatus(PlaylistStatus.SAVED);
	      broadcastPlaylistSaved(filename);
	    } catch (IOException e) {
	      e.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	    }    
	  }
	  
	  /**
	   * Returns a playlist only in the FRESH case; otherwise it returns null and the status says
	   * why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled
	   * without failing.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMs) {
	    store = new Playlist.PlaylistLoader();
	    Playlist playlist = null;

	    if (store == null)
	      return playlist;
	    long now = 0L;
	    try {
	      // The time is taken before reading, so the file's age is measured against the start of
	      // the request.
	      now = System.currentTimeMillis();
	      store.load(this, filename);
	      if (store.isCancelled() || store.hasFailed()) {
	        // cancelled or failed: there is nothing to read
	        if (store.hasFailed()) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      } else {
	        // Example: with maxAgeMs one day (86,400,000) and a file written 90,000,000 ms ago,
	        // staleMs exceeds the limit and the result is STALE; a maxAgeMs of 0 or less skips the
	        // check.
	        long staleMs = now - store.timestamp;
	        // a negative age counts as stale too
	        if (maxAgeMs > 0L) {
	          if (staleMs < 0L || staleMs > maxAgeMs) {
	            setStatus(PlaylistStatus.STALE);
	            return playlist;
	          }
	        } 
	        // AudioService receives the playlist here, before onHandleIntent makes it the current
	        // playlist.
	        playlist = store.getPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        AudioService.onPlaylistLoaded(playlist);
	      }                  
	    } catch (FileNotFoundException e) {
	      setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	      e.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    
	    return playlist;
	  }
	  
	  /**
	   * Creates an intent that makes this service load the playlist from the
	   * given file, whatever its age.
	   * 
	   * @see IntentService
	   */
	  static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check, so the file loads however old it is.
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
				Audio193324_PlaylistManager.class);
	    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
	    return intent;
	  }

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    if (intent == null)
	      return;
	    final String action = intent.getAction();
	    if (ACTION_PLAYLIST_LOAD.equals(action)) {
	      setStatus(PlaylistStatus.LOADING);
	      final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	      // Without this extra a file older than one day counts as stale.
	      final long maxAgeMs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	      if (filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_LOADING);
	        broadcastError(filename, null);
	        return;
	      }
	      Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);
	      // Checked after loading, so a cancel arriving during the load discards even a playlist
	      // that loaded, and a builder cancelled by an earlier cancel also ends the load.
	      if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
	        setStatus(PlaylistStatus.CANCELLED_LOADING);
	        broadcastError(filename, null);
	        return;
	      }
	      // The status extra carries the reason loadPlaylist left behind.
	      if (newPlaylist == null) {
	        Intent broadcast = new Intent();
	        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
	        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	        broadcastManager.sendBroadcast(broadcast);
	        return;
	      }
          // The current playlist is replaced before the broadcast is sent, so receivers that call
          // getCurrentPlaylist see the new one.
          if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
	      return;
	    } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
	      setStatus(PlaylistStatus.EXPANDING);
	      Playlist source = getCurrentPlaylist();
	      boolean saveAfterExpanding = false;
	      Playlist newPlaylist = null;
	      if (source == null) {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, null);
	        return;
	      }
	      // Kept so later error broadcasts can name the playlist.
	      String playlistId = source.id;
	      String filename = null;
	      if (cancelled) {
	        // nothing is built once cancelled
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, source.id);
	        return;
	      } else if (source != null) {
	        Resources resources = getResources();
	        if (resources != null) {
	          // The builder starts from the current playlist's id and name; its tracks come only
	          // from the resource arrays named in the intent.
	          this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
	          if (this.expander != null) {
	            // A missing extra gives id 0, for which getStringArray throws
	            // Resources.NotFoundException, so all four ids must be supplied.
	            int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
	            String anotherFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	            filename = anotherFilename;
	            // A null or empty filename turns saving off.
	            saveAfterExpanding = anotherFilename != null && !"".equals(anotherFilename)
	                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            String[] files = resources.getStringArray(filesResId);
	            String[] titles = resources.getStringArray(titlesResId);
	            String[] descriptions = resources.getStringArray(descriptionsResId);
	            String[] trackTypes = resources.getStringArray(trackTypesResId);
	            Playlist.PlaylistBuilder builder = this.expander;
	            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
	          }
	        }
	      }
	      // A cancel during building wins even when build returned a playlist.
	      if (expander != null && expander.isCancelled()) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, playlistId);
	        return;
	      }
	      // On success: status EXPANDED, AudioService notified, playlist made current, broadcast
	      // sent, then the optional save.
	      if (newPlaylist != null) {
	        setStatus(PlaylistStatus.EXPANDED);
	        // AudioService receives the expanded playlist.
	        AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
	        // The save sets SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast
	        // after the expanded one.
	        if (saveAfterExpanding) {
	          savePlaylist(newPlaylist, filename);                  
	        }
	      } else {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, playlistId);
	      }
	    } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
	      // With no current playlist, savePlaylist reports ERROR_SAVING.
	      setStatus(PlaylistStatus.SAVING);
	      Playlist playlist = getCurrentPlaylist();
	      String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	      savePlaylist(playlist, filename);
	    } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
	      // cancelling is handled in onStartCommand()
	    }
	  }

	/**
	 * Runs on the main thread for every start intent, before the intent joins the worker queue; a
	 * cancel sets the flag, cancels the active loader and builder, and stops the service, and the
	 * intent is still queued, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null)
	    if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
	      cancelled = true;
	      if (store != null) {
	        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (expander != null) {
	        expander.cancel();
	      }                  
	      stopSelf();
	    }
	  return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Common prefix of the action and broadcast strings; the extra keys do not share it.
	 */
	public static String getActionPrefix() {
	  return "com.solsarix.bible.luther.Audio193324.PlaylistManager.";
	}
}
