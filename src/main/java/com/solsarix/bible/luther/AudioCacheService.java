package com.solsarix.bible.luther;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the active AudioCacheMap, starts the loader, saver, downloader and updater services, and
 * relays their results as local broadcasts. It stays in the foreground while downloads it started
 * are outstanding.
 */
public class AudioCacheService extends Service implements PendingTask
{
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheMap cacheMap;
  private String saveFileName;
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveChangeTime;
  private String currentFileName = "";
  private String queuedFileName = "";
  private String loadFileName;
  /**
   * This registry is shared by every instance of the service and is created lazily by putCacheMap.
   * It lets the loader, saver and later instances reach a map by file name. A map stays here after
   * onDestroy and is picked up again by switchCacheFile.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  private Set<String> pendingDownloads;
  /**
   * This counter is raised once per call to showForegroundNotification and once for each download
   * begun elsewhere that this instance starts tracking, and lowered as completions,
   * cancellations and errors arrive. It is clamped at 0, and reaching 0 triggers a save of pending
   * changes and removes the foreground notification.
   */
  private int activeDownloads;

  private PendingTask.StatusListener statusListener;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;

  LocalBroadcastManager localBroadcastManager;

  /**
   * Relays the result of a map-initiated deletion as either a DELETED broadcast or an ERROR
   * broadcast carrying a message.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

    @Override
    public final void onDelete(String key, String path, boolean deleted) {

      if (deleted) {
        // The file has been deleted.
        AudioCacheService.this.broadcastDeleted(key, path);
      } else {
        // The file could not be deleted.
        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  {
    // Don't allow cache map to be null.
    this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
  }

  /**
   * Every item state change passes through here. It stamps lastChangeTime, which is what drives
   * saving, then broadcasts STATUS_CHANGE locally and forwards the change to statusListener when
   * one is set.
   */
  private PendingTask.StatusListener statusCallback = new PendingTask.StatusListener() {
    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {

      // Track any changes to the state of any item in the map.
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

      // Broadcast the change to the map.
      Intent intent = new Intent();
      intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.solsarix.bible.luther.extra.STATUS", state.name());
      intent.putExtra("com.solsarix.bible.luther.extra.FILE", key);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

      // In addition, if the external caller of this Service needs to know, notify them.
      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.setItemState(key, state);
      }
    }
  };

  /**
   * Every map this service creates uses this size.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Each call must be matched by one decrement, in a receiver or in download when it starts no
   * download, or the foreground notification is never removed.
   */
  private void showForegroundNotification(Notification notification) {
    // Mark that there is an active download.
    ++this.activeDownloads;

    // Show the procedure has started.
    startForeground(R.id.audio_download_notification, notification);
  }

  private void releaseForegroundNotification() {
    --this.activeDownloads;
    if (this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      this.saveIfChanged();
      this.stopForeground(true);
    }
  }

  //
  // Stores the cache map for the specified file name.
  //
  public static void putCacheMap(String fileName, AudioCacheMap map) {

    // A null or empty name is ignored. A null map removes the entry instead of storing null.
    if (fileName != null && fileName.length() > 0) {
      if (AudioCacheService.cacheMaps == null) {
        AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
      }

      if (AudioCacheService.cacheMaps != null) {
        if (map != null) {
          AudioCacheService.cacheMaps.put(fileName, map);
        } else {
          AudioCacheService.cacheMaps.remove(fileName);
        }
      }
    }
  }

  //
  // Retrieves the cache map for the specified file name.
  //
  public static AudioCacheMap getCacheMap(String fileName) {

    // Returns null when no map is stored or the registry was never created.
    if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
      return AudioCacheService.cacheMaps.get(fileName);
    } else {
      return null;
    }
  }

  //
  // Marks the specified filename as not existing (can't be loaded).
  //
  private static void markNotFound(Context context, String fileName) {

    // The flag is stored in SharedPreferences "AudioCacheService" under "notfound_" plus the file
    // name. For example, "cache1" becomes "notfound_cache1". apply() writes it asynchronously.
    // Nothing in this class clears the flag.
    if (fileName != null && fileName.length() > 0) {
      // The referenced file does not exist.
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          String key = "notfound_" + fileName;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * saveFileName acts as a single slot. A repeat request for the name already being saved is
   * dropped. It is cleared only when the saver answers SAVED, CANCELLED or ERROR for that name. A
   * different name overwrites the slot, so only the latest save's reply is acted on.
   */
  private void startSaving(String fileName, AudioCacheMap map) {

    if (fileName != null && fileName.length() > 0 && map != null) {

      // If the save is already running, don't launch a new one.  The service will manage that.
      if (!fileName.equals(this.saveFileName)) {
        // The saver receives only the file name, so the map must be stored in the static registry
        // under that name before the service starts.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Before starting the service, ensure that the cache map is stored.
        AudioCacheService.putCacheMap(fileName, map);
        intent.putExtra("com.solsarix.bible.luther.extra.FILENAME", fileName);
        this.saveFileName = fileName;
        this.saveChangeTime = this.lastChangeTime;

        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * With no stored map, a fresh map is installed and the loader is started, ignoring
   * transferState. When LOADED later arrives for this name, switchCacheFile runs again with
   * transferState true, so whatever the fresh map recorded meanwhile is merged into the map found
   * then.
   */
  private void switchCacheFile(String fileName, boolean transferState) {

    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

    if (map == null) {
      // The cache map for this file does not exist yet.  Create a new one.
      this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
      // Without this listener, state changes would not update lastChangeTime, and
      // hasUnsavedChanges would not report them.
      this.cacheMap.statusListener = this.statusCallback;

      // Go ahead and add it to the list of cache maps.
      AudioCacheService.putCacheMap(fileName, this.cacheMap);

      // Now that there's a new file, load it.
      startLoading(fileName);
    } else {
      // The cache map exists.  Just use it.
      map.deleteListener = this.mapDeleteListener;
      // Listeners are reattached because a stored map may have had them cleared by onDestroy, or
      // may still point at an earlier instance of this service.
      map.statusListener = this.statusCallback;

      // Is there information in the current map that should be merged into this map?
      if (transferState && this.cacheMap != null && map != this.cacheMap) {
        // Merge the current map into this map.
        map.merge(this.cacheMap);
      }

      // Use the cache map that we found.
      this.cacheMap = map;
    }
    // Save the name of the new file.
    this.currentFileName = fileName;
  }

  //
  // Indicates whether the specified filename has been found and confirmed not to exist.  Returns true if this file was previously
  // attempted to be merged, but failed because the file's not there.
  //
  private static boolean isNotFound(Context context, String fileName) {

    // Reads the same key that markNotFound writes. The result is false for a null or empty name,
    // or when the key was never written.
    boolean result = false;

    if (fileName != null && fileName.length() > 0) {
      // The referenced file does not exist.
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (sharedPreferences != null) {
        String key = "notfound_" + fileName;
        result = sharedPreferences.getBoolean(key, false);
      }
    }
    return result;
  }

  private void saveIfChanged() {

    // If currentFileName is empty, startSaving ignores the request and nothing is saved.
    if (hasUnsavedChanges()) {
      this.startSaving(this.currentFileName, this.cacheMap);
    }
  }

  private void broadcastAlreadyInCache(String fromURI, String toPath) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromURI);
    intent.putExtra("com.solsarix.bible.luther.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The saver looks maps up by name, so the current map is stored under currentFileName first.
   */
  private void saveCurrent() {

    // Make sure the cache map object is also recorded against the current filename.
    AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);

    // Now save.
    this.saveFile(this.currentFileName);
  }

  //
  // Indicates whether there are unsaved changes.
  //
  private boolean hasUnsavedChanges() {
    // lastChangeTime is set by statusCallback and by the loader receiver. lastSaveTime is set only
    // when the saver reports SAVED for saveFileName. Both values are wall-clock milliseconds.
    return this.lastChangeTime > this.lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {

    if (this.notificationBuilder == null) {

      // The builder is kept and reused so progress updates modify a single notification.
      // setOnlyAlertOnce stops each progress update from alerting again.
      this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  private void saveFile(String fileName) {
    this.startSaving(fileName, this.cacheMap);
  }

  private void addPendingDownload(String fromURI) {

    // The set is set back to null whenever it becomes empty, so null means nothing is queued.
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(fromURI);
  }

  /**
   * loadFileName guards against starting a second load of the same file. It is reset by the
   * loader's LOADED reply (for the current file), CANCELLED, ERROR and non-merge FILE_NOT_FOUND
   * replies, and by onCreate/onDestroy.
   */
  final void startLoading(String fileName) {

    if (fileName != null && fileName.length() > 0) {

      // If the load is already running, don't launch a new one.  The service will manage that.
      if (!fileName.equals(this.loadFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.solsarix.bible.luther.extra.FILENAME", fileName);
        this.loadFileName = fileName;

        this.startService(intent);

        // Make sure the file being begun is not 'queued' by mistake.
        if (fileName.equals(this.queuedFileName)) {
          this.queuedFileName = "";
        }
      }
    }
  }

  @Override
  public final void setItemProgress(String fromURI, int progress) {

    if (this.cacheMap != null) {
      this.cacheMap.setItemProgress(fromURI, progress);
    }
  }

  @Override
  public final void setItemProgressAndState(String cacheKey, int progress, CacheItem.CacheState state) {

    if (this.cacheMap != null) {
      this.cacheMap.setItemProgressAndState(cacheKey, progress, state);
    }
  }

  @Override
  public final void setItemState(String cacheKey, CacheItem.CacheState state) {

    if (this.cacheMap != null) {
      this.cacheMap.setItemState(cacheKey, state);
    }
  }

  final void broadcastDownloaded(String fromUri, String toPath) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromUri);
    intent.putExtra("com.solsarix.bible.luther.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public final void setItemDownloaded(String key, boolean downloaded) {

    if (this.cacheMap != null) {
      this.cacheMap.setItemDownloaded(key, downloaded);
    }
  }

  /**
   * Returns true when the URI is already queued, already present on disk, or a download was
   * started. It returns false for a null or empty URI, a null map, or unavailable storage. The
   * foreground notification is shown before these checks.
   */
  public final boolean download(String fromUri, boolean allowOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

    boolean result = false;

    if (this.isQueued(fromUri)) {
      result = true;
    } else {
      Notification notification = this.getNotificationBuilder().setContentText("").build();
      this.showForegroundNotification(notification);

      // Make sure the internal cache map can receive the input.
      if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {

        // Check whether the downloaded file already exists.  If so, short-circuit this and return true (success).
        if (!allowOverwrite && this.cacheMap.isCached(fromUri)) {
          String path = this.cacheMap.getPath(fromUri);

          boolean existsPath = new File(path).exists();

          if (existsPath) {
            // Make sure the cache map records this file as being downloaded and ready.
            this.cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);

            // Broadcast the fact that this file's already been downloaded (don't download again).
            this.broadcastAlreadyInCache(fromUri, path);
            this.releaseForegroundNotification();
            return true;
          }
        }
        // Check whether downloading is possible.
        if (CachePreferences.isStorageAvailable()) {

          // QUEUED is recorded before the downloader starts, so listeners see the item waiting
          // before any DOWNLOADING event.
          this.cacheMap.setItemState(fromUri, CacheItem.CacheState.QUEUED);

          File filesDir = new File(this.cacheMap.getDirectory());
          filesDir.mkdirs();

          // Set the expected download path.
          String toPath = this.cacheMap.createPath(fromUri);
          // The path is stored before the intent is built, so TO_PATH below is read back from the
          // map that the receivers will later consult.
          this.cacheMap.setPath(fromUri, toPath);

          Intent intent = new Intent(this, FileDownloader.class);

          intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromUri);
          intent.putExtra("com.solsarix.bible.luther.extra.TO_PATH", this.cacheMap.getPath(fromUri));
          intent.putExtra("com.solsarix.bible.luther.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", autoPlay);
          // FileDownloaderReceiver compares this name with currentFileName when the download
          // reports back.
          intent.putExtra("com.solsarix.bible.luther.extra.AUDIO_CACHE_FILENAME", this.currentFileName);  // The cache file this download belongs to.
          intent.putExtra("com.solsarix.bible.luther.extra.TIMESTAMP", System.currentTimeMillis());

          if (autoPlayIntent != null) {
            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoPlayIntent);
          }
          // allowOverwrite only decides whether the already-cached shortcut above is skipped; the
          // downloader is always told OVERWRITE false.
          intent.putExtra("com.solsarix.bible.luther.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.solsarix.bible.luther.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

          this.startService(intent);

          // Indicate the file is now queued so it can be accessed appropriately before the download service actually begins.
          this.addPendingDownload(fromUri);

          result = true;
        }
      }
    }

    if (!result) {
      this.releaseForegroundNotification();
    }

    return result;
  }

  public final String getCacheDirectory() {
    String result = "";
    if (this.cacheMap != null) {
      result = this.cacheMap.getDirectory();
    }
    return result;
  }

  final void broadcastDeleted(String fromUri, String toPath) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromUri);
    intent.putExtra("com.solsarix.bible.luther.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * fileName must not be null, because length() is called on it directly. This path leaves
   * loadFileName untouched, so the loader's replies carry MERGE_AND_DELETE and the receiver
   * branches on that extra instead of on loadFileName.
   */
  public final void mergeAndDelete(String fileName) {

    if (fileName.length() > 0) {
      // Only merge if this file has not been found to be missing before.
      if (!AudioCacheService.isNotFound(this, fileName)) {

        // Don't merge from the current file.  Nothing can be gained from that.
        if (!fileName.equals(this.currentFileName)) {

          Intent intent = new Intent(this, AudioCacheLoader.class);

          intent.putExtra("com.solsarix.bible.luther.extra.FILENAME", fileName);

          // Indicate that the caller wants this cache loaded, merged (with other cache files), deleted...
          intent.putExtra("com.solsarix.bible.luther.extra.MERGE_AND_DELETE", true);

          this.startService(intent);
        }
      }
    }
  }

  final void broadcastErrorMessage(String fromUri, String errorMessage) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.solsarix.bible.luther.extra.FILE", fromUri);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * fileName must not be null. With no current file yet, the current map's contents carry into the
   * new file. Otherwise the current map is saved under its own name first and the switch does not
   * transfer state. After onDestroy, cacheMap is null and the switch happens directly.
   */
  public final void selectCacheFile(String fileName) {

    if (fileName.length() > 0) {

      // Check for state change. If new filename differs from old filename, then switch over to the new filename.
      if (this.cacheMap != null) {
        if (fileName.equals(this.currentFileName)) {
          // No change.  Do nothing.
          return;
        }
        if (this.currentFileName == null || this.currentFileName.length() <= 0) {
          // No current file yet; carry the current map's state over to the new file.
          this.switchCacheFile(fileName, true);
          return;
        }
        // Save the current file before switching.
        this.saveCurrent();
      }
      this.switchCacheFile(fileName, false);
    }
  }

  final boolean isQueued(String fromURI) {

    return this.pendingDownloads != null && fromURI != null && this.pendingDownloads.contains(fromURI);
  }

  public final boolean startDownload(String fromURI) {

    return this.download(fromURI, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items can be cancelled. The result comes back as a FileDownloader
   * CANCELLED broadcast, handled in FileDownloaderReceiver.
   */
  public final void cancelDownload(String fromURI) {

    if (this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
      CacheItem.CacheState currentState = this.cacheMap.getState(fromURI);
      boolean isCancellable = currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING;

      if (isCancellable) {
        Intent intent = new Intent("com.solsarix.bible.luther.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromURI);
        // Protect against cancelling in the wrong place.
        intent.putExtra("com.solsarix.bible.luther.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.solsarix.bible.luther.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        this.startService(intent);
      }
    }
  }

  /**
   * A true result means a cached item was found and deletion was handled or started, not that a
   * file was removed. An empty path returns true with no change. An existing file is deleted
   * asynchronously, and the outcome is reported by broadcast.
   */
  public final boolean deleteItem(String key) {
    boolean result = false;
    if (this.cacheMap != null && key != null && key.length() > 0) {
      // Check whether deleting is possible.
      if (CachePreferences.isStorageAvailable()) {
        if (this.cacheMap.isCached(key)) {
          final String path = this.cacheMap.getPath(key);

          // True result indicates the routine was started, not that the deletion was successful.
          result = true;

          if (path != null && path.length() > 0) {

            if (new File(path).exists()) {
              FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean deleted) {
                  if (deleted) {
                    // READY here means the entry stays registered while no longer marked as
                    // downloaded.
                    AudioCacheService.this.cacheMap.setItemDownloaded(key, false);

                    // Explicitly set the cache status to a registered status.
                    AudioCacheService.this.cacheMap.setItemState(key, CacheItem.CacheState.READY);

                    AudioCacheService.this.broadcastDeleted(key, path);
                  } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              fileDeleteTask.execute(path);
            } else {
              // The file is already gone, so the entry is reset synchronously and no DELETED
              // broadcast is sent.
              AudioCacheService.this.cacheMap.setItemDownloaded(key, false);

              // Explicitly set the cache status to a registered status.
              AudioCacheService.this.cacheMap.setItemState(key, CacheItem.CacheState.READY);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * With no map, this returns an empty item instead of null.
   */
  public final CacheItem getItem(String key) {

    if (this.cacheMap != null) {
      return this.cacheMap.getItem(key);
    } else {
      return CacheItem.createEmpty();
    }
  }

  public final boolean hasItem(String key) {

    if (this.cacheMap != null) {
      return this.cacheMap.hasItem(key);
    } else {
      return false;
    }
  }

  public final boolean isItemCached(String key) {

    if (this.cacheMap != null) {
      return this.cacheMap.isCached(key);
    } else {
      return false;
    }
  }

  /**
   * With no map, this returns an empty string instead of null.
   */
  public final String getItemPath(String key) {

    if (this.cacheMap != null) {
      return this.cacheMap.getPath(key);
    } else {
      return "";
    }
  }

  public final String getItemTempPath(String key) {

    if (this.cacheMap != null) {
      return this.cacheMap.getTempPath(key);
    } else {
      return "";
    }
  }

  final void broadcastLoaded(String fileName) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {

    Intent intent = new Intent();
    intent.setAction("com.solsarix.bible.luther.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solsarix.bible.luther.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder is created for each bind.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Prepare for subsequent notifications.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Access the notification manager.
    this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create a notification channel so notifications can be issued.
      CharSequence name = getString(R.string.audio_manager_notification_channel);

      // Low importance posts the notification without sound.
      // The id "audio_cache" must match the channel used by getNotificationBuilder. Creating a
      // channel that already exists does not reset its settings.
      NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      // The download notification is hidden on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Access or create a default copy of the cache map.  It might get replaced if more than one map is needed at a time.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      // The instance initializer already set a map, so this only replaces the shared EMPTY map.
      this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
    }
    // The initial map gets its status listener only here; maps adopted later get theirs in
    // switchCacheFile or the loader receiver.
    this.cacheMap.statusListener = this.statusCallback;

    // Register for messages about downloads.
    if (this.fileDownloaderReceiver == null) {
      // Each receiver is registered only while its field is null. onDestroy unregisters it and
      // sets the field to null, so a recreated service registers again.
      IntentFilter filter = new IntentFilter();

      filter.addAction("com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADED");

      filter.addAction("com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADING");

      filter.addAction("com.solsarix.bible.luther.FileDownloader.broadcast.PROGRESS");

      filter.addAction("com.solsarix.bible.luther.FileDownloader.broadcast.CANCELLED");

      filter.addAction("com.solsarix.bible.luther.FileDownloader.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.fileDownloaderReceiver = new FileDownloaderReceiver();

      if (this.fileDownloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
      }
    }

    // Register for messages about saving cache map info.
    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter();

      filter.addAction("com.solsarix.bible.luther.AudioCacheSaver.broadcast.SAVED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheSaver.broadcast.CANCELLED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheSaver.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.saverReceiver = new AudioCacheSaverReceiver();

      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);

        // No save is running yet.
        this.saveFileName = "";
      }
    }

    // Register the broadcast receiver that waits for any of the file loader services to complete.
    if (this.loaderReceiver == null) {

      IntentFilter filter = new IntentFilter();

      filter.addAction("com.solsarix.bible.luther.AudioCacheLoader.broadcast.LOADED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

      filter.addAction("com.solsarix.bible.luther.AudioCacheLoader.broadcast.CANCELLED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheLoader.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.loaderReceiver = new AudioCacheLoaderReceiver();

      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);

        // No load is running yet.
        this.loadFileName = "";
      }
    }

    // Register for messages about cache updates.
    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter();

      filter.addAction("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.SAVED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.CANCELLED");

      filter.addAction("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.updaterReceiver = new AudioCacheUpdaterReceiver();

      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }

  /**
   * Receivers are unregistered before saveIfChanged, so this instance never sees that save's
   * reply. Listeners are then cleared because the map outlives the service in the static registry.
   */
  @Override
  public void onDestroy() {

    // Remove receivers of messages.
    if (this.fileDownloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saveFileName = "";
    }

    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadFileName = "";
    }

    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // Save the current cache map if there are any unsaved changes.
    this.saveIfChanged();

    // Release the cache map.
    if (this.cacheMap != null) {
      // Cleared so the stored map no longer calls back into this destroyed service.
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }
    this.cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {

    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // START_NOT_STICKY keeps the system from recreating the service after it is killed, so
    // onStartCommand is never called with a null intent.
    int result = Service.START_NOT_STICKY;

    // Every start intent must carry an action; a null action throws here.
    String action = intent.getAction();

    if (action.equals("com.solsarix.bible.luther.AudioCache.action.START")) {
      // Nothing to do; this only makes sure the service is running.
    } else if (action.equals("com.solsarix.bible.luther.AudioCache.action.SAVE_CACHE")) {

      String fileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file. If there is no current file
      // either, startSaving or startLoading ignores the request.
      if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
        fileName = this.currentFileName;
      }

      // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
      // confirmed save.
      boolean changedOnly = intent.getBooleanExtra("com.solsarix.bible.luther.extra.ONLY_IF_CHANGED", false);

      if (!changedOnly || this.hasUnsavedChanges()) { // There was a change since the last save.
        this.saveFile(fileName);
      }
    } else if (action.equals("com.solsarix.bible.luther.AudioCache.action.LOAD_CACHE")) {

      String fileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
        fileName = this.currentFileName;
      }
      this.startLoading(fileName);
    } else if (action.equals("com.solsarix.bible.luther.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.solsarix.bible.luther.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT");
      this.download(fromUri, overwrite, autoplay, autoPlayIntent);
    } else if (action.equals("com.solsarix.bible.luther.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");
      this.deleteItem(fromUri);
    }

    return result;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {

    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {

    // Returning true makes the system call onRebind, not onBind, when clients bind again.
    return true;
  }

  //
  // Receives messages from the cache loader service.
  //
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {

      String incomingAction = intent.getAction();

      if ("com.solsarix.bible.luther.AudioCacheLoader.broadcast.LOADED".equals(incomingAction)) {

        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        if (incomingFileName != null && incomingFileName.length() > 0) {

          // Is this request to merge and delete?
          if (intent.getBooleanExtra("com.solsarix.bible.luther.extra.MERGE_AND_DELETE", false)) {
            // Merge cache contents and delete this file.
            boolean merged = false;

            // The current map's entries are merged into the loaded map, and the loaded map then
            // becomes the current map and is stored under currentFileName. The source file is
            // deleted, flagged as not found and dropped from the registry, so it is never merged
            // twice.
            if (incomingFileName != null && incomingFileName.length() > 0 && !incomingFileName.equals(AudioCacheService.this.currentFileName)) {

              AudioCacheMap cacheMap = AudioCacheService.getCacheMap(incomingFileName);
              if (cacheMap != null) {
                cacheMap.deleteListener = AudioCacheService.this.mapDeleteListener;
                cacheMap.statusListener = AudioCacheService.this.statusCallback;

                // Include information from the current map into the loaded map.
                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                  cacheMap.merge(AudioCacheService.this.cacheMap);
                }
                AudioCacheService.this.cacheMap = cacheMap;

                // Be sure to also update within the cache map container.
                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);

                File file = AudioCacheService.this.getFileStreamPath(incomingFileName);
                String fullPath = file.getAbsolutePath();
                boolean exists = file.exists();

                if (exists) {
                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                      // Do nothing.
                    }
                  });
                  fileDeleteTask.execute(fullPath);
                }
                // Make sure the cache file is marked as not found.
                AudioCacheService.markNotFound(AudioCacheService.this, incomingFileName);

                if (incomingFileName != null && incomingFileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                  AudioCacheService.cacheMaps.remove(incomingFileName);
                }
                merged = true;
              }
            }
            if (merged) {
              // Marking a change makes the merged result get saved under the current file name at
              // the next save.
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(incomingFileName);
            }
          } else { // Just loading.  Not merging.

            if (incomingFileName.equals(AudioCacheService.this.currentFileName)) {
              AudioCacheService.this.switchCacheFile(incomingFileName, true);

              // Make sure the file being loaded is not 'queued' by mistake.
              if (incomingFileName.equals(AudioCacheService.this.queuedFileName)) {
                AudioCacheService.this.queuedFileName = "";
              }

              AudioCacheService.this.lastChangeTime = System.currentTimeMillis(); // This causes the map to be saved when it's time to save the current map.
              AudioCacheService.this.broadcastLoaded(incomingFileName);

              AudioCacheService.this.loadFileName = "";
            }
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheLoader.broadcast.CANCELLED".equals(incomingAction)) {
        // Handle cancellations.
        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.loadFileName)) {
          AudioCacheService.this.broadcastCancelled(incomingFileName);
          AudioCacheService.this.loadFileName = "";
        }
      } else if ("com.solsarix.bible.luther.AudioCacheLoader.broadcast.ERROR".equals(incomingAction)) {

        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");
        // Is this request to merge and delete?
        if (!intent.getBooleanExtra("com.solsarix.bible.luther.extra.MERGE_AND_DELETE", false)) {

          if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.loadFileName)) {

            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadFileName = "";
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(incomingAction)) {
        // Handle file not found error.
        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        // Is this request to merge and delete?
        if (intent.getBooleanExtra("com.solsarix.bible.luther.extra.MERGE_AND_DELETE", false)) {

          // A missing merge source is remembered, so later mergeAndDelete calls for it skip
          // starting the loader.
          AudioCacheService.markNotFound(AudioCacheService.this, incomingFileName);

        } else if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.loadFileName)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadFileName = "";
        }
      }
    }
  }

  //
  // Receives messages from the cache saver service.
  //
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    /**
     * Every outcome of the tracked save frees saveFileName and then starts any queued load, so a
     * load waiting on a save runs even when the save fails or is cancelled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      String incomingAction = intent.getAction();

      if ("com.solsarix.bible.luther.AudioCacheSaver.broadcast.SAVED".equals(incomingAction)) {

        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        // Only respond to the file being saved.
        if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.saveFileName)) {

          // Marks every change made before the save started as saved, which makes hasUnsavedChanges
          // false until the next state change.
          AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveChangeTime; // Map changes up to the save start have been saved.

          Intent broadcast = new Intent();
          broadcast.setAction("com.solsarix.bible.luther.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.solsarix.bible.luther.extra.FILENAME", incomingFileName);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);

          AudioCacheService.this.saveFileName = "";

          // Is there a queued file to load?
          if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = ""; // Clear the 'queue.'
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheSaver.broadcast.CANCELLED".equals(incomingAction)) {

        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        // Only respond to the file being saved.
        if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.saveFileName)) {
          AudioCacheService.this.broadcastCancelled(incomingFileName);
          AudioCacheService.this.saveFileName = "";

          // Is there a queued file to load?
          if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = ""; // Clear the 'queue.'
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheSaver.broadcast.ERROR".equals(incomingAction)) {

        String incomingFileName = intent.getStringExtra("com.solsarix.bible.luther.extra.FILENAME");

        // Only respond to the file being saved.
        if (incomingFileName != null && incomingFileName.equals(AudioCacheService.this.saveFileName)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saveFileName = "";

          // Is there a queued file to load?
          if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
            AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = ""; // Clear the 'queue.'
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads that belong to a cache file
   * other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent) {

      String incomingAction = intent.getAction();

      if ("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.SAVED".equals(incomingAction)) {
        // Register this 'downloaded' item.
        String cacheKey = intent.getStringExtra("com.solsarix.bible.luther.extra.KEY");

        if (cacheKey != null && cacheKey.length() > 0) {
          String path = intent.getStringExtra("com.solsarix.bible.luther.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT");
            if (intentAutoplay != null) {
              try {
                intentAutoplay.send();
              } catch (PendingIntent.CanceledException e) {
                // Autoplay is optional; ignore the failure.
              }
            }
          }
          // The counter and pending set are touched only for URIs this instance queued. Downloads
          // recorded on behalf of another file still produce a DOWNLOADED broadcast below.
          if (AudioCacheService.this.isQueued(cacheKey)) {

            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(cacheKey);

              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            // Register as downloaded.
            AudioCacheService.this.broadcastDownloaded(cacheKey, path);

            --AudioCacheService.this.activeDownloads;

            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;

              // If there are unsaved changes, save.
              AudioCacheService.this.saveIfChanged();

              AudioCacheService.this.stopForeground(true);
            }
          } else {

            // Register as downloaded.
            AudioCacheService.this.broadcastDownloaded(cacheKey, path);
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.CANCELLED".equals(incomingAction)) {
        // Handle cancellations.
        String cacheKey = intent.getStringExtra("com.solsarix.bible.luther.extra.KEY");
        if (cacheKey != null && cacheKey.length() > 0 && AudioCacheService.this.isQueued(cacheKey)) {

          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(cacheKey);
            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }
          // The item is no longer queued.

          --AudioCacheService.this.activeDownloads;

          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;

            // If there are unsaved changes, save.
            AudioCacheService.this.saveIfChanged();

            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.solsarix.bible.luther.AudioCacheUpdater.broadcast.ERROR".equals(incomingAction)) {
        // Handle errors.
        String cacheKey = intent.getStringExtra("com.solsarix.bible.luther.extra.KEY");
        if (cacheKey != null && cacheKey.length() > 0 && AudioCacheService.this.isQueued(cacheKey)) {

          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(cacheKey);
            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }
          // The item is no longer queued.

          --AudioCacheService.this.activeDownloads;

          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;

            // If there are unsaved changes, save.
            AudioCacheService.this.saveIfChanged();

            AudioCacheService.this.stopForeground(true);
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // FileDownloader echoes back the AUDIO_CACHE_FILENAME that download() or cancelDownload()
      // put on the request. Comparing it with currentFileName tells whether the event belongs to
      // the map in use or to a cache file switched away from since the download started.
      String fileName = intent.getStringExtra("com.solsarix.bible.luther.extra.AUDIO_CACHE_FILENAME");
      // Whether the download belongs to the current cache file.
      boolean matchesFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

      if ("com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (matchesFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {

          String path = intent.getStringExtra("com.solsarix.bible.luther.extra.TO_PATH");

          // The download has actually begun; set the "downloading" state.
          AudioCacheService.this.cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);

          // This also tracks downloads that began elsewhere, so isQueued answers true for them
          // until they finish.
          if (!AudioCacheService.this.isQueued(fromUri)) {
            ++AudioCacheService.this.activeDownloads;
          }
          AudioCacheService.this.addPendingDownload(fromUri);

          // Issue a broadcast to indicate the download has definitively started.
          Intent broadcast = new Intent();
          broadcast.setAction("com.solsarix.bible.luther.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fromUri);
          broadcast.putExtra("com.solsarix.bible.luther.extra.TO_PATH", path);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
        }
      }

      if ("com.solsarix.bible.luther.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        String incomingFromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");

        if (incomingFromUri != null && incomingFromUri.length() > 0) {

          // The event is handled when it belongs to the current file, or when the current map
          // already knows the URI.
          if (matchesFile || AudioCacheService.this.cacheMap.hasItem(incomingFromUri)) {

            String path = intent.getStringExtra("com.solsarix.bible.luther.extra.TO_PATH");

            // Indicate the item is downloaded.
            AudioCacheService.this.cacheMap.setItemDownloaded(incomingFromUri, true);

            // This forces the downloaded state to show immediately.
            AudioCacheService.this.cacheMap.setItemState(incomingFromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Autoplay is optional; ignore the failure.
                }
              }
            }

            // Confirm the download accounts for one that was either queued or belongs to the current file.
            boolean shouldDecrement = matchesFile || AudioCacheService.this.isQueued(incomingFromUri);

            // Remove from pending downloads, if present.
            if (AudioCacheService.this.pendingDownloads != null) {

              // shouldDecrement is computed above, before this removal, because isQueued reads
              // this same set; removing the URI first would make a queued download look unqueued,
              // and activeDownloads would never reach zero.
              AudioCacheService.this.pendingDownloads.remove(incomingFromUri);

              // If at this point there are no more pending downloads, release the set.
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            // Indicate this has been downloaded.
            AudioCacheService.this.broadcastDownloaded(incomingFromUri, path);

            if (shouldDecrement) {
              --AudioCacheService.this.activeDownloads;

              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;

                // If there are unsaved changes, save.
                AudioCacheService.this.saveIfChanged();

                AudioCacheService.this.stopForeground(true);
              }
            }
          }
          // Downloads started for another cache file are handed to AudioCacheUpdater, which
          // records them under that file's name. Its reply arrives in AudioCacheUpdaterReceiver as
          // SAVED, CANCELLED or ERROR.
          if (!matchesFile) {
            // Let the updater service record the download in the cache file it belongs to.
            String toPath = intent.getStringExtra("com.solsarix.bible.luther.extra.TO_PATH");

            if (fileName != null && !fileName.isEmpty() && incomingFromUri != null && !incomingFromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              // The incoming extras are copied first so the autoplay flag and PendingIntent carry
              // over. AUDIO_CACHE_FILENAME, KEY and PATH are then put on top, so these three
              // always hold the values checked above.
              Intent updaterIntent = new Intent("com.solsarix.bible.luther.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

              if (intent != null) {
                // This pushes the autoplay and intent through to the other service.
                updaterIntent.putExtras(intent.getExtras());
              }

              updaterIntent.putExtra("com.solsarix.bible.luther.extra.AUDIO_CACHE_FILENAME", fileName);
              updaterIntent.putExtra("com.solsarix.bible.luther.extra.KEY", incomingFromUri);
              updaterIntent.putExtra("com.solsarix.bible.luther.extra.PATH", toPath);

              // On Android O and later, ContextCompat.startForegroundService requires the started
              // service to call startForeground soon after, or the platform stops it with an
              // error.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.solsarix.bible.luther.FileDownloader.broadcast.PROGRESS".equals(action)) {

        String fromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");

        // Make sure there's enough to be constructive here.
        if (fromUri != null && fromUri.length() > 0 && (matchesFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {

          // Both values are cast to int for the notification. Totals above Integer.MAX_VALUE
          // bytes, about 2 GB, wrap. When TOTAL_BYTES is absent, both default to 0, and the
          // notification shows no progress bar.
          long progressBytes = intent.getLongExtra("com.solsarix.bible.luther.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.solsarix.bible.luther.extra.TOTAL_BYTES", 0);
          String description = intent.getStringExtra("com.solsarix.bible.luther.extra.TO_PATH");

          // Does the description have anything useful to show?
          if (description == null) { // Blank for now.
            description = "";
          } else { // Pare down to the file name.
            // The text is reduced to the last path segment. For example,
            // "/files/audio/track01.mp3" shows as "track01.mp3". A path with no separator is shown
            // whole.
            int slashIndex = description.lastIndexOf('/');

            if (slashIndex < 0) {
              slashIndex = description.lastIndexOf('\\');
            }
            if (slashIndex >= 0) {
              description = description.substring(slashIndex + 1);
            }
          }

          // Update the notification.
          Notification notification = AudioCacheService.this.getNotificationBuilder()
              .setContentText(description)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          // This uses the same id as startForeground, so it updates the foreground notification
          // instead of adding a second one.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.solsarix.bible.luther.FileDownloader.broadcast.CANCELLED".equals(action)) {

        String incomingFromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");

        if (incomingFromUri != null && incomingFromUri.length() > 0
            && (matchesFile || AudioCacheService.this.cacheMap.hasItem(incomingFromUri))) {

          // Cancel and error both require the item to be queued or to belong to the current file
          // before the counter is lowered, so an unrelated event cannot drive it below the
          // downloads this instance started.
          AudioCacheService.this.cacheMap.setItemState(incomingFromUri, CacheItem.CacheState.CANCELLED);

          // Only count the download if it belongs to the current map or is queued.
          if (matchesFile || AudioCacheService.this.isQueued(incomingFromUri)) {

            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(incomingFromUri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            --AudioCacheService.this.activeDownloads;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;

              // If there are unsaved changes, save.
              AudioCacheService.this.saveIfChanged();

              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      } else if ("com.solsarix.bible.luther.FileDownloader.broadcast.ERROR".equals(action)) {

        String incomingFromUri = intent.getStringExtra("com.solsarix.bible.luther.extra.FROM_URI");

        if (incomingFromUri != null && incomingFromUri.length() > 0) {

          if (matchesFile || AudioCacheService.this.cacheMap.hasItem(incomingFromUri)) {

            AudioCacheService.this.cacheMap.setItemState(incomingFromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {
              AudioCacheService.this.broadcastErrorMessage(incomingFromUri, errorMessage);
            } else {
              AudioCacheService.this.broadcastError();
            }

            // Only count the download if it belongs to the current map or is queued.
            if (matchesFile || AudioCacheService.this.isQueued(incomingFromUri)) {

              if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(incomingFromUri);
                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                  AudioCacheService.this.pendingDownloads = null;
                }
              }

              --AudioCacheService.this.activeDownloads;

              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;

                // If there are unsaved changes, save.
                AudioCacheService.this.saveIfChanged();

                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
      }
    }
  }
}
