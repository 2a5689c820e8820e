/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the shared playlist with tracks from
 * string-array resources, and SAVE writes the shared playlist to a file. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through readStatus and the is... helpers, and each step reports its outcome as a local
 * broadcast. The static sharedPlaylist carries a LOAD result into a later EXPAND or SAVE, so those
 * need an earlier successful load or a setSharedPlaylist call. A CANCEL intent is acted on in
 * onStartCommand, on the calling thread, instead of waiting behind queued work.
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

public class Audio193299_PlaylistManager extends IntentService {
  public static final String ACTION_PREFIX = "com.solsarix.bible.luther.Audio193299.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";

  private class Action {
    public static final String LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
  }
  private class Broadcast {
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  }

  private static class Extra {
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String STATUS = EXTRA_PREFIX + "STATUS";
  }

  /**
   * Equals 86,400,000 ms. It is used only when a LOAD intent has no max-age extra;
   * createLoadIntent always puts 0, which accepts a file of any age.
   */
  private static final long DEFAULT_TIME_DIFFERENCE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

  /**
   * Drops the trailing dot, so the preferences file name is the action prefix without its last
   * character.
   */
  public static final String PREFERENCES_FILE_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PREFERENCES_STATUS = "STATUS";

  /**
   * Written in onStartCommand and read on the worker thread, so it is volatile; nothing here sets
   * it back to false.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and carries the playlist from one intent to
   * the next and to other classes through the getter and setter.
   */
  private static Playlist sharedPlaylist = null;

  /**
   * Mirrors the value stored in preferences; every broadcast that carries a status reads this
   * field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;

  public Audio193299_PlaylistManager() {
    super("Audio193299_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(PREFERENCES_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 makes loadPlaylistFile accept the file however old it is.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent newIntent = new Intent(Action.LOAD, null, context, Audio193299_PlaylistManager.class);
    newIntent.putExtra(Extra.FILENAME, fileName);
    newIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
    return newIntent;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(final Playlist playlist) {
    sharedPlaylist = playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Action.LOAD.equals(action)) {
        // LOADING is recorded before the file name is checked, so pollers briefly see LOADING even
        // for a missing name.
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(Extra.FILENAME);
        final long maxAgeMilliseconds = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DEFAULT_TIME_DIFFERENCE_MILLISECS);

        if ((fileName == null) || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        final Playlist playlist = loadPlaylistFile(fileName, maxAgeMilliseconds);

        // Cancellation is tested before the result, so a cancelled run reports CANCELLED_LOADING
        // even if a playlist came back; the builder may be one left from an earlier EXPAND in this
        // instance.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else if (playlist == null) {
          // The status extra carries the reason set by loadPlaylistFile, such as STALE, NOT_FOUND
          // or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Extra.STATUS, status.name());
          broadcastIntent.putExtra(Extra.FILENAME, fileName);

          broadcastManager.sendBroadcast(broadcastIntent);
        } else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast, so receivers can already read it
          // through getSharedPlaylist.
          sharedPlaylist = playlist;

          broadcastIntent.putExtra(Extra.FILENAME, fileName);
          broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }

      else if (Action.EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Takes a local snapshot of the static field so the rest of the step works on one playlist
        // even if the field is set again.
        Playlist inputPlaylist = sharedPlaylist;

        if (inputPlaylist != null) {
          final String sharedPlaylistId = inputPlaylist.id;
          Playlist outputPlaylist = null;

          // Each resource id defaults to 0 when the intent does not carry it.
          final int fileNamesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(Extra.FILENAME);
          // A null or empty fileName turns saving off.
          final boolean savePlaylistAfterExpanding =
              (fileName != null) && (!"".equals(fileName)) &&
              intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          } else if (inputPlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel the build while it
              // runs.
              builder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);

              if (builder != null) {
                final String[] files = resources.getStringArray(fileNamesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(trackTypesResId);

                outputPlaylist = builder.addTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // A cancelled build counts as cancelled even if it also produced a playlist.
          if ((builder != null) && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sharedPlaylistId);
          } else if (outputPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sharedPlaylistId);
          } else {
            // EXPANDED is set before any save; a save then moves the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, before sharedPlaylist is replaced below.
            AudioService.onPlaylistExpanded(outputPlaylist);

            if (outputPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, as in LOAD, so receivers find the expanded
              // playlist.
              sharedPlaylist = outputPlaylist;
              broadcastIntent.putExtra(Extra.PLAYLIST_ID, outputPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (savePlaylistAfterExpanding) {
              savePlaylist(outputPlaylist, fileName);
            }
          }
        } else {
          // With no shared playlist there is nothing to expand, so the error broadcast has neither
          // file name nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      }

      else if (Action.SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or name is missing.
        setStatus(PlaylistStatus.SAVING);

        final String fileName = intent.getStringExtra(Extra.FILENAME);
        savePlaylist(sharedPlaylist, fileName);
        return;
      }

      else if (Action.CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs as the intent arrives, while onHandleIntent may still be busy with earlier work,
    // so the flags reach a loader or builder mid-run.
    if ((intent != null) && Action.CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (builder != null) {
        builder.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader used for saving is skipped while the status is SAVING, so destroying the service
    // does not cut off a save.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((builder != null) && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
   */
  private void putStatusPreference(final String key, final PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Keeps the field and the stored preference in step; callers set the status before broadcasting
   * because broadcasts read the field.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatusPreference(PREFERENCES_STATUS, status);
  }

  /**
   * Returns a playlist only when loading succeeds and the file is young enough, otherwise null
   * with the status saying why. With a max age of 86,400,000 and a file timestamp 7,200,000 ms
   * before start, difference is 7,200,000 and the playlist is FRESH; at 172,800,000 ms it is
   * STALE; a timestamp after start gives a negative difference, also STALE unless the max age is 0
   * or less.
   */
  private Playlist loadPlaylistFile(final String fileName, final long maxAgeMilliseconds) {
    Playlist playlist = null;
    // Stored in the field so a CANCEL or onDestroy can cancel this load.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        final long start = System.currentTimeMillis();
        loader.load(Audio193299_PlaylistManager.this, fileName);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long difference = (start - loader.timestamp);

          // A non-positive maximum age accepts a playlist of any age.
          if ((maxAgeMilliseconds <= 0) || ((difference >= 0) && (difference <= maxAgeMilliseconds))) {
            playlist = loader.getPlaylist(Audio193299_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist before LOAD broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          // A cancelled load sets no status here; the caller reports CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException exception) {
        // Caught before IOException because it is a subclass, so a missing file gets its own
        // NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String fileName) {
    // The error broadcast carries the file name when there is one, so receivers know which save
    // failed.
    if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Reuses the loader field; onDestroy checks for SAVING so it leaves this loader alone.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
      return;
    }

    try {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException exception) {
      exception.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Sends Broadcast.ERROR with the current status field, so setStatus must run first; file name
   * and playlist id are added only when not null.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Broadcast.ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Extra.STATUS, status.name());

    if (fileName != null) {
      broadcastIntent.putExtra(Extra.FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Carries only the file name and no status.
   */
  private void broadcastPlaylistSaved(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Extra.FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
