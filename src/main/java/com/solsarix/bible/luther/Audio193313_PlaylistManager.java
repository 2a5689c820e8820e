/*
 * A background IntentService that loads a playlist from storage, expands the currently loaded
 * playlist with tracks from string-array resources, and saves it, reporting each outcome as a
 * local broadcast. Work intents run one at a time on the worker thread through onHandleIntent,
 * while a cancel intent is caught earlier in onStartCommand so it can flag the running loader or
 * builder at once. Every status change goes through setStatus, which keeps the volatile field and
 * a shared-preferences entry in step, so static helpers such as isLoadingOrExpanding can read
 * progress without a service instance. The last loaded or expanded playlist is kept in a static
 * field shared with the static accessors.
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

public class Audio193313_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
      "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file that holds the last status under KEY_STATUS; written by saveStatus and read
   * by readStatus.
   */
  private static final String PREFERENCE_FILE =
      "com.solsarix.bible.luther.Audio193313.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Default maximum playlist age, 24 hours in milliseconds, used when a load intent carries no
   * max-age extra; createLoadIntent sends 0 instead.
   */
  private static final long EXPIRE_LOADED_PLAYLIST_MILLISECS = 86400000L;

  /**
   * Mirrors the value last written to preferences; volatile because onDestroy reads it on the main
   * thread while the worker thread sets it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The loader of the current load or save, replaced on each call; a cancel intent or onDestroy
   * sets its state to CANCELLED.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Static, so it outlives a single service instance; set after a successful load or expand, or
   * through setLoadedPlaylist, and it is the input for expanding and saving.
   */
  private static Playlist loadedPlaylist;

  /**
   * The builder of the current expand, cancelled by a cancel intent or onDestroy.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set on the main thread by a cancel intent and checked on the worker thread after loading and
   * before expanding.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio193313_PlaylistManager() {
    super(Audio193313_PlaylistManager.class.getSimpleName());
  }

  /**
   * Creates an intent that makes this service load an existing playlist
   * from device storage, whatever its age. If no playlist could be
   * loaded, a broadcast action will be fired - see
   * BROADCAST_PLAYLIST_NOT_LOADED.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio193313_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, playlistFilename);
    // A max age of 0 meets loadPlaylist's expire <= 0 test, so the file is accepted however old it
    // is.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns null when the file is missing, stale, unreadable or cancelled. Cancel inside load sets
   * no status here, so the caller's LOADING stays.
   */
  private Playlist loadPlaylist(final String filename, final long expire) {
    Playlist p = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before loading, so time spent loading does not add to the file's age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // Example: with the 24-hour default, a file stamped one hour before now has age 3600000
          // and is FRESH, while a timestamp later than now gives a negative age and STALE.
          if (expire <= 0 || (age >= 0 && age <= expire)) {
            p = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the playlist here; the loaded broadcast is sent later by
            // onHandleIntent.
            AudioService.onPlaylistLoaded(p);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
   * into the enum with valueOf, so it must be a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }

  /**
   * The prefix, with its trailing dot, matches the start of every ACTION_ and BROADCAST_ name, but
   * not of the EXTRA_ names.
   */
  public static String getPackagePrefix() {
    return "com.solsarix.bible.luther.Audio193313.PlaylistManager" + ".";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and goes straight to the error path
    // below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here leaves the error status and broadcast below only for invalid arguments
          // and an IOException.
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The filename may be null here, and broadcastError then leaves it out.
    broadcastError(filename, null);
  }

  /**
   * Status changes go through here so that the field and the stored preference change together.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right afterwards sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name tells receivers which failure happened, for example ERROR_SAVING or
    // CANCELLED_LOADING.
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts from this service reach only receivers inside this app.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel any long running tasks
    if (status != PlaylistStatus.SAVING) {
      // While the status is SAVING the loader is left alone; otherwise a running or pending loader
      // is marked CANCELLED.
      if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Loads, expands or saves the playlist, as the intent's action asks,
   * and broadcasts the outcome.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long expire =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRE_LOADED_PLAYLIST_MILLISECS);
        Playlist p = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          p = loadPlaylist(filename, expire);
          // Any of the three cancel signals wins over the load result and turns the status into
          // CANCELLED_LOADING, even if loadPlaylist had already set FRESH.
          if (cancelled
              || (playlistFile != null && playlistFile.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (p != null) {
            if (p != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = p;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, p.id);
              // Broadcasts the Intent to the receivers in this
              // app.
              broadcastManager.sendBroadcast(i);
            }
          }
          else {
            // Reached when the file was missing, stale or unreadable; the status set by
            // loadPlaylist travels in EXTRA_STATUS so receivers can tell these cases apart.
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on a snapshot of the static playlist; without one it ends in
        // ERROR_EXPANDING with neither filename nor id.
        final Playlist existingPlaylist = loadedPlaylist;

        if (existingPlaylist != null) {
          // The id is kept so that later error broadcasts can still name the playlist.
          String playlistId = existingPlaylist.id;
          // Each array resource id comes from the intent and defaults to 0 when absent.
          int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null or empty filename turns saving off.
          boolean saveAfterExpanding =
              filename != null && !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          }
          else if (existingPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder starts from the existing playlist's id and name.
              expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(resId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING instead of a
          // result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told before the static playlist is replaced and the expanded
              // broadcast goes out.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Broadcasts the Intent to the receivers in this
                // app.
                broadcastManager.sendBroadcast(i);
              }
              // Saving runs only after EXPANDED has been stored and broadcast, and moves the
              // status on to SAVING and then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // With no loaded playlist, savePlaylist ends in ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
      // at a time, so a cancel waiting in the queue would only be seen after the current work
      // ended.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // cancel any long running tasks
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels any loader or builder still running.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued; onHandleIntent has no branch for it, so it
    // does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
