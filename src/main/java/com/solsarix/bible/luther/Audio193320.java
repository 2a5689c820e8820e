/*
 * Runs one audio screen: a track list with playback controls, track-info dialogs and per-track
 * context actions, backed by a bound AudioService and a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks Audio193320_PlaylistManager to load or expand
 * it. That result comes back as a local broadcast, and PlaylistManagerReceiver installs it in the
 * adapter and the service. onStart binds both services and registers three receivers, and onStop
 * undoes each step. Controls send intents to the service, and AudioServiceReceiver turns the
 * service's state broadcasts back into seek bar, button and title updates. Shuffle and repeat
 * modes are kept in shared preferences and copied into the playlists.
 */
package com.solsarix.bible.luther;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarix.bible.luther.AndromoActivity.AdGate;
import com.solsarix.bible.luther.AudioService.PlaybackState;
import com.solsarix.bible.luther.CacheItem.CacheState;
import com.solsarix.bible.luther.Playlist.AdvanceReason;
import com.solsarix.bible.luther.Playlist.ExpandMode;
import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the item-click listener and
 * context-menu creator that refreshList hands to the PlaylistAdapter.
 */
public class Audio193320 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

   private static boolean enabledByDefault = true;
   /**
    * Shared by every instance of this screen; shouldShowAds asks it, with the key "none", whether
    * banners should appear.
    */
   private static AdGate ratingHelper = new AdGate();
   /**
    * Dialog ids for the managed-dialog calls: showDialog leads to onCreateDialog once per id and
    * to onPrepareDialog on every show, and removeDialog drops the cached instance.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int PLEASE_WAIT_DIALOG = 3;
   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
    * dialog and its texts survive a configuration change.
    */
   private static final String STATE_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_BAD_7HTML = "LastBad7Html";
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   /**
    * Despite the key's wording, the value stored under it is refreshSpinning, so a pending refresh
    * animation is restarted after recreation.
    */
   private static final String STATE_TRACK_INFO_PROGRESS = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH_BUTTON = "NeedRefreshAction";
   private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   /**
    * Keys in the activity-private preferences file from getPreferences. saveListPosition writes
    * all three, and restoreListPosition reads the list index back.
    */
   private static final String PLAYLIST_STATUS_TAG = "playerState";
   private static final String CURRENT_TRACK_TAG = "currentTrack";
   private static final String STATUS_TEXT_TAG = "StatusText";
   private static final String LIST_INDEX_TAG = "listIndex";

   /**
    * Named preferences file that holds the shuffle and repeat modes. It is a different file from
    * the getPreferences one that holds the list position.
    */
   private static final String PREFS_NAME = "com.solsarix.bible.luther.AudioActivity";
   /**
    * Playlist key shared by every playlist this screen builds. isSamePlaylist comparisons with the
    * service's playlist depend on it staying stable.
    */
   private static final String PLAYLIST_NAME = "Audio193320/playlist_50";

   /**
    * Background color for the controls bar, as passed to applyColors.
    */
   private int layoutColor;
   private boolean cacheBound;
   /**
    * Stream URL whose status page last failed; isNewBadHtml compares against it so that stream is
    * not queried again. Declared volatile so a write made off the UI thread is seen by the UI
    * thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource track list has to go through the playlist manager. It decides between
    * loading and building in onCreate, saving in onStop and re-syncing in onRestart.
    */
   private boolean playlistExpandable;
   private boolean retainingInstance;
   /**
    * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog should be shown. Its OK and cancel handlers clear it, and
    * onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Remembers that a refresh animation was requested before the menu item existed;
    * onCreateOptionsMenu starts it once the item is inflated.
    */
   private boolean refreshSpinning;
   /**
    * When set, refreshList or the service connection plays track 0 and then clears the flag.
    * autoPlayTrack takes precedence over it.
    */
   private boolean playFirstPending;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
    * decide whether the title may be overwritten.
    */
   private String statusText;
   private MenuItem refreshMenuItem;
   /**
    * Metadata task now fetching track info. The wait dialog's cancel handler and onDestroy cancel
    * it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Item whose info the wait dialog is fetching. onPrepareDialog reads it, and it is parcelled
    * into the saved state so the fetch can restart after recreation.
    */
   AudioItem pendingTrackInfoItem;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private CacheSyncTask cacheTask;
   /**
    * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
    * it, and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * Texts shown in the track-info dialog, set either by showTrackInfo or by the file-metadata
    * callback before TRACK_INFO_DIALOG is shown.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Index passed to TrackLabels.getLabel to build fallback share text when no title or URI is
    * available.
    */
   int lastTrackIndex = -1;
   /**
    * Sound type (context group 1 to 3) and track index carried across the asynchronous permission
    * and settings flows; -1 in both means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private LocalBroadcastManager localBroadcastManager;
   private Toast toast = null;
   /**
    * Default tint colors as ARGB: white with alpha 0xdf. applyThemeColors replaces them from the
    * toolbar theme.
    */
   private int accentColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;

   /**
    * bindRequested is set before bindService returns so onStart does not bind a second time while
    * the connection is still pending. onStop unbinds when either this flag or serviceBound is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Feature switches for the optional context-menu entries. onCreateItemContextMenu adds an
    * entry, and onContextItemSelected acts on it, only while its switch is true.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareInContextMenu = true;
   private boolean showShareAction = true;

   /**
    * The activity's playlist. When the service already holds the same playlist, onServiceConnected
    * replaces this reference with the service's instance so both share one current index.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private PendingTask loadTask;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Phase of the blink cycle. Each tick shows the time view when this is true, hides it when
    * false, and then flips it.
    */
   private boolean currentTimeBlinking = false;
   private final Handler handler = new Handler();
   /**
    * Makes the current-time text flash. It is started whenever playback of this playlist enters
    * the paused state.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(currentTimeBlinking ? View.VISIBLE : View.INVISIBLE);
            currentTimeBlinking = !currentTimeBlinking;
         }
      }
   });

   private int rotation = -1;
   /**
    * Track to play once both the playlist and the service are available, taken from the
    * "AutoPlayTrack" extra or from the saved state; -1 means none. Whichever of refreshList or
    * onServiceConnected plays it resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * The refresh spinner is the menu item's expanded action view, so collapsing the view hides it.
    * The pending flag is cleared as well so onCreateOptionsMenu does not restart it.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Brings the cache state of the playlist's items in line with the cached files and the player state.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute, because every step of the task reads the activity's
       * playlist and services through it.
       */
      Audio193320 owner;

      @Override
      protected final void onCancelled() {
      }

      /**
       * Returns Boolean.TRUE when any cache entry was changed. With the audio service present it
       * also mirrors playback state into the entries and may start queued downloads; without the
       * service it only matches the downloaded flags against the files on disk.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;

         if (owner.playlist != null && owner.audioCacheService != null) {
            // With offline caching disabled, exists stays false below, so every entry marked
            // downloaded is reset.
            boolean keepOfflineCopies = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            boolean playlistIsPlaying = false;
            AudioItem audioItem = null;

            if (owner.audioService != null) {
               // Playback states are written only when the service is playing this same playlist.
               // Otherwise audioItem is AudioItem.empty(), and isSameAs is checked against that
               // instead of the service's item.
               playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
               audioItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int size = owner.playlist.size();

               // Checking isCancelled on each pass lets onStop's cancel(true) end the loop between
               // items.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);

                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = false;

                     isCurrentItem = item.isSameAs(audioItem);

                     if (owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                        // An entry flagged as downloaded whose file is gone, or whose file name is
                        // empty, loses the flag.
                        if (cacheItem.downloaded) {
                           boolean exists = false;

                           if (keepOfflineCopies) {
                              exists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                    owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                           }
                           if (!exists) {
                              owner.audioCacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                           boolean exists = false;

                           if (keepOfflineCopies) {
                              exists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                    owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                           }
                           if (exists) {
                              owner.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              owner.audioCacheService.setItemState(uri, CacheState.NONE);
                           }
                           changed = true;
                        }
                        // Queued entries start downloading only when auto-download is on and the
                        // item is downloadable and not a live stream. An entry left PLAYING or
                        // STREAMING that is not the service's current item of this playlist is
                        // reset to STOPPED.
                        CacheState state = cacheItem.state;

                        if (autoDownload && state == CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              owner.audioCacheService.startDownload(item.uri);
                           }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                              && (!playlistIsPlaying || !isCurrentItem)) {
                           owner.audioCacheService.setItemState(uri, CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item takes the service's live state: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves the entry untouched.
                     if (playlistIsPlaying && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.audioCacheService.setItemState(uri, CacheState.STREAMING);
                           } else {
                              owner.audioCacheService.setItemState(uri, CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (owner.audioService.isPaused()) {
                           owner.audioCacheService.setItemState(uri, CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // With no audio service bound, only the downloaded flags are matched against the
               // files on disk; playback states are not touched.
               int size = owner.playlist.size();

               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);

                  if (item != null) {
                     String uri = item.uri;

                     if (owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {
                           boolean exists = false;

                           if (keepOfflineCopies) {
                              exists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                    owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                           }
                           if (!exists) {
                              owner.audioCacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                           boolean exists = false;

                           if (keepOfflineCopies) {
                              exists = owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                    owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                           }
                           if (exists) {
                              owner.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              owner.audioCacheService.setItemState(uri, CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         return changed;
      }

      /**
       * Runs on the UI thread. The list is redrawn only when the background pass changed something
       * and the task was not cancelled in the meantime.
       */
      @Override
      protected final void onPostExecute(Object result) {
         final Boolean changed = (Boolean)result;

         if (!isCancelled() && changed && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder's serviceRef may yield null, which the later audioService null checks allow
         // for.
         ServiceBinder binder = (ServiceBinder)service;

         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         // Refreshes the controls right away, because onStart's earlier refresh ran before the
         // service was known and showed the reset state.
         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == PlaybackState.Paused) {
               if (blinkHelper != null) {
                  blinkHelper.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with an empty playlist simply takes this screen's playlist. If the service
            // already holds the same playlist, the activity adopts the service's instance and
            // points the adapter at it, so list highlighting follows the service's current index.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // The && binds tighter than ||, so the track plays when the service is stopped, or
            // when it is paused on a different playlist. Example: autoPlayTrack 3 while the
            // service is playing another playlist leaves playback alone, yet the request is still
            // cleared.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               playFirstPending = false;
            } else if (playFirstPending) {
               playTrack(0);
               playFirstPending = false;
            }
         }

         updateShuffleAndRepeat();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * Selects the shared cache file "audio_cache.dat" first, then calls mergeAndDelete with this
    * screen's own cache file name.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;

         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio193320_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         loadTask = null;
      }
   };

   /**
    * Leaves the time text visible after stopping. Without this, the blink could stop in its hidden
    * phase and leave the time blank.
    */
   private void stopBlinkingTimer() {
      if (blinkHelper != null) {
         if (currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Broadcast receiver to handle actions sent from the AudioService.
    */
   public class AudioServiceReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Every broadcast is ignored unless the service is playing this screen's playlist, so
         // another screen's playback never changes these controls.
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
            // The extra must hold the exact name of a PlaybackState constant, because valueOf
            // accepts only those names.
            String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");

            intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            PlaybackState state = PlaybackState.valueOf(stateName);

            switch (state) {
               // A new track is loading: show its text, show the pause button, stop blinking and
               // rewind the position display to 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinkingTimer();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinkingTimer();
                  break;

               // The play button comes back and the current time starts blinking until the next
               // Preparing, Playing or Stopped state.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;

               case Stopped:
                  // onStop nulls seekBar, so a Stopped broadcast arriving after a restart looks
                  // the view up again.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinkingTimer();
                  // The title is blanked unless it already reads no_track, so a no_track message
                  // is kept after stopping.
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;

               default:
                  break;
            }

            // Every state change redraws the list so the rows' playing or paused markers follow
            // the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {

            // The seek bar's maximum is the service's duration (set in refreshPlaybackUi), so the
            // broadcast position uses the same unit.
            if (seekBar != null) {
               int progress = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);

               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormatter.format(progress));
            }

         } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

            // An empty text becomes no_track. A non-empty text received while the service is
            // stopped is blanked unless the title already reads no_track. Example: a stopped
            // service broadcasting a track name while the title shows that track clears the title.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  if (audioService.getState() == PlaybackState.Stopped) {
                     if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                           nowPlaying = "";
                        }
                     }
                  }
               }
            }
            setTrackTitle(nowPlaying);

         } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title; a missing message leaves the title
            // unchanged.
            String error = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives the results of the set ringtone service.
    */
   public class SetRingtoneReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Receives playlist manager events for the activity.
    */
   public class PlaylistManagerReceiver
         extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decides, before the playlist is replaced, whether to push the result to the service.
            // Pushing happens when the service exists and either has no playlist or holds the same
            // one, so a service busy with another playlist is left alone.
            boolean isPlaying = true;

            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               isPlaying = false;
            }
            // Modes come from the stored preferences, so a loaded playlist takes the user's
            // current shuffle and repeat choice instead of whatever was saved with it.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = null;

            newPlaylist = Audio193320_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // setPlaylistFromBroadcast runs before refreshList, so the new playlist's current
               // index is already aligned with the service's track when the list and any auto-play
               // are handled.
               setPlaylistFromBroadcast(playlist);
               refreshList();
               updateShuffleAndRepeat();
               savePlaylist();
               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               refreshPlaybackUi();
               if (audioService != null) {
                  if (isPlayingThisPlaylist()) {
                     if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                           blinkHelper.start();
                        }
                     }
                  }
               }
            }

         } else if ("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();

         } else if ("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same path as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist already
            // asked the manager to save after expanding. The spinner is stopped even when no
            // playlist was delivered.
            boolean isPlaying = true;

            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               isPlaying = false;
            }
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = null;

            newPlaylist = Audio193320_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setPlaylistFromBroadcast(playlist);
               refreshList();
               updateShuffleAndRepeat();
               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            stopRefreshSpinner();

         } else if ("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

            if (statusName != null) {
               // The status extra must hold an exact PlaylistStatus name. Only a failed expansion
               // needs UI work here, which is stopping the refresh spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Builds the share text for one item. With title "T", artist "A" and year "Y" (no album), the
    * text is "T (A, Y)"; with only album "B" it is "T (B)". When the item has display text, its
    * URI is appended after a space. An item without a title falls back to its URI. A null item, or
    * one without title or URI, yields an empty string.
    */
   private String getListeningToText(AudioItem audioItem) {
      String nowPlaying = "";

      if (audioItem != null) {
         if (audioItem.title != null
               && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveArtist || haveAlbum || haveYear) {
               String desc = title + " (";

               if (haveArtist) {
                  desc += artist;
                  if (haveAlbum) {
                     desc += ", " + album;
                  }
                  if (haveYear) {
                     desc += ", " + year;
                  }
               } else if (haveAlbum) {
                  desc += album;
                  if (haveYear) {
                     desc += ", " + year;
                  }
               } else if (haveYear) {
                  desc += year;
               }
               desc += ")";
               title = desc;
            }

            if (audioItem.hasShareableUrl()) {
               title += title.length() > 0 ? " " : "";
               title += audioItem.uri;
            }
            nowPlaying = title;
         } else {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
               nowPlaying = audioItem.uri;
            }
         }
      }

      // The listening_to wrapper is applied only to non-empty text, so an empty result stays empty
      // and callers can detect it and fall back.
      String listeningToText = nowPlaying.length() > 0 ? getString(R.string.listening_to,
            nowPlaying) : nowPlaying;

      return listeningToText;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
    * maximum age in milliseconds. onCreate passes 0 when restoring track-info state and one day
    * otherwise; onRestart passes one day. The answer arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193320.PlaylistManager.action.LOAD", null, this,
            Audio193320_PlaylistManager.class);

      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193320_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193320.PlaylistManager.action.SAVE", null, this,
            Audio193320_PlaylistManager.class);

      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193320_playlist.json");
      // The playlist goes to the manager through its static current-playlist slot, not through the
      // intent. That is why it is set before startService.
      Audio193320_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   private static String getAnalyticsEvent() {
      // Always yields "audio_event".
      String event = "Audio".toLowerCase() + "_event";

      return event;
   }

   /**
    * Creates the adapter on the first call and only swaps the playlist afterwards, then restores
    * the scroll position. If the service is known, it also performs a pending auto-play under the
    * same stopped-or-paused-elsewhere rule as onServiceConnected. With nothing pending it returns
    * before clearing playFirstPending.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193320));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
         boolean isPlaying = false;

         if (autoPlayTrack >= 0) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (playFirstPending) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
               playTrack(0);
            }
         } else {
            return;
         }
         playFirstPending = false;
      }
   }

   private void expandPlaylist() {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193320.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio193320_PlaylistManager.class);

      // Builds an empty named playlist that carries the current modes and this class's name as id.
      // The manager fills it from the four resource arrays given below.
      PlaylistBuilder build = new PlaylistBuilder(this);

      build.name = PLAYLIST_NAME;
      build.expandMode = ExpandMode.AUTOMATIC;
      build.shuffleMode = getShuffleMode();
      build.repeatMode = getRepeatMode();
      build.id = getClass().getName();
      // This local shadows the field: the screen keeps showing its old playlist until the
      // PLAYLIST_EXPANDED broadcast installs the expanded one.
      Playlist playlist = build.build();

      Audio193320_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193320_track_files);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193320_track_titles);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio193320_track_descriptions);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio193320_track_types);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193320_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop collapses it.
      startRefreshSpinner();
   }

   private SharedPreferences getPrefs() {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

      return prefs;
   }

   /**
    * The stored preference wins. Because loadRepeatMode defaults to OFF, the playlist, service and
    * OFF fallbacks run only if getPrefs returns null. getShuffleMode follows the same order with
    * SEQUENTIAL as the default.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeatMode = loadRepeatMode();

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffleMode = loadShuffleMode();

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private RepeatMode loadRepeatMode() {
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         // The stored text must be the exact name of a RepeatMode constant, since valueOf accepts
         // nothing else.
         RepeatMode mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

         return mode;
      }
      return null;
   }

   private ShuffleMode loadShuffleMode() {
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         ShuffleMode mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

         return mode;
      }
      return null;
   }

   /**
    * Reads from getPreferences, the activity's own file, which is separate from PREFS_NAME. With
    * nothing saved it scrolls to row 0.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
         int index = prefs.getInt(LIST_INDEX_TAG, 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // When no row is fully visible, for example on an empty list, NO_POSITION comes back and
         // index 0 is stored instead.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
               ed.putInt(LIST_INDEX_TAG, index);
               if (playlist != null) {
                  ed.putString(PLAYLIST_STATUS_TAG, playlist.playerState.name());
                  ed.putInt(CURRENT_TRACK_TAG, playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the position is on disk before the activity goes
               // on pausing.
               ed.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Exactly one of play and pause is visible. A request to show pause is turned into play when
    * the service is busy with another playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   private void refreshPlaybackUi() {
      // Looked up on every call because onStop nulls seekBar.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // When the service is absent or playing another playlist, the controls reset to a
         // disabled seek bar, 0:00 times, the play button and no_track, and the list is redrawn to
         // clear any playing marker.
         if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         seekBar.setEnabled(true);

         // Before the track is prepared, no duration or position is read and the bar stays at 0.
         if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when nothing meaningful is shown, so an
            // error message already on screen survives a refresh.
            if (trackTitleView == null
                  || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();

            // A position or duration of -1 shows as 0:00.
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
               setTotalTimeText(TimeFormatter.format(duration));
            } else {
               setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               // Starts the one-second poll; progressUpdater keeps rescheduling itself while the
               // service plays.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            seekBar.setProgress(0);
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only drags by the user seek. Programmatic setProgress calls from broadcasts and
               // the poll therefore never feed back into seekTo, and a drag while another playlist
               // plays just moves the time text.
               if (fromUser) {
                  if (audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void setTrackTitle(String nowPlayingText) {
      // statusText is updated even when the view is missing, so the no_track comparisons elsewhere
      // still see the latest text.
      statusText = nowPlayingText;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(nowPlayingText);
      }
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Polls the service once a second while it plays. It stops rescheduling itself as soon as
    * isPlaying turns false, or when the service or the seek bar is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private void updateShuffleIndicator(ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null) {
         int tintColor;

         // SHUFFLE only retints the current drawable with the accent color. Any other mode resets
         // the shuffle icon and uses the secondary color.
         switch (mode) {
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               tintColor = secondaryColor;
               shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               tintColor = accentColor;
               shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatImage != null) {
         // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon
         // in the accent and secondary color respectively.
         switch (mode) {
            default:
            case OFF:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Only the SHUFFLE mode reorders anything. The service's playlist is shuffled only when its
    * order differs from this screen's, so when both refer to the same instance (after
    * onServiceConnected adopted it), the list is shuffled once, not twice.
    */
   private void setShuffleMode(ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE) {
            if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();

         if (ed != null) {
            // The mode is stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if ((toast != null) && (toast.length() > 0)) {
         showToast(toast);
      }
   }

   /**
    * Pushes the mode to the service and the playlist, retints the indicator, stores it under
    * "REPEAT_MODE" and shows the optional toast.
    */
   private void setRepeatMode(RepeatMode mode, String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();

         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }

      if ((toast != null) && (toast.length() > 0)) {
         showToast(toast);
      }
   }

   /**
    * Both buttons go to the same click listener, which tells them apart by the which argument.
    * Back or an outside tap goes to cancelHandler instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickHandler, final DialogInterface.OnCancelListener cancelHandler) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
   }

   /**
    * Handler for click events from the playback controls.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // Play always hands this screen's playlist to the service first, so pressing play
               // takes the service over from any other playlist, starting at this playlist's
               // current index (or 0 with no playlist).
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
               startService(intent);
               getAnalyticsEvent();
               getString(R.string.Audio193320_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio193320");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }
         } else if (id == R.id.prev) {
            // With the service on another playlist, prev and next only move this playlist's
            // current index and redraw the list. Nothing starts playing.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.next(AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a
            // toast.
            ShuffleMode shuffle = getShuffleMode();
            if (shuffle == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            RepeatMode repeat = getRepeatMode();

            // Each press advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
            switch (repeat) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Starts the refresh animation, or remembers to start it once the menu item exists.
    */
   private void startRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         // The pending flag is cleared because the spinner is already showing.
         refreshSpinning = false;
      } else {
         refreshSpinning = true;
      }
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      // After the base class's ad setup, a banner is placed into the content ad layout.
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

      AdManager.loadBanner(this, adLayout);
   }

   @Override
   protected final boolean shouldShowAds() {
      return ratingHelper.isEnabled(this, "none");
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio193320_activity_title);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }


   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }


   @Override
   protected final void applyColors(int styleResourceId, int titleBackgroundColor) {
      // -1 means no style color; any other value is applied directly as the controls bar's
      // background color before the theme colors are worked out.
      if (styleResourceId != -1) {
         layoutColor = styleResourceId;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

         if (layout != null) {
            layout.setBackgroundColor(layoutColor);
         }
      }
      applyThemeColors(titleBackgroundColor);
   }

   /**
    * With -1, the accent becomes the text color of the toolbar theme, or keeps its previous value
    * when no such theme resolves. The secondary color is derived from the accent through that
    * theme, or equals the accent. Transport controls, title and times get the accent, and the
    * shuffle and repeat indicators get the secondary color.
    */
   private void applyThemeColors(int titleBackgroundColor) {
      if (titleBackgroundColor == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (theme != 0) {
            titleBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            accentColor = titleBackgroundColor;
         }
      } else {
         accentColor = titleBackgroundColor;
      }

      secondaryColor = accentColor;

      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (theme != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
      }

      ImageView play = (ImageView)findViewById(R.id.play);

      if (play != null) {
         play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);

      if (pause != null) {
         pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);

      if (trackTitle != null) {
         trackTitle.setTextColor(accentColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);

      if (currentTime != null) {
         currentTime.setTextColor(accentColor);
      }
      ImageView prev = (ImageView)findViewById(R.id.prev);

      if (prev != null) {
         prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView)findViewById(R.id.next);

      if (next != null) {
         next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

      if (shuffle != null) {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeat != null) {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);

      if (totalTime != null) {
         totalTime.setTextColor(accentColor);
      }
   }

   /**
    * Redraws both indicators from the stored modes, which callers run after the playlist or the
    * service changes.
    */
   private void updateShuffleAndRepeat() {
      ShuffleMode shuffle = getShuffleMode();

      updateShuffleIndicator(shuffle);
      RepeatMode repeat = getRepeatMode();

      updateRepeatIndicator(repeat);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // After auto-play this is -1, so a recreated activity does not replay the track that the
      // launch intent asked for.
      outState.putInt("AutoPlayTrack", autoPlayTrack);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(STATE_TRACK_INFO, pendingTrackInfoItem);
      }
      outState.putString(STATE_BAD_7HTML, lastBadHtml);
      outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(STATE_TRACK_INFO_PROGRESS, refreshSpinning);
      outState.putBoolean(STATE_NEED_REFRESH_BUTTON, needRefreshAction);
      outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT_TAG, statusText);
   }

   @Override
   public void onPause() {
      super.onPause();

      // The list position is saved each time the screen leaves the foreground, so refreshList can
      // scroll back to it.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Saving is skipped while the manager is already saving or expanding, so this save does not
      // overlap that work.
      if (playlistExpandable) {
         if (!Audio193320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Captured before bindRequested is cleared, because the cache-service check below still
      // needs to know that a bind was pending.
      boolean bindPending = bindRequested;
      if (serviceBound || bindPending) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound || bindPending) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so that the next onStart and refresh look them up again.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   @Override
   public void onDestroy() {
      if (blinkHelper != null) {
         blinkHelper.stop();
      }
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // After a restart an expandable playlist is re-synced: a manager status of EXPANDED triggers
      // a new expansion, and SAVED reloads the saved JSON if it is at most a day old.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio193320_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Both services are bound together, only when neither a binding nor a pending bind exists.
      // The play-action extra marks the player type as 0.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
         bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound beside it, so downloads and deletions go to it directly.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only when onStop has cleared it, so it is registered once per
      // start.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");

         filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
         filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
         filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.solsarix.bible.luther.Audio193320.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // The service is usually not connected yet, so this shows the reset state;
      // onServiceConnected refreshes again once it is.
      refreshPlaybackUi();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being kept across a configuration change; onPause clears it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio193320_activity_title);

      // The controls must be inflated from the stub before the button lookups below, or those
      // lookups would find nothing.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View inflatedView = stub.inflate();

         if (inflatedView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean restoredShowingInfo = false;
      boolean hadTrackInfo = false;

      // Restores the track-info dialog state and the last title text, so the UI looks the same
      // after recreation.
      if (savedInstanceState != null) {
         restoredShowingInfo = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(STATE_BAD_7HTML);
         pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_TRACK_INFO);
         hadTrackInfo = pendingTrackInfoItem != null;
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean(STATE_TRACK_INFO_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_BUTTON);
         playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
      }

      Intent intent = getIntent();

      if (intent != null) {
         // Saved state takes precedence over the launch intent. Example: the intent asks for track
         // 2, which plays and resets the field to -1, so after a rotation -1 is restored and track
         // 2 is not started again.
         autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
               : intent.getIntExtra("AutoPlayTrack", -1));
         intent.getBooleanExtra("fromNotification", false);
      }
      playFirstPending = false;
      // If the manager is idle, an expandable playlist is loaded from the saved JSON and any other
      // playlist is built directly from the resource arrays and shown. If the manager is busy, its
      // broadcast will deliver the playlist, so only the flags and the spinner are set here.
      if (!Audio193320_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio193320_track_types, R.array.Audio193320_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(restoredShowingInfo || hadTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
         } else {
            PlaylistBuilder builder = new PlaylistBuilder(this);

            builder.name = PLAYLIST_NAME;
            builder = builder.addTracks(this,
                  R.array.Audio193320_track_files,
                  R.array.Audio193320_track_titles,
                  R.array.Audio193320_track_descriptions,
                  R.array.Audio193320_track_types);
            builder.expandMode = ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193320_track_types, R.array.Audio193320_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio193320_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }
      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

      AdManager.loadBanner(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();

      if (display != null) {
         rotation = display.getRotation();
      }
      applyThemeColors(-1);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem = null;

      // The share item is pinned to the action bar when sharing is on, and removed otherwise.
      if (showShareAction) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when needRefreshAction is set; a spin requested earlier
      // starts now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      RepeatMode repeat;

      // Checks the submenu entries that match the stored shuffle and repeat modes each time the
      // menu opens.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();

         if (shuffleMenu != null) {
            ShuffleMode shuffle = getShuffleMode();
            int itemId;

            if (shuffle == ShuffleMode.SEQUENTIAL) {
               itemId = R.id.shuffle_mode_off;
            } else {
               itemId = R.id.shuffle_mode_on;
            }
            MenuItem checkedItem = shuffleMenu.findItem(itemId);

            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();

         if (repeatMenu != null) {
            repeat = getRepeatMode();
            int itemId;

            switch (repeat) {
               default:
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem checkedItem = repeatMenu.findItem(itemId);

            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled = false;

      switch (id) {
         case R.id.share:
            String nowPlaying = "";

            // A prepared service provides the share text and its current item's URL, even if that
            // item belongs to another playlist. Otherwise this playlist's current item is used. An
            // empty result falls back to a label from TrackLabels.
            if (audioService != null && audioService.isPrepared()) {
               nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0
                     && !nowPlaying.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, nowPlaying);
               } else {
                  nowPlaying = "";
               }
               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null) {
                  if (audioItem.hasShareableUrl()) {
                     if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                     }
                     nowPlaying += audioItem.uri;
                  }
               }
            } else if (playlist != null) {
               if (playlist.getCurrentIndex() != -1) {
                  nowPlaying = getListeningToText(playlist.getCurrentItem());
               }
            }
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;

         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio193320_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193320");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }
            handled = true;
            break;

         // These two cases leave handled false, so the item is also passed on to the base class.
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // Without a playlist the repeat entries do nothing and fall through to the base class.
            if (playlist == null) {
               break;
            }
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
            break;

         case R.id.repeat_mode_single:
            if (playlist == null) {
               break;
            }
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
            break;

         case R.id.repeat_mode_all:
            if (playlist == null) {
               break;
            }
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // Each entry's item id is the track index and its group id is the action code that
      // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
      // sound, 4 share.
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }
      AudioItem audioItem = playlist.getItem(index);

      if (audioItem != null) {
         menu.setHeaderTitle(audioItem.title);
         int groupNumber = 6;

         menu.add(groupNumber, index, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      int groupNumber;

      // The ringtone entry also needs a phone radio, as reported by hasPhone.
      if (ringtoneEnabled
            && hasPhone()) {
         groupNumber = 1;
         menu.add(groupNumber, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         groupNumber = 2;
         menu.add(groupNumber, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         groupNumber = 3;
         menu.add(groupNumber, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareInContextMenu) {
         groupNumber = 4;
         menu.add(groupNumber, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      // The request code is the context group (1 to 3) passed by requestStoragePermissionAndSet,
      // and it is mapped to the sound type setAsSound expects: 1 to 1, 2 to 2, 3 to 4. The pending
      // values are cleared whether or not the permission was granted.
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingPermissionTrack, 1);
            }
            break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingPermissionTrack, 2);
            }
            break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingPermissionTrack, 4);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
      // If writing is now allowed, the pending request moves on to the storage-permission step;
      // otherwise it is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         // Created once per id and reused. OK and cancel both clear showingTrackInfo so a later
         // onPrepareDialog does not refill a closed dialog.
         case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                           @Override
                           public final void onClick(DialogInterface di, int btn) {
                              showingTrackInfo = false;
                           }
                        }
                  )
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                           }
                        }
                  )
                  .create();
            break;

         case PLEASE_WAIT_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);

            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the wait dialog cancels the running fetch and removes the dialog, so it
            // is built afresh on the next request.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                     @Override
                     public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           removeDialog(PLEASE_WAIT_DIALOG);
                        }
                     }
                  }
            );
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(final int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case TRACK_INFO_DIALOG:
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty. An empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (titleText != null) {
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     if (scroll != null) {
                        // Posted so the scroll is applied after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        scroll.post(new Runnable() {
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case PLEASE_WAIT_DIALOG:
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
               // Live streams query their status page unless their URL is the last one that
               // failed, in which case the dialog shows with empty metadata. Assets and other
               // files are read by AssetInfoTask or FileInfoTask through the shared metadata
               // callback.
               if (trackItem.type.isLiveStream()) {
                  if (isNewBadHtml(trackItem.uri)) {
                     pendingTrackInfoItem = trackItem;
                     MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
                        @Override
                        public final void onMetadata(TrackMetadata2 metadata) {
                           showTrackInfo(trackItem, metadata);
                        }

                        @Override
                        public final void onError(String streamUrl, int code) {
                           // A stream without a usable status page is not asked again.
                           if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                              lastBadHtml = streamUrl;
                           }
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(listener);

                     trackInfoTask = task;
                     task.execute(new String[]{trackItem.uri});
                  } else {
                     showTrackInfo(trackItem, TrackMetadata2.empty());
                  }
               } else {
                  pendingTrackInfoItem = trackItem;
                  final MetadataCallback listener = new MetadataCallback() {
                     @Override
                     public final void onMetadataLoaded(TrackMetadata metadata) {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog(PLEASE_WAIT_DIALOG);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = trackItem.title;
                        trackInfoArtist = (metadata != null ? metadata.artist : "");
                        trackInfoAlbum = (metadata != null ? metadata.album : "");
                        trackInfoYear = (metadata != null ? metadata.year : "");
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                     }
                  };

                  if (trackItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);

                     trackInfoTask = task;

                     try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // An asset path is prefixed with the playlist's folder when one is set,
                        // e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           fileName = folder + "/" + fileName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 showTrackInfo(trackItem, TrackMetadata2.empty());
                              }
                           });
                        }
                     }
                  } else {
                     FileInfoTask task = new FileInfoTask(listener);

                     trackInfoTask = task;
                     task.execute(new String[]{trackItem.uri});
                  }
               }
            } else {
               // Without an item, the wait dialog is removed in a posted call instead of during
               // its own prepare, and the user is told so.
               if (handler != null) {
                  handler.post(new Runnable() {
                     public void run() {
                        removeDialog(PLEASE_WAIT_DIALOG);
                        Toast.makeText(Audio193320.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

         default:
            break;
      }
   }

   /**
    * The fetch state is cleared at once, while the dialog work is posted to the UI handler, so
    * callbacks from other threads never touch views. With real metadata the stream's song title is
    * appended after two line separators, and the status text lists listener counts and bitrate.
    * Artist, album and year are always cleared.
    */
   private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metaData) {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(PLEASE_WAIT_DIALOG);
               String shoutcastText = "";
               if (metaData != null && metaData != TrackMetadata2.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  trackInfoTitle = metaData.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metaData.getSongTitle() : audioItem.title;
                  shoutcastText =
                        getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                              + lineSeparator
                              + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                              + lineSeparator
                              + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                              + lineSeparator
                              + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                              + lineSeparator
                              + getString(R.string.metadata_bitrate, metaData.bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
               }
               trackInfoShoutcast = shoutcastText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               Analytics.logDetail("Audio", "Show Track Info",
                     isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * True for any non-null URL that differs from the last failed one; while lastBadHtml is null
    * every non-null URL counts as new.
    */
   private boolean isNewBadHtml(String html) {
      return (html != null) && !html.equals(lastBadHtml);
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row that is no longer bound, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEvent();
      getString(R.string.Audio193320_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio193320");
   }

   @Override
   public final String[] getActivityClasses() {
      String[] classes = getResources().getStringArray(R.array.activity_000_classes);

      return classes;
   }

   /**
    * Plays the specified track of the current playlist.
    * @param trackIndex index of the track to play
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         // The current index is set before the item lookup. The item comes from the adapter, so
         // with no adapter or no item at that index nothing is sent to the service.
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;

      if (adapter != null) {
         audioItem = adapter.getItem(trackIndex);
      }

      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
               bindRequested = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               refreshPlaybackUi();
            }
         }
      }
   }

   /**
    * Handles selections from the track context menu.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the track index (see onCreateItemContextMenu), and -1 marks items that
      // do not belong to a track.
      int trackIndex = item.getItemId();

      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      Intent intent = null;
      AudioItem selectedItem;

      switch (groupId) {
         // Sound entries first need permission to write system settings; once that is granted,
         // requestStoragePermissionAndSet handles the storage permission and the actual set.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(1, trackIndex);
               } else {
                  requestWriteSettingsPermission(1, trackIndex);
               }
            }
            break;

         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(2, trackIndex);
               } else {
                  requestWriteSettingsPermission(2, trackIndex);
               }
            }
            break;

         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(3, trackIndex);
               } else {
                  requestWriteSettingsPermission(3, trackIndex);
               }
            }
            break;

         case 4:
            if (shareInContextMenu) {
               // Shares the selected track's text, falling back to a TrackLabels label when the
               // item has neither title nor URI.
               String nowPlaying = "";
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     nowPlaying = getListeningToText(audioItem);
                     if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                     }
                     intent = new Intent(android.content.Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;

         case 6:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if (audioItem != null) {
                  // Showing the wait dialog is what starts the fetch, since onPrepareDialog reads
                  // this field.
                  pendingTrackInfoItem = audioItem;
                  showDialog(PLEASE_WAIT_DIALOG);
               }
            }
            break;

         // Downloads the track and plays it afterwards. The play request is wrapped in a
         // PendingIntent that carries the playlist id, the manager's action prefix and a second
         // PendingIntent for reloading the saved playlist. Each PendingIntent gets its own
         // RequestCodes.next() value, so they stay separate system entries.
         case 11:
            if (playlist == null) {
              break;
            }
            selectedItem = playlist.getItem(trackIndex);
            if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
              break;
            }
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String itemTitle = selectedItem.title;
            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
               playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio193320_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
               playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", itemTitle);
            }
            Intent loadIntent = Audio193320_PlaylistManager.createLoadIntent(this, "Audio193320_playlist.json");

            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (playbackIntent == null) {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               break;
            }
            // The bound cache service is called directly; without it the same download is
            // requested through a DOWNLOAD intent.
            if (audioCacheService != null) {
               audioCacheService.download(selectedItem.uri, false, true, playbackIntent);
            } else {
               Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
               downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
               downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playbackIntent);
               startService(downloadIntent);
            }
            getAnalyticsEvent();
            getString(R.string.Audio193320_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193320");
            break;

         // Download only, with no auto-play; live streams and non-downloadable items are skipped.
         case 12:
            if (playlist == null) {
              break;
            }
            selectedItem = playlist.getItem(trackIndex);
            if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
              break;
            }
            if (audioCacheService == null) {
               Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
               serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
               startService(serviceIntent);
            } else {
               audioCacheService.startDownload(selectedItem.uri);
            }
            break;

         case 13:
            if (playlist == null || audioCacheService == null) {
               break;
            }
            selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
               audioCacheService.cancelDownload(selectedItem.uri);
            }
            break;

         case 14:
         case 15:
            playTrack(trackIndex);
            getAnalyticsEvent();
            getString(R.string.Audio193320_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193320");
            break;

         case 16:
            if (audioService != null && playlist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // Pause and stop are sent only when this playlist is the service's and the index is
               // its current one.
               boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);

               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(intent);
               }
            }
            break;

         case 17:
            if (audioService != null && playlist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);

               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(intent);
               }
            }
            break;

         // Restart from the beginning. The current track is sought to 0 and its saved progress
         // reset; for any other track only the saved progress is reset. The list is redrawn when
         // something changed.
         case 18:
            boolean positionChanged = false;

            if (audioService != null && playlist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex);

               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                  }
                  positionChanged = true;
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                     positionChanged = true;
                  }
               }
               if (positionChanged) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Deletes the cached copy, directly when the cache service is bound and by a DELETE
         // intent otherwise.
         case 19:
            if (playlist == null) {
               break;
            }
            selectedItem = playlist.getItem(trackIndex);
            if (selectedItem == null) {
               break;
            }
            if (audioCacheService == null) {
               intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
               startService(intent);
            } else {
               audioCacheService.deleteItem(selectedItem.uri);
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * One Toast is reused, so quick repeated presses replace the text instead of stacking messages.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Type codes are 1 ringtone, 2 notification sound, 4 alarm sound, matching getSoundTypeName.
    * External storage must be mounted, live streams are refused, and a ringtone needs a phone
    * radio. The item and its folder are then handed to SetRingtoneService.
    */
   private void setAsSound(int track, int type) {
      if (isExternalStorageMounted()) {
         AudioItem audioItem = null;

         if (playlist != null) {
            if (playlist.isValidIndex(track)) {
               audioItem = playlist.getItem(track);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhone() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent serviceIntent = new Intent(this, SetRingtoneService.class);

               serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
               serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
               startService(serviceIntent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int type) {
      int nameId;

      switch (type) {
         case 4:
            nameId = R.string.alarm_sound;
            break;
         case 2:
            nameId = R.string.notification_sound;
            break;
         case 1:
            nameId = R.string.ringtone;
            break;
         default:
            // Any code other than 1, 2 or 4 throws, so callers must map the alarm menu group 3 to
            // 4 before calling.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(nameId);
   }

   /**
    * API 23 specific permission for writing ringtones. In older APIs just return true.
    * @return true if we have permission to write ringtones on this device.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private  static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private boolean hasPhone() {
      TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as having a phone.
      return (telMgr == null
            || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * Requests the storage permission if needed, then sets the track as the chosen sound.
    */
   private void requestStoragePermissionAndSet(int type, int trackIndex) {
      // Stored first so that the asynchronous permission result or the rationale dialog can still
      // find the request. The type doubles as the permission request code.
      pendingPermissionRequest = type;
      pendingPermissionTrack = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio193320.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                              break;
                           default:
                              pendingPermissionRequest = -1;
                              pendingPermissionTrack = -1;
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionRequest = -1;
                              pendingPermissionTrack = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           pendingPermissionRequest = -1;
                           pendingPermissionTrack = -1;
                        }
                  });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Permission already granted: the menu group maps straight to a sound type (3 becomes 4)
         // and the pending request is cleared.
         switch (type) {
            case 1:
               setAsSound(trackIndex, 1);
               break;
            case 2:
               setAsSound(trackIndex, 2);
               break;
            case 3:
               setAsSound(trackIndex, 4);
               break;
            default:
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Asks the user to allow this app to write system settings.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex) {
      // Opens the system write-settings screen for this package; the result comes back to
      // onActivityResult with code 50, which continues the pending request.
      pendingPermissionRequest = type;
      pendingPermissionTrack = trackIndex;
      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.solsarix.bible.luther");

                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     pendingPermissionRequest = -1;
                     pendingPermissionTrack = -1;
                  }
            });
   }

   /**
    * Hands a newly loaded playlist to the audio service, keeping the service's current track.
    */
   private void setPlaylistFromBroadcast(final Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            // Called before the playlists are compared.
            Playlist.prepare();
            // isIdentical is tested against the activity's playlist, which callers have already
            // replaced with the new one. When they differ and the service plays some other
            // playlist, the method returns without touching the service.
            if (!servicePlaylist.isIdentical(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();

               // The service's current index is trusted only if its item matches the service's
               // current item. Otherwise the item is looked up in the new playlist, first by
               // identity and then by URI. Example: the playing track was at index 4 and is at
               // index 6 in the reloaded list, so index 6 becomes current.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playback state before it is handed over.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

}
