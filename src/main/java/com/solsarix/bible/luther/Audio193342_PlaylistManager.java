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
 * runs load, expand and save one at a time on the IntentService worker thread, while cancel is
 * taken on the main thread in onStartCommand. the status is also written to shared prefs so other
 * components can query it through readStatus.
 */
public class Audio193342_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.solsarix.bible.luther.Audio193342.PlaylistManager.";

  // intent actions
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  // intent extras
  static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

  // broadcasts
  static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  static final String PLAYLIST_MANAGER_PREFS = "com.solsarix.bible.luther.Audio193342.PlaylistManager";

  /**
   * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads and writes these on the worker thread.
   */
  private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader _loader;
  private volatile Playlist.PlaylistBuilder _expander;
  private volatile boolean _cancelled;

  /**
   * static so the playlist outlives this service instance. EXPAND and SAVE act on whatever a load,
   * an expand or setCurrentPlaylist last stored here.
   */
  private static Playlist _currentPlaylist;
  private LocalBroadcastManager _broadcastManager;

  static Intent createLoadIntent(Context context, String filename) {
    // create the load intent and give it the filename and max age extra params
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio193342_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // a max age of 0 turns off the staleness check in loadPlaylist. without this extra,
    // onHandleIntent would fall back to its one day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * returns null when the file is stale, missing, unreadable or failed, and sets the matching
   * status. a cancelled load also returns null but leaves the status at LOADING for the caller to
   * resolve.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    _loader = new Playlist.PlaylistLoader();
    if (_loader == null)
      return playlist;

    PlaylistStatus errorStatus;
    try {
      // load the playlist
      long now = System.currentTimeMillis();
      _loader.load(this, filename);
      if (!_loader.isCancelled() && !_loader.hasFailed()) {
        // see if the playlist is too old, if so, don't bother to build it
        long ageMillisecs = now - _loader.timestamp;
        // a timestamp in the future (negative age) also counts as stale. example: a max age of
        // 86400000 and a file saved 2 days ago give an age of 172800000, so the status is STALE
        // and null is returned.
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // build the playlist
        playlist = _loader.getPlaylist(this);

        // set status and save current playlist in AudioService
        setStatus(PlaylistStatus.FRESH);
        // _currentPlaylist is not set here; sendPlaylistLoadedBroadcast does that later.
        AudioService.onPlaylistLoaded(playlist);
      } else if (_loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    } catch (FileNotFoundException e) {
      // the playlist file was not found
      errorStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      // error loading the playlist file
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }

    // we got an exception, set the status
    setStatus(errorStatus);
    return playlist;
  }

  /**
   * returns UNKNOWN when nothing has been written yet. the stored string must be an exact
   * PlaylistStatus constant name, otherwise valueOf throws IllegalArgumentException, so renaming a
   * constant breaks values already saved.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * lets other components supply the playlist that a later EXPAND or SAVE works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    _currentPlaylist = playlist;
  }

  /**
   * a null playlist or a blank filename skips the write and ends with ERROR_SAVING plus an error
   * broadcast, the same as an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // save the playlist
      _loader = new Playlist.PlaylistLoader(playlist);
      if (_loader == null)
        return;
      try {
        _loader.save(this, filename);

        // set status and send saved broadcast
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // set status and send error broadcast
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  static Playlist getCurrentPlaylist() {
    return _currentPlaylist;
  }

  /**
   * these read the persisted status, not _status, so they work from any component. the value stays
   * LOADING, EXPANDING or SAVING if the process dies mid-request.
   */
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

  public Audio193342_PlaylistManager() {
    super("Audio193342_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    _broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // this relies on _status staying SAVING for the whole write, which savePlaylist sets before
    // creating its loader.
    if (_status != PlaylistStatus.SAVING && _loader != null && (_loader.isPending() || _loader.isRunning())) {
      // interrupt the loaders if they are in progress
      // NOTE: if saving the file, let it finish
      _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (_expander != null && (_expander.isPending() || _expander.isRunning()))
      _expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    
    final String action = intent.getAction();

    // see if we should load the playlist
    if (ACTION_LOAD.equals(action)) {
      // set status
      setStatus(PlaylistStatus.LOADING);

      // get the filename to load
      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // the maximum age of the playlist to be loaded
      // playlists older than this are "stale" and are not built
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      
      // if filename is blank, send error broadcast
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }

      // load the playlist
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

      // if the user initiated an cancellation, we're done
      // (send the cancelled broadcast)
      if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }

      // if the playlist is null, we're done
      // (send the not loaded broadcast)
      if (playlist == null) {
        Intent playlistBroadcastIntent = new Intent();
        playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // the status tells the receiver why nothing was loaded, e.g. STALE, NOT_FOUND or
        // ERROR_LOADING.
        playlistBroadcastIntent.putExtra(EXTRA_STATUS, _status.name());
        playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // tell the activity that the playlist has not been loaded
        _broadcastManager.sendBroadcast(playlistBroadcastIntent);
        return;
      }

      // set the current playlist and send the playlist loaded broadcast
      sendPlaylistLoadedBroadcast(playlist, filename);
      return;
    }
    
    // see if we should expand the playlist
    if (ACTION_EXPAND.equals(action)) {
      // set status
      setStatus(PlaylistStatus.EXPANDING);

      // get the playlist to be expanded, without one we can't proceed
      Playlist inPlaylist = _currentPlaylist;
      // the static field is the only input, so a load or setCurrentPlaylist must have run first.
      if (inPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      // kept so the cancel and error broadcasts below still carry the id.
      String playlistId = inPlaylist.id;

      // get the ids of the resource arrays used to expand the playlist
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      // see if we should save the playlist after expanding
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // a null or empty filename never saves.
      boolean shouldSave = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // if the user initiated an cancellation, send the cancelled broadcast
      // (the playlist is not expanded)
      Playlist outPlaylist = null;
      // onStartCommand only ever sets _cancelled to true, and this class never clears it.
      if (_cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, inPlaylist.id);
        return;
      } else {
        // get the resources, if anything is null we can't proceed
        Resources resources = getResources();
        if (resources != null) {
          _expander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.name);
          if (_expander != null) {
            // get the resource arrays
            String[] clips = resources.getStringArray(filesResId);
            String[] names = resources.getStringArray(namesResId);
            String[] descriptions = resources.getStringArray(descriptionResId);
            String[] types = resources.getStringArray(typesResId);

            // expand the playlist
            outPlaylist = _expander.addTracks(clips, names, descriptions, types).build();
          }
        }
      }

      // if this playlist has been cancelled, we're done
      // (send the cancelled broadcast)
      if (_expander != null && _expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }

      // if the playlist is null, we're done
      // (send the error broadcast)
      if (outPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }

      // set status
      setStatus(PlaylistStatus.EXPANDED);
      
      // update playlist in Audio Service
      AudioService.onPlaylistExpanded(outPlaylist);

      // set the current playlist and send the playlist expanded broadcast
      sendPlaylistExpandedBroadcast(outPlaylist);

      // save the playlist
      if (shouldSave) {
        savePlaylist(outPlaylist, filename);
      }
      return;
    }
    
    // see if we should save the playlist
    if (ACTION_SAVE.equals(action)) {
      // set status
      setStatus(PlaylistStatus.SAVING);

      // get the filename to save to
      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // save the playlist
      savePlaylist(_currentPlaylist, filename);
      return;
    }
    
    // see if we should cancel pending requests
    if (ACTION_CANCEL.equals(action)) {
      // this is handled in the onStartCommand
      return;
    }
  }

  /**
   * runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
   * load or expand already running. IntentService handles queued intents in order, so otherwise
   * CANCEL would run only after the work it should stop.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      _cancelled = true;
      if (_loader != null)
        // signal the playlist loader to stop
        _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (_expander != null)
        // signal the playlist builder to stop
        _expander.cancel();
      // stopSelf ends the service; IntentService then quits its worker looper, so intents still
      // queued are dropped.
      stopSelf();
    }
    // the cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
    if (playlist == null)
      return;

    // create the intent
    Intent playlistBroadcastIntent = new Intent();
    playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // the loaded and expanded broadcasts also set _currentPlaylist, so skipping them leaves EXPAND
    // and SAVE on the old playlist.
    _currentPlaylist = playlist;
    playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    // tell any activities that the playlist has been loaded
    _broadcastManager.sendBroadcast(playlistBroadcastIntent);
  }

  private void sendPlaylistExpandedBroadcast(Playlist outPlaylist) {
    if (outPlaylist == null)
      return;

    // create the intent
    Intent playlistBroadcastIntent = new Intent();
    playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    _currentPlaylist = outPlaylist;
    playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);

    // tell any activities that the playlist has been expanded
    _broadcastManager.sendBroadcast(playlistBroadcastIntent);
  }

  private void sendSavedBroadcast(String filename) {
    // create the saved intent
    Intent playlistBroadcastIntent = new Intent();
    playlistBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

    // tell any activities that the playlist has been saved
    _broadcastManager.sendBroadcast(playlistBroadcastIntent);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    // create the error intent
    Intent playlistBroadcastIntent = new Intent();
    playlistBroadcastIntent.setAction(BROADCAST_ERROR);
    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // reads _status, so callers set the status before sending.
    playlistBroadcastIntent.putExtra(EXTRA_STATUS, _status.name());
    if (filename != null)
      playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    // tell any activities that an error occurred
    _broadcastManager.sendBroadcast(playlistBroadcastIntent);
  }

  private void setStatus(PlaylistStatus status) {
    // set the current status and save it to the prefs
    _status = status;
    // persisted so readStatus in other components sees it.
    saveStatusToPrefs("STATUS", status);
  }

  private void saveStatusToPrefs(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (settings == null)
      return;

    // save the status to the prefs
    SharedPreferences.Editor editor = settings.edit();
    if (editor != null) {
      editor.putString(key, status.name());
      // commit writes synchronously. setStatus is only called on the worker thread, so readStatus
      // sees the new value once setStatus returns, without blocking the UI.
      editor.commit();
    }
  }
}
