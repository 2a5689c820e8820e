/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status name stored in private
 * shared preferences, so the static helpers such as getStatus can read it from any context.
 * Loading reads a file with a PlaylistLoader and rejects it as stale when a positive maximum age
 * is exceeded. A successful load is stored in the static current playlist, which expanding
 * rebuilds from four string-array resources with a PlaylistBuilder and may then save. A cancel
 * request is acted on in onStartCommand, before the queue, so it can flag work that is already
 * running.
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

public class Audio193307_PlaylistManager extends IntentService {

  // Key prefixes for actions, broadcasts and extras

  public static String getKeyPrefix() { return "com.solsarix.bible.luther.Audio193307.PlaylistManager."; }

  /**
   * Extras use a different prefix from actions and broadcasts, so receivers must read extras
   * through these constants rather than by building keys from getKeyPrefix.
   */
  public static final String EXTRAS_PREFIX               = "com.solsarix.bible.luther.PlaylistManager.";
  public static final String ACTION_PREFIX               = getKeyPrefix() + "action.";
  public static final String BROADCAST_PREFIX            = getKeyPrefix() + "broadcast.";

  // Actions that this service should accept

  public static final String ACTION_LOAD                       = ACTION_PREFIX + "LOAD";
  public static final String ACTION_EXPAND                     = ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE                       = ACTION_PREFIX + "SAVE";
  public static final String ACTION_CANCEL                     = ACTION_PREFIX + "CANCEL";

  public static final String BROADCAST_ERROR                   = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED         = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED       = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED          = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  // Extra keys used by the intent actions and broadcasts

  public  static final String EXTRA_FILENAME                   = EXTRAS_PREFIX + "extra.FILENAME";
  public  static final String EXTRA_MAX_AGE_MILLISECS      = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
  public  static final String EXTRA_STATUS                     = EXTRAS_PREFIX + "extra.STATUS";
  /**
   * Private, yet it is put into loaded, expanded and error broadcasts, so code outside this class
   * cannot name that key through this constant.
   */
  private static final String EXTRA_PLAYLIST_ID                = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
  public  static final String EXTRA_FILES_RES_ID               = EXTRAS_PREFIX + "extra.FILES_RES_ID";
  public  static final String EXTRA_TITLES_RES_ID              = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
  public  static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public  static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public  static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  // Current state

  private static Playlist                currentPlaylist        = null;

  /**
   * Set in onCreate, and every broadcast helper uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcastManager       = null;
  /**
   * Volatile because onStartCommand on the main thread may mark this loader cancelled while the
   * worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader                 = null;
  private volatile Playlist.PlaylistBuilder        expander               = null;

  /**
   * Set by a cancel request and never cleared in this class, so later expand requests handled by
   * the same instance stop at their cancel check.
   */
  private volatile boolean               cancelled              = false;

  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast send this copy
   * as EXTRA_STATUS.
   */
  private volatile PlaylistStatus        status                 = PlaylistStatus.UNKNOWN;

  public Audio193307_PlaylistManager() {
    super("Audio193307_PlaylistManager");
  }
  
  /**
   * Sends a maximum age of zero, which loadPlaylist treats as no limit, so the file is accepted
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {

    long maxAge = 0l;

  	Intent intent = new Intent(ACTION_LOAD, null, context, Audio193307_PlaylistManager.class);
  	intent.putExtra(EXTRA_FILENAME, playlistFilename);
  	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
  	return intent;
  }
  
  // Load a playlist. A null return value indicates failure - check the status
  // for specific information about the problem.
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    // Kept in the field so that a cancel request or onDestroy can mark it cancelled while load
    // runs.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;
  	Playlist playlist = null;
  	try {
  		long now = System.currentTimeMillis();
      loader.load(this, filename);
  		// A cancelled loader yields null here without changing the status; a failed one sets
  		// ERROR_LOADING.
  		if ((loader.isCancelled()) || (loader.hasFailed())) {
  		  if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
  	    return playlist;
  		}
  		// Example: now = 10,000 and timestamp = 4,000 give an age of 6,000; with a maximum of
  		// 5,000 the file is STALE. A negative age, where the file time is later than now, also
  		// counts as stale.
  		long fileAgeMillisecs = now - loader.timestamp;
  		if ((maxAgeMillisecs > 0l) && ((fileAgeMillisecs < 0l) || (fileAgeMillisecs > maxAgeMillisecs))) {
  			setStatus(PlaylistStatus.STALE);
  			return playlist;
  		} else {
  		  // Only this path yields a playlist, hands it to AudioService and sets FRESH; every other
  		  // path returns null.
  		  playlist = loader.getPlaylist(this);
  			setStatus(PlaylistStatus.FRESH);
    	  AudioService.onPlaylistLoaded(playlist);
  		}
  	} catch (FileNotFoundException e) {
  		// A missing file is reported as NOT_FOUND, distinct from the general ERROR_LOADING; both
  		// leave the result null.
  		setStatus(PlaylistStatus.NOT_FOUND);
  	} catch (IOException e) {
  		e.printStackTrace();
  		setStatus(PlaylistStatus.ERROR_LOADING);
  	}
  	return playlist;
  }


  // Get the current status of the service

  static PlaylistStatus getStatus(ContextWrapper service) {
    // Reads preferences rather than an instance field, so any context can call it; an absent key
    // gives UNKNOWN, and a stored name matching no PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = service.getSharedPreferences("com.solsarix.bible.luther.Audio193307.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return newStatus;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The static field outlives each service instance; onHandleIntent also replaces it after a
   * successful load or expand.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper service) {
    PlaylistStatus status = getStatus(service);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper service) {
    PlaylistStatus status = getStatus(service);
    // EXPANDING counts both here and in isSaving, because an expand may end with a save.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper service) {
    PlaylistStatus status = getStatus(service);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  // Save the playlist to the specified file
  
  private void savePlaylist(Playlist playlist, String filename) {
    
    // A missing playlist or filename reports ERROR_SAVING without replacing the loader field.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Replaces any loader left from a load, so a later cancel or onDestroy acts on this one.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // This is reached only when save threw.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The field is set first, then preferences; commit writes synchronously, so getStatus sees the
    // new value once this returns.
    writeStatusPreference("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  private void writeStatusPreference(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.Audio193307.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever setStatus stored last, so callers set the error status before they broadcast.
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not cancelled while the status is SAVING, so a save in progress can finish when
    // the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent == null) return;
    String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
    	// Defaults to one day only when the extra is absent; createLoadIntent always supplies it.
    	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    	if ((filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(filename, null);
      	return;
    	}
    	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    	// Any cancel signal overrides the result, even one held by an expander left from an
    	// earlier expand, and even when a playlist was read.
    	if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
      	return;
    	}
    	if (playlist != null) {
    		if (playlist != null) {
    	    Intent i = new Intent();
    	    i.setAction(BROADCAST_PLAYLIST_LOADED);
    	    i.addCategory(Intent.CATEGORY_DEFAULT);
    	    // The loaded playlist becomes current only after the cancel check has passed.
    	    currentPlaylist = playlist;
    	    i.putExtra(EXTRA_FILENAME, filename);
    	    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcastManager.sendBroadcast(i);
    		}
  		  return;
    	}
    	// A null result without cancellation sends the status loadPlaylist set, such as STALE,
    	// NOT_FOUND or ERROR_LOADING.
    	Intent i = new Intent();
  	  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  	  i.addCategory(Intent.CATEGORY_DEFAULT);
  	  i.putExtra(EXTRA_STATUS, status.name());
  	  i.putExtra(EXTRA_FILENAME, filename);
  	  broadcastManager.sendBroadcast(i);
      return;
    }
    
    // Expand a playlist
    
    if (ACTION_EXPAND.equals(action)) {

      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      
      // All four ids must name string-array resources; the default 0 names none, and
      // getStringArray throws Resources.NotFoundException for it.
      int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int sourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null or empty filename disables saving.
      boolean saveAfterExpanding = ((filename != null) && (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

      // Expand the playlist using the specified source

      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The builder gets only the current playlist's id and name, and its tracks come from the
          // four resource arrays.
          expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
          if (expander != null) {
            String[] sourceFiles = resources.getStringArray(sourceFilesResId);
            String[] sourceTitles = resources.getStringArray(sourceTitlesResId);
            String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsResId);
            String[] sourceTrackTypes = resources.getStringArray(sourceTrackTypesResId);
            expandedPlaylist = expander.addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
          }
        }
      }
      
      // Checked after the build because onStartCommand may cancel the builder while addTracks runs
      // on this thread.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null) {

        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      // AudioService is told before the broadcast and before any save.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null) {
  	    Intent i = new Intent();
  	    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
  	    i.addCategory(Intent.CATEGORY_DEFAULT);
  	    currentPlaylist = expandedPlaylist;
  	    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
  	    broadcastManager.sendBroadcast(i);
      
      }
      // If this save fails, ERROR_SAVING follows the EXPANDED broadcast, so receivers may get an
      // expanded broadcast and then an error broadcast.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, filename);
      
      return;
    }

    // Save a playlist
    
    if (ACTION_SAVE.equals(action)) {
      // The status is set to SAVING here, and savePlaylist sets it again when the playlist and
      // filename are valid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    
    // A cancel intent that reaches the queue has already been acted on in onStartCommand, so
    // nothing is left to do.
    if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
      return;  
    }
  }
  
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
	    String action = intent.getAction();
	    // Handled on the main thread, ahead of the queue, so the flag and the cancel states reach
	    // a load or expand already running on the worker thread.
	    if (ACTION_CANCEL.equals(action)) {
	      cancelled = true;
	      if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
	      stopSelf();
	    }
    }
		return super.onStartCommand(intent, flags, startId);
	}
  
}
