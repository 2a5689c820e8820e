package com.solsarix.bible.luther;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and, through PlaylistAdapter,
 * receives row clicks and builds row context menus, so every user action ends in a method of this
 * class.
 */
public class Audio193338 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuCreator {

   /**
    * Created in onCreate; the adapter is attached later by refreshList, so until a playlist exists
    * getAdapter() returns null and every caller checks for that.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Passed to TrackLabels.getLabel to build the share text when no other text could be built.
    */
   int trackIndex = -1;
   /**
    * True while the track-info dialog is open; set by showTrackInfo and the metadata callback,
    * cleared by the dialog's OK and cancel handlers, and saved across restarts so the dialog can
    * be rebuilt.
    */
   boolean showingTrackInfo;

   /**
    * Keys for extras sent to AudioService and the cache service; they form the contract with those
    * services, so a changed string breaks the exchange silently.
    */
   private static final   String EXTRA_PREFIX = "com.solsarix.bible.luther.extra";

   private static final   String EXTRA_TRACK_INDEX = EXTRA_PREFIX + ".TRACK_INDEX";
   private static final   String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + ".PLAYER_TYPE";
   private static final   String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + ".PLAYLIST_ID";
   private static final   String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + ".PLAYLIST_MANAGER_PREFIX";
   private static final   String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + ".PLAYLIST_LOAD_INTENT";
   private static final   String EXTRA_TITLE = EXTRA_PREFIX + ".TITLE";
   private static final   String EXTRA_SEEK_POSITION = EXTRA_PREFIX + ".SEEK_POSITION";
   private static final   String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";
   private static final   String EXTRA_STATE = EXTRA_PREFIX + ".STATE";
   private static final   String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + ".NOW_PLAYING_TEXT";
   private static final   String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";
   private static final   String EXTRA_AUTOPLAY = EXTRA_PREFIX + ".AUTOPLAY";
   private static final   String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + ".AUTOPLAY_INTENT";

   /**
    * Actions understood by AudioService; ACTION_START is used only for binding and ACTION_PLAY
    * only inside the download-and-play PendingIntent.
    */
   private static final   String INTENT_PREFIX = "com.solsarix.bible.luther";
   private static final   String AUDIO_SERVICE_INTENT_PREFIX = INTENT_PREFIX + ".audio.action";

   private static final   String ACTION_PLAY         = AUDIO_SERVICE_INTENT_PREFIX + ".PLAY";
   private static final   String ACTION_START        = AUDIO_SERVICE_INTENT_PREFIX + ".START";

   /**
    * Broadcasts sent by AudioService and registered for AudioServiceReceiver in onStart.
    */
   private static final   String BROADCAST_PREFIX                   = INTENT_PREFIX + ".broadcast";
   private static final   String BROADCAST_STATE_CHANGED            = BROADCAST_PREFIX + ".STATE_CHANGED";
   private static final   String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED";
   private static final   String BROADCAST_POSITION_CHANGED         = BROADCAST_PREFIX + ".POSITION_CHANGED";
   private static final   String BROADCAST_TRACK_CHANGED            = BROADCAST_PREFIX + ".TRACK_CHANGED";
   private static final   String BROADCAST_ERROR                    = BROADCAST_PREFIX + ".ERROR";

   /**
    * Manager actions and broadcasts carry this class's name, so each audio screen talks only to
    * its own playlist manager.
    */
   private static final   String PLAYLIST_MANAGER_PREFIX       = INTENT_PREFIX + ".Audio193338.PlaylistManager";
   private static final   String ACTION_PLAYLIST_LOAD          = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
   private static final   String ACTION_PLAYLIST_SAVE          = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
   private static final   String ACTION_PLAYLIST_EXPAND        = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
   private static final   String BROADCAST_PLAYLIST_LOADED     = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
   private static final   String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final   String BROADCAST_PLAYLIST_SAVED      = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
   private static final   String BROADCAST_PLAYLIST_EXPANDED   = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
   private static final   String BROADCAST_PLAYLIST_ERROR      = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

   /**
    * Extras read by the playlist manager; unlike the actions above, this prefix carries no class
    * name.
    */
   private static final   String PLAYLIST_EXTRA_PREFIX         = INTENT_PREFIX + ".PlaylistManager.extra";
   private static final   String EXTRA_FILENAME                = PLAYLIST_EXTRA_PREFIX + ".FILENAME";
   private static final   String EXTRA_MAX_AGE_MILLISECS       = PLAYLIST_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
   private static final   String EXTRA_FILES_RES_ID            = PLAYLIST_EXTRA_PREFIX + ".FILES_RES_ID";
   private static final   String EXTRA_TITLES_RES_ID           = PLAYLIST_EXTRA_PREFIX + ".TITLES_RES_ID";
   private static final   String EXTRA_DESCRIPTIONS_RES_ID     = PLAYLIST_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
   private static final   String EXTRA_TRACK_TYPES_RES_ID      = PLAYLIST_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
   private static final   String EXTRA_SAVE_AFTER_EXPANDING    = PLAYLIST_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
   private static final   String EXTRA_STATUS                  = PLAYLIST_EXTRA_PREFIX + ".STATUS";

   /**
    * Broadcasts and extras shared with SetRingtoneService; setAsSound sends the three extras.
    */
   private static final   String RINGTONE_PREFIX               = INTENT_PREFIX + ".SetRingtoneService";
   private static final   String BROADCAST_RINGTONE_SET        = RINGTONE_PREFIX + ".RINGTONE_SET";
   private static final   String BROADCAST_RINGTONE_ERROR      = RINGTONE_PREFIX + ".ERROR";
   private static final   String EXTRA_AUDIO_ITEM              = RINGTONE_PREFIX + ".AUDIO_ITEM";
   private static final   String EXTRA_AUDIO_FOLDER            = RINGTONE_PREFIX + ".AUDIO_FOLDER";
   private static final   String EXTRA_RINGTONE_TYPE           = RINGTONE_PREFIX + ".RINGTONE_TYPE";

   /**
    * Used only when the cache service is not bound; once bound, the same work is done by direct
    * calls.
    */
   private static final   String ACTION_CACHE_DOWNLOAD         = INTENT_PREFIX + ".AudioCache.action.DOWNLOAD";
   private static final   String ACTION_CACHE_DELETE           = INTENT_PREFIX + ".AudioCache.action.DELETE";

   /**
    * Holds REPEAT_MODE and PLAYLIST_MODE; the scroll position lives in the separate per-activity
    * preferences from getPreferences.
    */
   private static final String PREFS_NAME              = "com.solsarix.bible.luther.AudioActivity";
   /**
    * The file the manager loads from, saves to and writes after expanding.
    */
   private static final String PLAYLIST_FILENAME       = "Audio193338_playlist.json";

   /**
    * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   private static boolean initialized = true;
   /**
    * Set by applyColors(int, int) and painted onto the music controls bar.
    */
   private        int     backgroundColor;
   /**
    * Vertical scroll offset of the track-info text, saved in onSaveInstanceState and reapplied in
    * onPrepareDialog after the dialog is laid out.
    */
   int       trackInfoScrollY;

   /**
    * Contents of the track-info dialog; filled before showDialog(2), saved and restored so
    * onPrepareDialog can fill a recreated dialog without fetching again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Static, so one gate is shared by every instance of this screen.
    */
   private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

   /**
    * Taken from the binder in onServiceConnected; it stays null until the first connection, so
    * every use checks it first.
    */
   private AudioService         audioService;
   /**
    * The row whose info is being fetched; non-null means a fetch is in progress, which
    * onSaveInstanceState records so onCreate restarts it.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata task; cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask       trackInfoTask;
   /**
    * Each receiver field is non-null exactly while it is registered: onStart registers only when
    * null and onStop unregisters and nulls it, so repeated starts never register twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver  setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager                 localBroadcastManager;
   /**
    * The list this screen shows; replaced when the manager broadcasts a loaded or expanded list,
    * and possibly by the service's own list in onServiceConnected.
    */
   private Playlist                   playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private PendingTask pendingTask;
   /**
    * Cancelled and dropped in onStop.
    */
   private   CacheSyncTask              cacheSyncTask;
   /**
    * The stream URL whose status page last failed; such a URL is not queried again. volatile makes
    * a write from another thread visible to the UI thread.
    */
   volatile String          lastBadHtml;

   /**
    * True when the resource arrays need expanding by the manager; then the list is loaded and
    * saved through PLAYLIST_FILENAME rather than built directly.
    */
   private boolean          playlistExpandable;
   /**
    * When set, track 0 plays once both the list and the service are present; refreshList and
    * onServiceConnected each clear it after acting on it.
    */
   private boolean          autoPlayPending;
   private boolean                                  retainingInstance;

   /**
    * View references are looked up lazily and re-looked up after onStop nulls some of them, so
    * each setter checks for null before and after findViewById.
    */
   private SeekBar   seekBar;

   private TextView  currentTimeView;
   private TextView  totalTimeView;
   private TextView  trackTitleView;

   private ImageButton  playButton;
   private ImageButton  pauseButton;

   /**
    * The refresh action item, null whenever the menu lacks it. showRefreshProgress remembers a
    * request to animate made before the menu existed, and needRefreshAction decides whether the
    * item is kept.
    */
   private MenuItem refreshItem;
   private boolean  showRefreshProgress;
   private boolean  needRefreshAction;

   /**
    * A sound request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
    * the row. -1 means none; each outcome resets both.
    */
   private int      pendingType    = -1;
   private int      pendingPosition = -1;

   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Reused by showToast so a new message replaces the one on screen.
    */
   private Toast    toast = null;
   /**
    * Defaults used until applyColors resolves the toolbar theme colors.
    */
   private int      primaryColor = 0xDFFFFFFF;
   private int      secondaryColor = 0xDFFFFFFF;
   /**
    * The last title written by setTrackTitle, kept even when no view exists; several branches
    * compare it with the no_track text before deciding whether to overwrite it.
    */
   private String   statusText;

   /**
    * -1 means "take the text color of the toolbar theme"; if the theme attribute is missing,
    * primaryColor keeps its previous value. The secondary color comes from the theme via
    * getSecondaryColor, or equals primary without a theme. Primary tints the transport buttons,
    * title and times; secondary tints the shuffle and repeat indicators, which the update
    * indicator methods later retint by mode.
    */
   private void applyColors(int newPrimaryColor) {

      if (newPrimaryColor == -1) {
         int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (attr != 0) {
            newPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            this.primaryColor = newPrimaryColor;
         }
      } else {
         this.primaryColor = newPrimaryColor;
      }
      secondaryColor = primaryColor;
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
      }
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryColor);
      }

      TextView time = (TextView)findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(primaryColor);
      }

      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
         totalTime.setTextColor(primaryColor);
      }
   }

   /**
    * The first argument is used as a background color for the controls bar, with -1 leaving the
    * background unchanged; the text and icon colors are always reapplied.
    */
   @Override
   protected final void applyColors(int requestCode, int newPrimaryColor) {
      if (requestCode != -1) {
         backgroundColor = requestCode;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(backgroundColor);
         }
      }

      applyColors(newPrimaryColor);
   }

   /**
    * bindRequested is set when bindService is called and serviceBound when the connection arrives;
    * onStart binds only if neither is set and onStop unbinds if either is.
    */
   private boolean  serviceBound       = false;
   private boolean  bindRequested      = false;

   /**
    * Gate the matching context-menu entries and handlers; with these values a row's menu offers
    * only track info and share.
    */
   private boolean  showRingtoneMenu   = false;
   private boolean  showNotificationMenu = false;
   private boolean  showAlarmMenu      = false;
   private boolean  showShareMenu      = true;
   private boolean  showShareAction    = true;

   /**
    * Toggled on each blink tick; false means the next tick hides the time.
    */
   private boolean  blinkVisible       = false;

   /**
    * Created with the activity, so it posts to the UI thread; showTrackInfo and the dialog code
    * use it to run dialog work there.
    */
   private final Handler handler = new Handler();

   private int      lastRotation = -1;

   /**
    * Row to start playing, from the intent extra "AutoPlayTrack" or saved state; -1 means none,
    * and it is consumed once by refreshList or onServiceConnected.
    */
   private int      autoPlayTrack = -1;

   private AudioCacheService   cacheService;
   private boolean             cacheBound;

   /**
    * show means "playing": true shows pause and hides play. It is forced false when the service is
    * playing another list, so this screen never shows a pause button for someone else's playback.
    */
   private void updatePlayButtons(boolean show) {

      show = show && isCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (show) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (show) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * If the menu is not built yet, the request is only remembered in showRefreshProgress;
    * onCreateOptionsMenu replays it once refreshItem exists.
    */
   private void startRefreshAnimation() {
      showRefreshProgress = true;
      if (refreshItem != null) {
         showRefreshProgress = false;
         MenuItemCompat.expandActionView(refreshItem);
      }
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      showRefreshProgress = false;
   }

   /**
    * False for null and for the URL that last failed, which keeps the stream-info fetch from being
    * repeated against a page known to be unusable.
    */
   private boolean isNotLastBad(String html) {
      return (html != null && !html.equals(lastBadHtml));
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Runs on the UI thread after bindService; takes the service from the binder's reference,
    * refreshes the controls, then reconciles the service's list with this screen's list and
    * handles any pending autoplay.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         ServiceBinder logicService = (ServiceBinder) binder;

         audioService = (AudioService) logicService.serviceRef.get();
         serviceBound = true;

         // Called before the list sync so controls reflect the service as it stands; the later
         // branches only change the list and may start playback.
         updateServiceUi();

         // A paused track on this list resumes the blinking time display, as AudioServiceReceiver
         // does on a Paused broadcast.
         if (audioService != null) {
            if (isCurrentPlaylist()) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
            }
         }

         // If not already set, sync playlist with service
         if (playlist != null) {

            if (audioService != null) {

               Playlist playlist = audioService.getPlaylist();

               // A fresh service with no list receives this screen's list with its position reset
               // and auto-resume off.
               if (playlist == null || playlist.size() == 0) {

                  audioService.setPlaylist(Audio193338.this.playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

               } else if (Audio193338.this.playlist.isSamePlaylist(playlist)) {

                  // When the service already holds the same list, this screen adopts the object
                  // the service returned, so the current index and player state shown match the
                  // service, and the adapter is rebound to it.
                  Audio193338.this.playlist = playlist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }

               // && binds tighter than ||, so this reads "stopped, or paused on another list"; a
               // track already playing or paused on this list is left alone. Either way the
               // request is consumed so a reconnect does not replay it.
               if (autoPlayTrack >= 0) {
                  if (audioService.isStopped() || audioService.isPaused() && !Audio193338.this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               } else if (autoPlayPending) {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         // Refreshed after the sync because the shown modes come from preferences first and then
         // from whichever list is now set.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());

      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag drops here; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   /**
    * The shared cache file is selected before this screen's own cache file is passed to
    * mergeAndDelete, so downloads tracked per screen end up in one store.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {

         ServiceBinder logicService = (ServiceBinder) binder;

         cacheService = (AudioCacheService) logicService.serviceRef.get();
         cacheBound = true;

         cacheService.selectCacheFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio193338_cache.dat");

      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Dropping pendingTask keeps work meant for the lost service from being used later.
         cacheBound = false;
         pendingTask = null;
      }
   };

   /**
    * Registered in onStart for the five AudioService broadcasts. Everything is ignored while the
    * service plays another list, so another screen's playback never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isCurrentPlaylist()) {
            return;
         }

         if (BROADCAST_STATE_CHANGED.equals(action)) {
            // valueOf needs the exact name of a PlaybackState constant; a null extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            String state = intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Playing re-reads duration, position and title from the service and shows the
               // pause button with a steady time.
               case Playing:
                  updateServiceUi();
                  updatePlayButtons(true);
                  stopBlink();
                  break;
               // Paused keeps the position on screen and makes it blink.
               case Paused:
                  updatePlayButtons(false);
                  startBlink();
                  break;
               // Preparing shows the new title at once and resets the bar and time to zero before
               // the duration is known.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // The seek bar may have been dropped in onStop, so it is looked up again. The title
               // is cleared unless it shows the no_track text, which is kept.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayButtons(false);
                  stopBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            // Rows show per-track state, so the whole list is redrawn on every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if (BROADCAST_POSITION_CHANGED.equals(action)) {

            // Position broadcasts before updateServiceUi has found the seek bar are dropped; a
            // missing extra counts as 0. TimeFormatter turns the position into the text shown,
            // such as "0:00" at zero.
            if (seekBar != null) {
               int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(position);

               setCurrentTime(TimeFormatter.format(position));
            }
         } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

            String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            // An empty or missing text becomes the no_track text. While stopped, any other text is
            // blanked unless the title already shows no_track.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
            }

            setTrackTitle(text);
         } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

         } else if (BROADCAST_ERROR.equals(action)) {
            // A failure message takes the place of the title; a missing message leaves the title
            // as it is.
            String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   /**
    * The intent carries only the file name; the list itself is handed over through the manager's
    * static setter, which must happen before startService.
    */
   private void savePlaylist() {
      Intent           intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio193338_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      Audio193338_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * blinkVisible starts false, so the first tick hides the time, the second shows it, and so on
    * while the timer runs.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Leaves the time visible on stopping; does nothing if the time view has not been looked up
    * yet.
    */
   private void stopBlink() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTrackTitle(String text) {
      // Recorded even when no view exists yet, so later checks against the no_track text still see
      // the latest title.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void restoreListPosition() {
      // Reads the row saved by saveListPosition from the per-activity preferences; with nothing
      // saved it scrolls to row 0.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * loadRepeatMode falls back to OFF itself and returns null only without preferences, so a
    * stored or default preference value wins; the list's and service's own modes are used only in
    * that null case.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same order as getRepeatMode: stored preference, else the list's mode, else the service's,
    * else SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode      repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // A stored name that is not a RepeatMode constant makes valueOf throw
         // IllegalArgumentException.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode      shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Same as the repeat mode, under the key "PLAYLIST_MODE".
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex;

         // -1 means no row is fully visible, for example with an empty list, and is stored as row
         // 0.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);

               if (playlist != null) {
                  // Also records the list's player state and current index; commit writes
                  // synchronously before onPause returns.
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }
   }

   /**
    * Load the playlist from permanent storage.
    * @param maxAgeMillisecs maximum age in milliseconds
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      // The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      // onCreate passes one day normally and 0 when track info is being restored.
      Intent            intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio193338_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

      startService(intent);
   }

   /**
    * True when there is no TelephonyManager or the device has a phone radio; used to hide and
    * refuse the ringtone action on other devices.
    */
   private boolean isPhone() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The same listener serves OK and Cancel; it tells them apart by the which argument.
    */
   private void showAlertDialog(final String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {

      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Before Android 6.0 there is no separate write-settings permission, so writing is taken as
    * allowed.
    */
   private boolean canWriteSettings() {
      boolean writeEnabled = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         writeEnabled = Settings.System.canWrite(this);
      }
      return writeEnabled;
   }

   /**
    * Second step of setting a sound, after write settings are allowed. The menu type doubles as
    * the permission request code, so onRequestPermissionsResult can tell which sound was asked for
    * while the row waits in pendingPosition.
    */
   private void requestSoundPermission(int type, final int position) {

      pendingType = type;
      pendingPosition = position;

      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // When a rationale is due, the request is made only after the user accepts the
            // explanation; declining or cancelling drops the pending request.
            showAlertDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio193338.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          pendingType);
                                        break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                  }
                               }
                            },
                            new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                  pendingType = -1;
                                  pendingPosition = -1;
                               }
                            });

         } else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
         }
      } else {
         // We have permission
         switch (type) {
            case 1:
               setAsSound(position, 1);
               break;
            case 2:
               setAsSound(position, 2);
               break;
            case 3:
               setAsSound(position, 4);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingPosition = -1;
      }
   }

   /**
    * First step when the system denies writing settings: explain, then open the system screen for
    * this package with request code 50; onActivityResult continues from there.
    */
   private void requestWriteSettings(int type, final int position) {

      pendingType = type;
      pendingPosition = position;

      showAlertDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                  startActivityForResult(intent, 50);
                                  break;
                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                            }
                         }
                      },
                      new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                         }
                      });
   }

   /**
    * Request codes 1 to 3 are the menu types from requestSoundPermission; the row comes from
    * pendingPosition because the result does not carry it. The pending request is cleared after
    * any result, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {

      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, 1);
            }
            break;
         }
         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, 2);
            }
            break;
         }
         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPosition, 4);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingType = -1;
      pendingPosition = -1;
   }

   /**
    * Back from the write-settings screen: with the permission now granted and a request pending,
    * the storage-permission step runs next; otherwise the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {

      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingPosition != -1) {
               requestSoundPermission(pendingType, pendingPosition);
            }
         } else {
            pendingType = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Takes sound types 1, 2 and 4, not menu types; a menu type of 3 reaching here throws
    * IllegalArgumentException.
    */
   private String getSoundName(int type) {
      switch (type) {
         case 1:
            return getString(R.string.ringtone);
         case 2:
            return getString(R.string.notification_sound);
         case 4:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
   }

   /**
    * The item id is the row position and the group id the action, as added by
    * onCreateItemContextMenu. Handled groups return true even when their guards made them do
    * nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();

      if (position != -1) {

         Intent intent = null;
         switch (item.getGroupId()) {

            // Write-settings permission is checked first and storage permission second; each
            // missing one is asked for before setAsSound runs.
            case 1: /* Set as ringtone. */
               if (showRingtoneMenu) {
                  if (canWriteSettings()) {
                     requestSoundPermission(1, position);
                  } else {
                     requestWriteSettings(1, position);
                  }
               }
               break;
            case 2: /* Set as notification sound. */
               if (showNotificationMenu) {
                  if (canWriteSettings()) {
                     requestSoundPermission(2, position);
                  } else {
                     requestWriteSettings(2, position);
                  }
               }
               break;
            case 3: /* Set as alarm sound. */
               if (showAlarmMenu) {
                  if (canWriteSettings()) {
                     requestSoundPermission(3, position);
                  } else {
                     requestWriteSettings(3, position);
                  }
               }
               break;
            case 4: /* Share. */
               if (showShareMenu) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String text = buildListeningText(audioItem);
                        // With no title or URL to share, the text falls back to the listening_to
                        // string with the track label.
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6: /* Track info. */
               // Stores the row and shows the progress dialog; onPrepareDialog for dialog 3 starts
               // the actual fetch.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     trackInfoItem = audioItem;
                     showDialog(3 /*progress-dialog*/);
                  }
               }
               break;
            case 11:  /* Download and play */
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // Live streams and items that cannot be downloaded are skipped without a
                  // message.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                     // Each PendingIntent gets its own request code from RequestCodes.next; with
                     // equal codes, intents differing only in extras would be matched to one
                     // PendingIntent and one track's extras would be lost.
                     int requestCode = RequestCodes.next();

                     Playlist           playlist      = this.playlist;
                     String             title         = audioItem.title;

                     Intent audioIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);

                     audioIntent.putExtra(EXTRA_TRACK_INDEX, position);
                     audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                     if (playlist != null) {
                        audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     }
                     audioIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio193338_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        audioIntent.putExtra(EXTRA_TITLE, title);
                     }

                     // The load intent lets the service reload this list from PLAYLIST_FILENAME
                     // when it fires the play request later.
                     Intent loadIntent = Audio193338_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                     audioIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                     if (pendingIntent != null) {
                        // The cache service fires pendingIntent after the download, which plays
                        // the row. When unbound, the same request is sent as a DOWNLOAD intent
                        // with autoplay on.
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                           Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                           cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                           cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                           cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                           startService(cacheIntent);
                        }
                        getEventName();
                        getString(R.string.Audio193338_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193338");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case 12: /* Download */
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // Download without playing; the same live-stream and downloadable checks apply
                  // as for download-and-play.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (cacheService == null) {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY, false);

                        startService(cacheIntent);
                     } else {
                        cacheService.startDownload(audioItem.uri);
                     }
                  }
               }
               break;
            case 13:  /* Cancel download */
               if (playlist != null) {
                  // Cancelling needs a bound cache service; the intent route is not used here.
                  if (cacheService != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                     }
                  }
               }
               break;
            case 14:  /* Play */
            case 15:
               playTrack(position);
               getEventName();
               getString(R.string.Audio193338_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio193338");
               break;
            case 16:  /* Pause */
               // Acts only when the row is the service's current track on this same list; any
               // other row leaves playback untouched.
               if (audioService != null && playlist != null
                   && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(intent);
               }
               break;
            case 17:  /* Stop */
               if (audioService != null && playlist != null
                   && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(intent);
               }
               break;
            case 18:  /* Rewind */
               // For the current track on this list the service seeks to 0 and the stored progress
               // is reset; for another row only the stored progress is reset, which needs a bound
               // cache service.
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                     }
                     changed = true;
                  } else if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getItemUri(position), 0);
                     changed = true;
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:  /* Delete download */
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // Deletes the downloaded copy, by intent when the cache service is not bound
                     // and directly when it is.
                     if (cacheService == null) {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null,
                                                        getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);

                        startService(cacheIntent);
                     } else {
                        cacheService.deleteItem(audioItem.uri);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onStart() {
      super.onStart();

      // Re-read on every start so a changed preference takes effect when the screen returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // bindService connects later, so the rest of this method may run with audioService still
      // null; onServiceConnected finishes the setup.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
         intent.putExtra(EXTRA_PLAYER_TYPE, 0);
         // The cache service is bound together with the audio service and unbound together in
         // onStop.
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound beside it, so downloads and deletions go to it directly.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Registering local broadcast receivers
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
         filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(BROADCAST_POSITION_CHANGED);
         filter.addAction(BROADCAST_TRACK_CHANGED);
         filter.addAction(BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
         filter.addAction(BROADCAST_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_SAVED);
         filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(BROADCAST_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Shows the idle controls if the service is not connected yet; onServiceConnected calls it
      // again once it is.
      updateServiceUi();
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable list is written back on leaving, unless the manager is already saving or
      // expanding it.
      if (playlistExpandable) {
         if (!Audio193338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding from the service
      boolean bindPending = bindRequested;
      if (serviceBound || bindPending) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound || bindPending) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Un-registering local broadcast receivers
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

      // Dropped so the next updateServiceUi and setTrackTitle look the views up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }


   @Override
   public void onPause() {
      super.onPause();

      // Saved here, rather than in onStop, so the scroll position is kept even when the activity
      // is only paused.
      saveListPosition();

      retainingInstance = false;
   }

   /**
    * Method to playTrack music according to required index
    *
    * @param index Track's index to playTrack
    */
   private void playTrack(final int index) {
      // The current index changes even when nothing can be sent; playback starts only with an
      // adapter row at that index and a connected service.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

      if (audioItem != null) {
         if (audioService != null) {
            // The service receives this screen's list before the play intent, so the index refers
            // to these rows.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Dropping the view lets updateServiceUi, which checks for a null view, replace the
            // title with the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
               bindRequested = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateServiceUi();
            }
         }
      }
   }

   /**
    * Two outcomes: without a service, or while it plays another list, the controls are reset to
    * idle and disabled; otherwise they mirror the service's duration, position, title and play
    * state. The seek bar is looked up again on every call.
    */
   private void updateServiceUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when the view was dropped, nothing was shown, or it
               // shows the no_track text, so an error message stays visible.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               // -1 means the service has no position, which shows as zero.
               if (position != -1) {
                  seekBar.setProgress(position);

                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }

               // Starts the once-per-second progress updates, which stop by themselves when
               // playback stops.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only on this list's playback; the time text follows
                  // the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayButtons(audioService.isPlaying());
         }
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getString(R.string.Audio193338_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio193338");
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu) {
               if (isPhone()) {
                  menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
               }
            }

            if (showNotificationMenu) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is always shown as an action; without showShareAction it is removed.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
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

      // refreshItem exists only while the refresh action is wanted; a request to animate made
      // before the menu was built is replayed here.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (showRefreshProgress) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Runnable method to check progress of seekbar while running
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reschedules itself every second while the service reports playing, and stops once it
         // does not; updateServiceUi starts it again.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();

               if (position != -1) {
                  seekBar.setProgress(position);

                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Receives the manager's answers to load, expand and save requests started by loadPlaylist,
    * expandPlaylist and savePlaylist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

            boolean      syncPlaylist;

            // Computed before playlist is replaced below, so it compares the service's list with
            // the list this screen showed until now. True when a service is bound and it either
            // holds no list or holds one that isSamePlaylist the old list. If this moves below the
            // assignment, a service playing another screen's list would have that list
            // overwritten.
            syncPlaylist = !(audioService == null
                             || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));

            // The modes come from preferences first, so the user's stored shuffle and repeat
            // settings override whatever the loaded file holds.
            Playlist.RepeatMode          repeatMode   = getRepeatMode();
            Playlist.ShuffleMode         shuffleMode  = getShuffleMode();

            // The loaded list is handed over through the manager's static getter; a null result
            // leaves the current list and screen unchanged.
            Playlist     loadedList = Audio193338_PlaylistManager.getCurrentPlaylist();

            if (loadedList != null) {
               playlist = loadedList;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service's current track is carried onto the new list before the rows are
               // redrawn, so the playing row stays marked.
               syncPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded list is written back at once with the modes just applied.
               savePlaylist();

               // syncPlaylist was computed against the old list, so the service gets the new list
               // only if it held nothing or this screen's list.
               if (syncPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updateServiceUi();

               if (audioService != null) {
                  if (isCurrentPlaylist()) {
                     if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                     }
                  }
               }
            }

         } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {

            // Without a saved copy, the list is rebuilt from the resource arrays instead.
            expandPlaylist();

         } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

            boolean     syncPlaylist;

            // Same check as for a loaded list, made before the list is replaced.
            syncPlaylist = !(audioService == null
                             || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode          repeatMode   = getRepeatMode();
            Playlist.ShuffleMode         shuffleMode  = getShuffleMode();

            Playlist     loadedList = Audio193338_PlaylistManager.getCurrentPlaylist();

            if (loadedList != null) {
               playlist = loadedList;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // No savePlaylist here, since expandPlaylist asked the manager to save after
               // expanding.
               if (syncPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The refresh animation stops whether or not an expanded list arrived.
            stopRefreshAnimation();

         } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

         } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {

            String statusText = intent.getStringExtra(EXTRA_STATUS);
            if (statusText != null) {
               // Only ERROR_EXPANDING has an effect; an unknown status name makes valueOf throw.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Moves the service's current-track position onto a newly loaded list and then installs that
    * list in the service. A service playing a different list that is not identical to this
    * screen's list is left untouched by the early return.
    */
   private void syncPlaylistToService(Playlist newPlaylist) {

      if (audioService != null && newPlaylist != null) {

         Playlist     selectedList = audioService.getPlaylist();

         if (selectedList != null) {
            Playlist.prepare();
            if (!selectedList.isIdentical(playlist)) {
               if (!selectedList.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's list index is used as is when it still points at the service's
               // current item. Otherwise the item is searched in the new list, first as an item
               // and then by URI; for example, an item found at index 5 becomes the new list's
               // current index 5.
               int index = selectedList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(selectedList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     index = newPlaylist.indexOf(audioItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1, or one outside the new list, leaves the new list's current index
               // as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state so rows show the right playing
            // or paused marks.
            newPlaylist.playerState = audioService.getState();
         }

         // Reached both when the service had no list and after the position carry-over; startPosition
         // is reset in every case.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   private void refreshList() {

      // Before onCreate has set up the recycler view there is nothing to refresh.
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         // The first call creates the adapter with this activity as row-click listener and
         // context-menu creator; later calls only rebind the list.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193338));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Without the service the autoplay request stays set, and onServiceConnected handles it
      // instead.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean syncPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Autoplay starts only while the service is stopped, or paused on another list. The
            // requested track is consumed whether or not it plays.
            if (audioService.isStopped() || (audioService.isPaused() && !syncPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Without a requested row or pending flag there is nothing more to do.
            if (!autoPlayPending) {
               return;
            }
            boolean syncPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !syncPlaylist)) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Registered in onStart for the ringtone service's two broadcasts; both branches take no
    * action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (BROADCAST_RINGTONE_SET.equals(action)) {

         } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

         }
      }
   }

   /**
    * Reconciles the cache service's records for every row with the files on disk and with the
    * service's playback, off the UI thread. It returns true when any record changed, and
    * onPostExecute then redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask {

      /**
       * Read by doInBackground without a null check, so it must be set before the task is
       * executed.
       */
      Audio193338 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean updated = false;

         if (activity.playlist != null && activity.cacheService != null) {
            boolean        keepDownload;
            boolean        queueDownloads;

            // Read once per run so every row is judged by the same settings.
            keepDownload = CachePreferences.isCacheEnabled();
            queueDownloads = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {

               // When the service plays another list, currentItem is AudioItem.empty(), so no row
               // matches and no row is marked as playing.
               boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int itemCount = activity.playlist.size();

               for (int index = 0; index < itemCount && !isCancelled(); index++) {

                  AudioItem audioItem = activity.playlist.getItem(index);

                  if (audioItem != null) {
                     String url = audioItem.uri;
                     boolean currentItemMatches = audioItem.isSameAs(currentItem);

                     if (activity.cacheService.hasItem(url)) {

                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // A record marked downloaded loses the mark when caching is off or the
                        // file is gone. A record in DOWNLOADED state without the mark regains it
                        // when the file exists, and is reset to NONE otherwise.
                        if (cacheItem.downloaded) {
                           if (!(keepDownload && cacheFileExists(activity, cacheItem.fileName))) {
                              activity.cacheService.setItemDownloaded(url, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepDownload && cacheFileExists(activity, cacheItem.fileName)) {
                              activity.cacheService.setItemDownloaded(url, true);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }

                        switch (cacheItem.state) {
                           // Queued rows start downloading only when auto-download is enabled, and
                           // never for live streams.
                           case QUEUED:
                              if (queueDownloads) {
                                 if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri);
                                 }
                              }
                              break;
                           case PLAYING:
                           case STREAMING:
                              // A row still marked playing or streaming that is not the service's
                              // current item is set to STOPPED.
                              if (!sameList || !currentItemMatches) {
                                 activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                 updated = true;
                              }
                              break;
                           default:
                              break;
                        }
                     }

                     // The current row mirrors the service: STREAMING or PLAYING while playing,
                     // PAUSED while paused, and no change otherwise.
                     if (sameList && currentItemMatches) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                           }
                           updated = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the download marks are reconciled.
               int itemCount = activity.playlist.size();

               for (int index = 0; index < itemCount && !isCancelled(); index++) {
                  AudioItem audioItem = activity.playlist.getItem(index);

                  if (audioItem != null) {
                     String url = audioItem.uri;

                     if (activity.cacheService.hasItem(url)) {

                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.downloaded) {
                           if (!(keepDownload && cacheFileExists(activity, cacheItem.fileName))) {
                              activity.cacheService.setItemDownloaded(url, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepDownload && cacheFileExists(activity, cacheItem.fileName)) {
                              activity.cacheService.setItemDownloaded(url, true);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return updated;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // A cancelled task leaves the rows as they are.
         if (!isCancelled()) {
            boolean updated = (Boolean) result;

            if (updated) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   private static boolean cacheFileExists(Audio193338 activity, String fileName) {
      // False when unbound or for a null or empty name; otherwise checks the path the cache
      // service gives for the name.
      return activity.cacheService != null && fileName != null && fileName.length() > 0
             && new File(activity.cacheService.getItemPath(fileName)).exists();
   }

   /**
    * Setting a sound needs mounted external storage; setAsSound checks this first.
    */
   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Builds "title (album, artist, year) url", skipping empty parts. For example, title "T", album
    * "A", year "Y" and no artist give "T (A, Y)" followed by the URL when hasShareableUrl(). With no title,
    * only the URL is used. A non-empty result is wrapped in the listening_to string.
    */
   private String buildListeningText(AudioItem audioItem) {
      String text = "";

      if (audioItem != null) {
         if (audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;

            String  album;
            String  artist;
            String  year;

            album = audioItem.album;
            artist = audioItem.artist;
            year = audioItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {

               text += " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
               text += ")";
            }

            if (audioItem.hasShareableUrl()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += audioItem.uri;
            }
         } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
         }
      }
      // An empty result stays empty rather than being wrapped, so callers can detect it and use
      // their fallback.
      return text.length() > 0 ? getString(R.string.listening_to, text) : text;
   }

   /**
    * May be called from a task callback, so all dialog work is posted to the UI thread. The task
    * and item are cleared first so a restart in between does not start the fetch again.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {

         handler.post(new Runnable() {
            @Override
            public void run() {
               // Closes the progress dialog before the info dialog opens.
               removeDialog(3);

               String       trackInfo = "";

               // The != is a reference comparison with TrackMetadata2.empty(). Only other metadata
               // objects fill the stream block; artist, album and year are always cleared.
               if (metadata != null && metadata != TrackMetadata2.empty()) {

                  String     nowPlaying;
                  String sep = System.getProperty("line.separator");


                  nowPlaying = metadata.getSongTitle();
                  // getSongTitle() must not return null here. The title and now-playing text are
                  // separated by a blank line.
                  if (nowPlaying.length() > 0) {
                     trackInfoTitle = item.title + sep + sep + nowPlaying;
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero status shows as online, zero as offline; listener counts and
                  // bitrate follow, one per line.
                  trackInfo += (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep;
                  trackInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
                  trackInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
                  trackInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
                  trackInfo += getString(R.string.metadata_bitrate, metadata.bitrate);

               } else {
                  trackInfoTitle = item.title;
               }
               // Stays empty without stream metadata, which hides the stream section in
               // onPrepareDialog.
               trackInfoShoutcast = trackInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2 /*track-info*/);

               // Send analytics
               Analytics.logDetail("Audio", "Show Track Info", isNotLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   // OnClickListener implementation
   @Override
   public void onClick(View view) {
      if (view != null) {

         switch (view.getId()) {

            // The service receives this screen's list and plays its current index, or index 0 with
            // no list.
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;

                  Intent            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                  intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                  startService(intent);
                  getEventName();
                  getString(R.string.Audio193338_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio193338");
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  String action = audioService.getPauseAction();

                  Intent            intent = new Intent(action, null, this, audioService.getClass());

                  startService(intent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  String action = audioService.getStopAction();

                  Intent            intent = new Intent(action, null, this, audioService.getClass());

                  startService(intent);
               }
               break;

            case R.id.prev:
               // isCurrentPlaylist also guarantees a service. When it plays this list the service
               // skips; otherwise only the local current index moves and the rows redraw.
               if (isCurrentPlaylist()) {
                  String action = audioService.getPreviousAction();
                  Intent intent = new Intent(action, null, this, audioService.getClass());

                  startService(intent);
               } else if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               if (isCurrentPlaylist()) {
                  String action = audioService.getNextAction();
                  Intent intent = new Intent(action, null, this, audioService.getClass());

                  startService(intent);
               } else if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.indicator_shuffle:
               // The indicator toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
               // OFF.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Applies the mode to the service, the local list, the indicator and preferences, so
    * getRepeatMode returns it from then on. Menu callers pass null and get no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         int color;
         // OFF shows the plain icon in the secondary color; ONE_TRACK shows the repeat-one icon
         // and ALL_TRACKS the plain icon, both tinted primary.
         switch (repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
    * there is no local list or hasSameOrder reports a different order, so a list already in the
    * local order is not shuffled again.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist   playlist = audioService != null ? audioService.getPlaylist(): null;

      if (playlist != null) {

         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
               playlist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", shuffleMode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         int color;
         // SHUFFLE keeps the current icon and changes only its tint to the primary color.
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
            case SHUFFLE:
               color = primaryColor;
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Runs before each showing. Dialog 2 is filled from the trackInfo fields; dialog 3 starts a
    * fresh metadata fetch for trackInfoItem, including after a restart restored it.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId) {
         case 2 /*track-info*/: {

            // Filled only while the info is meant to be showing and the view from onCreateDialog
            // exists.
            if (showingTrackInfo && trackInfoView != null) {

               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  String title = trackInfoTitle;
                  if (title == null || title.length() == 0) {
                     title = getString(R.string.track_has_no_title);
                  }
                  titleText.setText(title);
               }

               // Each section, with its heading, rule and text, is shown only when its field is
               // non-empty; artist, album and year come only from file tags.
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
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                     // The scroll is posted so it runs after layout, when the text has a height to
                     // scroll within.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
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
         }

         case 3 /*progress-dialog*/: {

            final AudioItem item = trackInfoItem;

            if (item != null) {
               // Live streams use StreamInfoTask, unless this URL already failed; then the dialog
               // opens with empty metadata.
               if (item.type.isLiveStream()) {

                  if (isNotLastBad(item.uri)) {

                     trackInfoItem = item;
                     MediaCallbacks.Listener metadataListener = new MediaCallbacks.Listener() {
                        @Override
                        public void onMetadata(TrackMetadata2 metadata) {
                           showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String streamUrl, int code) {
                           // A stream without a usable status page is not asked again.
                           if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                              lastBadHtml = streamUrl;
                           }
                        }
                     };
                     // Kept in trackInfoTask so cancelling the progress dialog or destroying the
                     // activity can stop it.
                     StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(item.uri);
                  } else {
                     showTrackInfo(item, TrackMetadata2.empty());
                  }

               } else {

                  trackInfoItem = item;
                  MetadataCallback metadataListener = new MetadataCallback() {
                     @Override
                     public void onMetadataLoaded(TrackMetadata metadata) {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog(3);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = item.title;
                        trackInfoArtist = (metadata != null ? metadata.artist : "");
                        trackInfoAlbum = (metadata != null ? metadata.album : "");
                        trackInfoYear = (metadata != null ? metadata.year : "");
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2 /*track-info*/);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                     }
                  };
                  // Bundled assets are opened here and the descriptor handed to the task. With a
                  // playlist folder the path gets that prefix, so folder "audio" and URI "a.mp3"
                  // open "audio/a.mp3".
                  if (item.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                     trackInfoTask = assetInfoTask;

                     try {
                        String localFile = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                           localFile = folder + "/" + localFile;
                        }

                        assetInfoTask.execute(getAssets().openFd(localFile));

                     } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(item, TrackMetadata2.empty());
                              }
                           });
                        }
                     }
                  } else {
                     // Any other item is read by FileInfoTask from its URI.
                     FileInfoTask fileInfoTask = new FileInfoTask(metadataListener);
                     trackInfoTask = fileInfoTask;
                     fileInfoTask.execute(item.uri);
                  }
               }
            } else {
               // With no item, as when the dialog is shown again without a saved item, the
               // progress dialog is closed and the user is told so.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio193338.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               // Logged whether or not the handler exists.
               Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }

            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // The checked submenu entry reflects the stored mode, so the menu and the indicator buttons
      // agree.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
            MenuItem item = shuffleMenu.findItem(shuffleId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
            int repeatId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem item = repeatMenu.findItem(repeatId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean result = false;

      switch (item.getItemId()) {

         // Repeat entries need a list to act on; without one result stays false and super handles
         // the item.
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
         }
         break;

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
         }
         break;

         // The shuffle entries do not set result, so super.onOptionsItemSelected is called for
         // them as well.
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         }
         break;

         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         }
         break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }
            result = true;
            break;

         // This item only shows a message.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

         case R.id.share:
         {
            String text = "";

            // While the service is prepared, its now-playing text and shareable URL are used,
            // whichever list it plays; otherwise the local list's current item is used, and as a
            // last resort the track label.
            if (audioService != null && audioService.isPrepared()) {

               String nowPlaying = audioService.getNowPlayingText();

               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null) {
                  if (audioItem.hasShareableUrl()) {
                     if (text.length() > 0) {
                        text += " ";
                     }
                     text += audioItem.uri;
                  }
               }
            } else if (playlist != null) {

               int currentIndex = playlist.getCurrentIndex();

               if (currentIndex != -1) {

                  AudioItem audioItem = playlist.getCurrentItem();
                  text = buildListeningText(audioItem);
               }
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
            break;
         }
         case R.id.refresh: {

            // The scroll position is saved first so the rebuilt list reopens at the same row.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getString(R.string.Audio193338_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193338");
            Analytics.logDetail("Audio", "Refresh", null);

            result = true;
            break;
         }
      }
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Places an empty list with the stored modes in the manager, then asks it to expand from the
    * four resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED or an error
    * status, both of which stop the animation started here.
    */
   private void expandPlaylist() {
      Intent           intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio193338_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.name = "Audio193338/playlist_62";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      // The class name is the list id, the same as for a list built directly in onCreate.
      builder.id = getClass().getName();

      Audio193338_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio193338_track_files);
      intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio193338_track_titles);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio193338_track_descriptions);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio193338_track_types);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

      startService(intent);

      startRefreshAnimation();
   }

   @Override
   protected Dialog onCreateDialog(int dialogId) {

      Dialog dialog;

      switch (dialogId) {
         case 2: // track-info

            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; closing the dialog either way clears showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

            break;

         case 3: // progress while getting track info

            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog cancels the fetch and forgets the item, so a later
            // save does not ask for the fetch to restart.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(dialogId);
      }
      return dialog;
   }

   /**
    * The track-info dialog's content view; null until dialog 2 is first created.
    */
   private View trackInfoView;

   /**
    * True only when a service is connected and its list isSamePlaylist this screen's list; most
    * control updates and commands depend on it.
    */
   private boolean isCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {

      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Each key written here is read back in onCreate; an autoplay request not yet consumed
      // survives rotation this way.
      savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

      if (trackInfoItem != null) {

         // A non-null item means a fetch was in progress; onCreate treats it as track info being
         // restored.
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live view only while the dialog is showing.
      if (showingTrackInfo && trackInfoView != null) {

         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // Keep the refresh action and its animation across recreation, since the manager may still
      // be working.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers the receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio193338_activity_title);

      // The controls layout is inflated into the stub's place; with NO_ID the inflated view keeps
      // its own id, so it is found by the ids used below.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         indicator.setOnClickListener(this);
      }
      indicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         indicator.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that content changes do not change its own size.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // True when track info was being shown or fetched before the restart
      boolean restoringTrackInfo;

      if (savedInstanceState != null) {

         // Restore value of members from saved state
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A saved item means a fetch was in progress, which also counts as restoring track info.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // Restores the title so it is visible before the service connects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {

         // Saved state wins over the launching intent, so a request already consumed is not
         // repeated after rotation.
         autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
               : intent.getIntExtra("AutoPlayTrack", -1));

         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is already loading, no new request is sent; only the refresh flags are
      // set, and a running expansion shows the animation.
      if (!Audio193338_PlaylistManager.isLoading(this)) {

         playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio193338_track_types, R.array.Audio193338_track_files);

         if (playlistExpandable) {

            needRefreshAction = true;

            // A list saved less than a day ago is accepted; while restoring track info the age
            // limit passed is 0 instead.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

         } else {

            // A list that needs no expansion is built directly from the resource arrays and shown
            // at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.name = "Audio193338/playlist_62";
            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio193338_track_files,
                                  R.array.Audio193338_track_titles,
                                  R.array.Audio193338_track_descriptions,
                                  R.array.Audio193338_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();

            playlist = resourceBuilder.build();

            refreshList();
         }

      } else {

         if (savedInstanceState == null) {

            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio193338_track_types,
                                                       R.array.Audio193338_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio193338_PlaylistManager.isExpanding(this)) {

            startRefreshAnimation();
         }
      }

      // Volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Runs after the controls are inflated so findViewById finds the views to tint.
      applyColors(-1);
   }

   @Override
   protected void onRestart() {

      super.onRestart();

      // On return, the manager's last status decides: an expanded list is expanded again and a
      // saved one is reloaded with a one-day age limit.
      if (playlistExpandable) {

         AdManager.refresh();

         PlaylistStatus status = Audio193338_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // Marks a configuration change in progress; onPause clears it again.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume() {

      super.onResume();
   }

   private void startBlink() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   @Override
   public void onDestroy() {
      // Stops the blink, cancels a running fetch and drops the service reference before the
      // activity goes away.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final boolean shouldShowAds() {
      // The shared static gate decides whether ads appear on this screen.
      return adGate.isEnabled(this, "none");
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio193338_activity_title);
   }

   /**
    * type is a sound type (1, 2 or 4). The request is refused with a message when storage is not
    * mounted, the row is invalid, the item is a live stream, or a ringtone is asked for on a
    * device without a phone radio. Otherwise SetRingtoneService gets the item, folder and type.
    */
   private void setAsSound(int position, int type) {

      if (!isStorageMounted()) {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem item = null;

         if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
         }
         if (item != null) {

            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
               return;
            }

            if (!isPhone() && type == 1) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(EXTRA_AUDIO_ITEM, item);
            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(EXTRA_RINGTONE_TYPE, type);
            startService(intent);

         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * One Toast is reused, so quick successive messages replace each other instead of queuing; null
    * or empty text shows nothing.
    */
   private void showToast(final String text) {

      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

}
