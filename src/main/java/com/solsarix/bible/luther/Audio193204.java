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
import android.media.RingtoneManager;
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
 * Implements the adapter's click and context-menu callbacks, so list rows report taps and long
 * presses back to this activity, and View.OnClickListener for the control bar buttons.
 */
public class Audio193204 extends AndromoActivity implements 
      View.OnClickListener, 
      PlaylistAdapter.ItemClickListener, 
      PlaylistAdapter.ContextMenuCreator { 
   
   // Ad gating
   private static boolean firstRun = true;
   /**
    * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
    * whether ads are enabled.
    */
   private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
   
   // Colors
   private int controlsColor;
   
   // Current track title text
   private String currentTitle;
   
   /**
    * Instance of the audio service (null when unbound)
    */
   private AudioService audioService;
   
   /**
    * Broadcast receiver for audio service intents
    */
   private AudioServiceReceiver audioServiceReceiver;
   
   /**
    * Is the audio cache service bound?
    */
   private boolean cacheBound;
   
   /**
    * Instance of the audio cache service (null when unbound)
    */
   private AudioCacheService audioCacheService;
   
   /**
    * Broadcast receiver for SetRingtoneService intents
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   
   /**
    * Broadcast receiver for PlaylistManager intents
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * Local broadcast manager for listening to events from the audio service,
    * the ringtone service and the playlist manager
    */
   private LocalBroadcastManager localBroadcastManager;
         
   /**
    *  AsyncTask to sync up playlist entries with audio cache contents
    */
   private CacheSyncTask cacheSyncTask;
   
   /**
    * View of dialog shown for track info
    */
   private View trackInfoView;
   
   // Track info
   int trackInfoScrollY;
   /**
    * Field values for the track info dialog (id 2). They are filled by showTrackInfo or the file
    * metadata callback, read by onPrepareDialog, and written to the bundle in onSaveInstanceState
    * so a recreated dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   
   // Status
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata task. It is cancelled when the waiting dialog is cancelled or the
    * activity is destroyed, and set back to null when its result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Stream url whose status page last failed as a bad or missing page; isNewBadHtml compares
    * against it so that url is not queried again. Declared volatile, so a write on one thread is
    * visible to reads on others.
    */
   volatile String lastBad7Html;
   /**
    * True when the resource arrays describe a playlist that goes through the playlist manager;
    * onRestart reloads or re-expands and onStop saves only when it is set. It is saved across
    * configuration changes.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the playlist and the service are available; each path
    * that tries it clears the flag afterwards.
    */
   private boolean pendingFirstTrack;
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingInstance;
   
   // Track list
   protected RecyclerView recyclerView;
   /**
    * Used by restoreListPosition and saveListPosition to scroll to and record the first fully
    * visible row.
    */
   protected LinearLayoutManager layoutManager;
   
   // Progress indication
   private MenuItem refreshMenuItem;
   /**
    * True when a refresh animation was requested while refreshMenuItem did not exist yet;
    * onCreateOptionsMenu starts it once the item exists. Saved in the bundle so an expansion in
    * progress keeps its indicator after rotation.
    */
   private boolean refreshAnimating;
   /**
    * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
    * and removed from the menu otherwise.
    */
   private boolean needRefreshAction;
   
   // Track info dialog state
   boolean showingTrackInfo;
   
   /**
    * Current playlist
    */
   private Playlist playlist;
   
   /**
    * Pending task (needs cache service)
    */
   private PendingTask pendingTask;
   
   /**
    * Seek bar
    */
   private SeekBar seekBar;
   
   /**
    * Text view for "current time" indicator
    */
   private TextView currentTimeView;
   
   /**
    * Text view for "total time" indicator
    */
   private TextView totalTimeView;
   
   /**
    * Text view for track title
    */
   private TextView trackTitleView;
   
   /**
    * Play button
    */
   private ImageButton playButton;

   /**
    * Pause button
    */
   private ImageButton pauseButton;
   
   /**
    * Track index used for the fallback share text
    */
   int currentTrackIndex = -1;
   
   /**
    * Pending Ringtone Type and index, used to retry request when permissions are changed
    */
   private int pendingType = -1;
   /**
    * Both are -1 when nothing is pending. They carry the requested sound type (1 ringtone, 2
    * notification, 3 alarm) and the row position across the permission dialogs and the
    * write-settings screen.
    */
   private int pendingIndex = -1;
   
   /**
    * Currently selected player type (default is Stream)
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * Toast generated from this activity 
    */
   private Toast toast = null;
   
   /**
    * Icon colors
    */
   private int primaryIconColor    = -536870913;
   /**
    * Replaced in applyColors before any icon is tinted; the shuffle and repeat icons use the
    * secondary color when their mode is off.
    */
   private int secondaryIconColor  = -536870913;
   
   // Is the Audio Service service bound?
   private boolean serviceBound = false;
   /**
    * Set once bindService has been called, before onServiceConnected arrives; it stops onStart
    * from binding twice and lets onStop unbind a connection that is still pending.
    */
   private boolean bindRequested = false;
   
   // List of actions
   private boolean ringtoneAllowed = false;
   /**
    * Context-menu switches. With these values share and track info are offered, while the
    * ringtone, notification and alarm entries are not added and their cases in
    * onContextItemSelected do nothing.
    */
   private boolean notificationSoundAllowed = false;
   private boolean alarmSoundAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   
   // "Blink" visible flag used to make the current time "blink" when paused
   private boolean blinkVisible = false;
   
   // Handler used to post "show track info" dialog
   private final Handler handler = new Handler();
   
   // Display rotation when the activity was created
   private int displayRotation = -1;
   
   // Initial autoplay track index
   private int autoPlayTrack = -1;
   
   /**
    * Class which connects to service interface
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {

      // Runs on the main thread once the bind succeeds. It stores the service, refreshes the
      // controls, restarts the blink for a paused track of this playlist, then reconciles
      // playlists: a non-empty service copy with the same identity is adopted so both sides share
      // one object, an empty or missing service playlist is replaced by ours, and a different
      // non-empty one is left alone. Last, a requested autoplay index or the pending first track
      // is started.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The cast assumes the bound service hands back a ServiceBinder that holds a reference to
         // the service object itself.
         ServiceBinder binder = (ServiceBinder) service;
         
         // Save instance of service
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         
         // Initialize the UI
         updateControls();
         
         // If the current playlist is paused, start the time blinking
         if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
         
         // Configure audio service with the playlist
         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               // Same playlist identity: the activity switches to the service's object so shuffle
               // order and current index match what is playing, and the service is told not to
               // auto-resume a saved position.
               if (playlist.isSamePlaylist(servicePlaylist)) {                  
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service has no tracks yet, so it receives the activity's playlist starting
               // from position zero.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            
            // An autoplay index is honoured only when the service is stopped, or paused on a
            // different playlist (&& binds tighter than ||); it is consumed either way so a later
            // rebind does not replay it.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
               playTrack(0);
               pendingFirstTrack = false;
            }
         }
         
         // Make sure that the initial shuffle, repeat setting are correct
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only the bound flag is cleared; onStop reads it to decide whether to unbind.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };
   
   /**
    * Service connection for the cache service
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      // Stores the cache service, selects the shared cache file, then calls mergeAndDelete with
      // the file named after this activity; the select call comes first so the merge has a
      // selected file.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         
         // Save instance of service
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         
         // Load cache
         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio193204_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Losing the service also drops any task waiting on it, since pendingTask needs the cache
         // service.
         cacheBound = false;
         pendingTask = null;
      }
   };
   
   /**
    * "Blink" timer used to make the current time blink when the current
    * track is paused 
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

      // Each tick sets the current time view from blinkVisible and then flips the flag, so with
      // the flag starting false the first tick hides the time and the next shows it.
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /**
    * Timer used to update the current progress
    */
   private Runnable progressUpdater = new Runnable() {
      // Copies the service position to the seek bar and the time label, then reposts itself after
      // 1000 ms while the service reports playing, so the loop ends by itself on pause or stop. A
      // position of -1 means none and is shown as 0:00.
      @Override
      public final void run() {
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
            
               // Keep doing this
               if (audioService.isPlaying()) {
                  // Posting through the seek bar uses that view's handler; onStop sets seekBar to
                  // null, so the loop does nothing further once its view reference is gone.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };
   
   /**
    * A foreground of -1 leaves the control bar background untouched; any other value becomes that
    * background. The background color is then passed to the one-argument applyColors, where -1
    * means take the toolbar theme's text color and any other value becomes the icon and text
    * color.
    */
   @Override
   protected final void applyColors(int foregroundColor, int backgroundColor) {
      if (foregroundColor != -1) {
         controlsColor = foregroundColor;
         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(controlsColor);
         }
      }
      applyColors(backgroundColor);
   }
   
   /**
    * Builds the long-press menu for one row. Each entry's group id encodes the action (1 ringtone,
    * 2 notification, 3 alarm, 4 share, 6 track info) and its item id carries the row position;
    * onContextItemSelected decodes both. Nothing is added without a playlist or for an invalid
    * position.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               // Menu.NONE is 0, so this group id is 6, the track info case of
               // onContextItemSelected; only a row with an item gets it.
               menu.add(Menu.NONE + 5 + 1, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, as reported by isPhone.
            if (ringtoneAllowed && isPhone()) {
               menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
               menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
               menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
               menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }
   
   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio193204_activity_title);
   }
   
   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected final boolean shouldShowAds() {
      return adGate.isEnabled(this, "none");
   }
   
   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * After the base class loads its ads, the banner is placed in the content ad layout, the same
    * call onCreate makes.
    */
   @Override
   public final void loadAds() {
      super.loadAds();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * A row tap plays that index and records a Play event; negative indexes are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if (index >= 0) {
         playTrack(index);
         Analytics.trackEvent("Audio", "Play", "Audio193204");
      }
   }
   
   /**
    * Expands the refresh item's action view as a progress indicator. Without the menu item,
    * refreshAnimating stays true so onCreateOptionsMenu can start the animation once the item
    * exists.
    */
   private void startRefreshAnimation() {
      boolean noActionBar = true;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         noActionBar = false;
      }
      refreshAnimating = noActionBar;
   }
   
   /**
    * Collapses the action view and clears the deferred flag, so a menu built later does not
    * restart the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshAnimating = false;
   }
   
   /**
    * Looks up the seek bar again and makes the whole control bar match the service. When the
    * activity's playlist is the one the service holds, the bar is enabled, scaled to the track
    * duration once prepared and given a seek listener; otherwise the bar, times and title reset to
    * zero and the no-track text and the list is redrawn. Called on connect, on start, after a
    * playlist load and on the Playing state broadcast.
    */
   private void updateControls() {
      // Get the seekbar
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; before that the bar
            // sits at zero.
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               
               // If the track title isn't set correctly set it. 
               if ((trackTitleView == null) || (currentTitle == null) || (currentTitle.equals(getString(R.string.no_track)))) {
                  // The title is replaced only when it is unknown or still the no-track text, so
                  // an error message or stream title already shown is kept; playTrack clears
                  // trackTitleView to force this refresh.
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               // Set the current time
               int currentTime = audioService.getCurrentPosition();
               String currentTimeText = null;
               // A position of -1 from the service means none yet: the bar goes to zero and the
               // label to 0:00. The total time below follows the same rule.
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  currentTimeText = TimeFormatter.format(currentTime);
               } else {
                  seekBar.setProgress(0);
                  currentTimeText = "0:00";
               }
               setCurrentTime(currentTimeText);
               
               // Set the total time
               int totalTime = audioService.getDuration();
               String totalTimeText = null;
               if (totalTime != -1) {
                  totalTimeText = TimeFormatter.format(totalTime);
               } else {
                  totalTimeText = "0:00";
               }
               setTotalTime(totalTimeText);
               
               // If currently playing, start the progress bar updating
               if (audioService.isPlaying()) {
                  // Starts the one-second progress loop, which stops reposting itself once the
                  // service no longer reports playing.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            
            // Handle seeking when user drags the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
      
               // Only drags by the user seek; setProgress calls from the updater arrive with
               // byUser false and are ignored. When another playlist is playing, the label still
               // follows the drag but no seek is sent.
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                  // Is this from a user?
                  if (byUser) {
                     if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }
              
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
                  // No action
               }
              
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
                  // No action
               }
            });
            // Button visibility goes through updatePlayPauseVisibility, which also checks that
            // this playlist is the one playing.
            updatePlayPauseVisibility(audioService.isPlaying());
         } else {
            // No service or a different playlist in it: the bar is disabled and reset, blinking
            // stops, the no-track title is shown and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Save the current playlist
    */
   private void savePlaylistToService() {
      // The playlist object is handed over in the manager's static slot and the intent names only
      // the file; the slot is filled before startService so the manager finds it when the intent
      // arrives.
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193204.PlaylistManager.action.SAVE", 
            null, this, Audio193204_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193204_playlist.json");
      Audio193204_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);         
   }

   /**
    * Stop blinking the current time
    */
   private void stopBlinking() {
      // Stops the timer and forces the time visible, because the blink may have stopped on its
      // hidden phase.
      if ((blinkTimer != null) && (currentTimeView != null)) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Get the "listening to" text for an item
    */
   private String describeItem(AudioItem audioItem) {
      // Builds "title (album, artist, year)" from the non-empty parts only. Title "T", album "A",
      // empty artist and year "Y" give "T (A, Y)". Title "T" with only artist "B" gives "T (B)". A
      // web uri is appended after a space. Without a title the uri alone is used. A null item
      // gives an empty description, which is not wrapped in the listening_to string.
      String trackDescription = "";
      if (audioItem != null) {
         if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            // True when any of album, artist or year is non-empty; it decides whether the
            // parentheses are written at all, and the three flags below pick the separators inside
            // them.
            boolean hasTitleDetail = false;
            if (((album != null) && (album.length() > 0)) ||
                ((artist != null) && (artist.length() > 0)) ||
                ((year != null) && (year.length() > 0))) {
               hasTitleDetail = true;
            }
            boolean hasAlbum = false;
            if ((album != null) && (album.length() > 0)) {
               hasAlbum = true;
            }
            boolean hasArtist = false;
            if ((artist != null) && (artist.length() > 0)) {
               hasArtist = true;
            }
            boolean hasYear = false;
            if ((year != null) && (year.length() > 0)) {
               hasYear = true;
            }
            trackDescription = audioItem.title;
            if (hasTitleDetail) {
               trackDescription += " (";
               if (hasAlbum) {
                  trackDescription += album;                  
                  if (hasArtist) {
                     trackDescription += ", " + artist;
                  }
                  if (hasYear) {
                     trackDescription += ", " + year;
                  }
               } else if (hasArtist) {
                  trackDescription += artist;
                  if (hasYear) {
                     trackDescription += ", " + year;
                  }
               } else if (hasYear) {
                  trackDescription += year;
               }                  
               trackDescription += ")";
            }
            if (audioItem.hasShareableUrl()) {
               if (trackDescription.length() > 0) {
                  trackDescription += " ";
               }
               trackDescription += audioItem.uri;
            }
         } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            // Reached only without a title; the raw uri is used whether or not it is shareable.
            trackDescription = audioItem.uri;
         }
      }
      // Callers treat an empty return as no description and fall back to a generic track label.
      return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
   }

   /** 
    * Load the current playlist from the service 
    * @param maxAge Maximum age of the saved playlist in milliseconds
    */
   private void loadPlaylist(long maxAge) {
      // Asks the manager service to read the saved JSON file, with maxAge limiting the accepted
      // age; onCreate passes one day normally and 0 when a track info dialog or request was
      // active. PlaylistManagerReceiver handles the loaded and not-loaded replies, expanding the
      // playlist on the latter.
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193204.PlaylistManager.action.LOAD",
            null, this, Audio193204_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193204_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);         
   }

   /**
    * Given parsed track info, finish updating the currently selected track
    */
   private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
      
      // Reset task
      trackInfoTask = null;
   
      // Clear getting track info flag
      pendingTrackInfoItem = null;
      
      // Dismiss the "getting track info" dialog and display the "track info" dialog
      if (handler != null) {
         // The work is posted to the handler created with the activity, so this method can be
         // called from a task callback; there the waiting dialog (3) is removed and the info
         // dialog (2) shown.
         handler.post(new Runnable() {
            @Override
            public final void run() {
               
               // Remove "waiting" dialog
               removeDialog(3);
               
               // Populate dialog fields
               String shoutcastInfo = null;
               // TrackMetadata2.empty() is compared by identity and means "no metadata", which
               // shows the item title only. With metadata, item title "T" and song title "S" give
               // "T", two line separators, then "S".
               if ((trackInfo != null) && (trackInfo != TrackMetadata2.empty())) {
                  // Get line separator
                  String separator = System.getProperty("line.separator");
                  
                  // Set the title
                  String title = "";
                  if (trackInfo.getSongTitle().length() > 0) {
                     title = audioItem.title + separator + separator + trackInfo.getSongTitle();
                  } else {
                     title = audioItem.title;
                  }
                  trackInfoTitle = title;
   
                  // A non-zero status counts as online. The status, listener figures and bitrate
                  // each become one line of the stream block, joined by the line separator.
                  boolean online = (trackInfo.status != 0);
                  String status = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String currentListenersText = getString(R.string.metadata_current_listeners,
                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                  String peakListenersText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                  String maxListenersText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                  String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                  shoutcastInfo = status          + separator +
                                  currentListenersText + separator + 
                                  peakListenersText    + separator +
                                  maxListenersText     + separator +
                                  bitrateText;
               } else {
                  trackInfoTitle = audioItem.title;
                  shoutcastInfo = "";
               }
               trackInfoShoutcast = shoutcastInfo;
                              
               // Set fields that can't be set directly from stream info
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // A new dialog starts scrolled to the top; onPrepareDialog scrolls the description
               // to this value.
               trackInfoScrollY = 0;
               
               // Configure fields
               showingTrackInfo = true;
               // showingTrackInfo is set before showDialog because onPrepareDialog fills the view
               // only when it is true.
               showDialog(2);
               // isNewBadHtml is true for any non-null uri other than the last failing one, and
               // that result picks which label is logged.
               boolean isBadHtml = isNewBadHtml(audioItem.uri);
               Analytics.logDetail("Audio", "Show Track Info", (isBadHtml ? "Valid 7.html" : "Invalid 7.html"));
            }
         });
      }
   }
   
   /**
    * Update the shuffle mode icon
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      // SEQUENTIAL and any unlisted mode get the shuffle drawable in the secondary color; SHUFFLE
      // only retints the current drawable with the primary color.
      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         switch (mode) {
         case SEQUENTIAL:
             shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
             shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
             break;
         case SHUFFLE:
            shuffleIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break; 
         default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Set the shuffle mode and display a toast if a string is provided
    * @param mode The new shuffle mode
    * @param toastText The string that should be displayed
    */
   private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
      
      // Update the local playlist
      if (playlist != null) {
         // The local playlist is reordered as soon as shuffle turns on; turning it off changes
         // only the mode field.
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // Update the playlist that's in the service
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service copy is shuffled only when there is no local playlist or its order
            // differs from the local one.
            if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      // Update the UI
      updateShuffleIcon(mode);
      
      // Save the preference so we always restore it
      SharedPreferences settings = getPrefs();
      // commit writes synchronously; getShuffleMode reads this preference before looking at the
      // playlist or the service, so the saved mode wins on the next start.
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Display toast if a text message was supplied
      if ((toastText != null) && (toastText.length() > 0)) {
         showToast(toastText);
      }
   }

   /**
    * Update the repeat mode icon
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      // ONE_TRACK uses the repeat-one drawable; OFF, ALL_TRACKS and any unlisted mode use the
      // plain repeat drawable. Only ONE_TRACK and ALL_TRACKS end up tinted with the primary color.
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch (mode) {
         case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;

         case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break;

         case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
            break;

         default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Set the repeat mode and display a toast if a string is provided
    * @param mode The new repeat mode
    * @param toastText String that should be displayed in toast
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
      // Update the audio service with the new repeat mode
      if (audioService != null) {
         // The service and the local playlist are both updated because they may be separate
         // objects; the service gets the mode through its setter.
         audioService.setRepeatMode(mode);
      }

      // Store new mode in the current playlist
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // Update the UI
      updateRepeatIcon(mode);

      // Save the preference so we always restore it
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // Display toast if a text message was supplied
      if ((toastText != null) && (toastText.length() > 0)) {
         showToast(toastText);
      }
   }

   /**
    * Show a confirm / cancel prompt with handlers for the results and completion
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmed, DialogInterface.OnCancelListener canceled) {
      // OK and Cancel report to the same listener, which tells them apart by the which argument
      // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers the back key and outside
      // taps.
      new AlertDialog.Builder(this).setMessage(message)
                                   .setPositiveButton(android.R.string.ok, confirmed)
                                   .setNegativeButton(android.R.string.cancel, confirmed)
                                   .setOnCancelListener(canceled)
                                   .create()
                                   .show();
   }

   /**
    * Update the play / pause icons
    */
   private void updatePlayPauseVisibility(boolean isPlaying) {
      // A playing flag counts only when this playlist is the one in the service, so playback of
      // another list shows the play button here.
      isPlaying = isPlaying && isCurrentPlaylistPlaying();
      
      // Update the play button state
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      // Update the pause button
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Return true if this is "new" bad html that hasn't been reported yet
    */
   private boolean isNewBadHtml(String url) {
      // Null urls are never new. Example: after the status page of url U failed, U gives false and
      // any other url gives true.
      return (url != null) && (!url.equals(lastBad7Html));
   }
   
   /**
    * Return true if the cached file for the given name exists
    */
   private boolean cachedFileExists(String fileName) {
      // The bound cache service maps the cache file name to a path; with the service unbound, a
      // null or empty name, or no file on disk, the answer is false.
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getItemPath(fileName)).exists();
   }
   
   /**
    * Stores the request first so the permission callbacks can resume it. Without storage
    * permission it either explains through a confirm dialog, when the system says a rationale is
    * due, or asks at once, using the sound type as the request code that
    * onRequestPermissionsResult maps back. With the permission already granted, the sound is set
    * right away and the pending pair cleared.
    */
   private void setSoundWithStoragePermission(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                       // The request code is pendingType, 1 to 3, matching the
                                       // cases of onRequestPermissionsResult.
                                       ActivityCompat.requestPermissions(Audio193204.this, 
                                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                             pendingType);
                                       break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                       // Any answer other than OK drops the pending request.
                                       pendingType = -1;
                                       pendingIndex = -1;
                                    default:
                                       pendingType = -1;
                                       pendingIndex = -1;
                                       break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                 }
                              });
            
         } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      } else {
         // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm constants;
         // any other type sets nothing but still clears the pending pair.
         switch (type) {
         case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * On OK the system write-settings screen opens for this package with request code 50, and
    * onActivityResult continues with the stored type and index; any other answer or a cancel
    * clears them.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      pendingType  = type;
      pendingIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri targets this app's own entry on the write-settings screen.
                  Uri packageUri = Uri.parse("package:com.solsarix.bible.luther");
                  intent.setData(packageUri);
                  startActivityForResult(intent, 50);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  pendingType  = -1;
                  pendingIndex = -1;
               default:
                  pendingType  = -1;
                  pendingIndex = -1;
                  break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingType  = -1;
               pendingIndex = -1;
            }
         });
   }

   /*
    * Display a toast with the indicated text
    */
   private void showToast(String text) {
      // Null or empty text shows nothing. One Toast is created lazily and reused, so a new message
      // replaces the text of the previous one.
      if ((text != null) && (text.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Set description for total time
    * @param timeText The total playable duration of the item
    */
   private void setTotalTime(String timeText) {
      // Update the total time view
      if (totalTimeView == null) {
         // Looked up lazily and cached once found.
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Apply the icon and text colors to the music controls
    * @param color Primary color, or -1 to take it from the toolbar theme
    */
   private void applyColors(int color) {
      // -1 asks the toolbar theme for its text color; when the theme attribute is missing,
      // primaryIconColor keeps its previous value. The secondary color is derived from the primary
      // through the toolbar theme, or equals the primary when there is none.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            primaryIconColor = color;
         }
      } else {
         primaryIconColor = color;
      }
      secondaryIconColor = primaryIconColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
      }
      // Playback buttons, the title and both time labels take the primary color; shuffle and
      // repeat start in the secondary color and their update methods retint them when a mode is
      // active.
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryIconColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(primaryIconColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(primaryIconColor);
      }
   }

   /**
    * Request code 50 is the write-settings screen. Its result code is not used; the permission is
    * checked again with canWriteSettings and, when granted, the stored request moves on to the
    * storage permission step, otherwise it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the write settings screen
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((pendingType != -1) && (pendingIndex != -1)) {
               setSoundWithStoragePermission(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Sets up the control bar, button listeners and list, restores dialog and progress state from
    * the bundle, then picks how to get the playlist: load it through the manager, build it from
    * the resource arrays, or, when the manager is already busy, wait for its broadcast. Binding to
    * the services is left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Initialize super
      super.onCreate(savedInstanceState);
      
      // Initialize local broadcast manager from which we can listen
      // to events from the audio service.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      
      // Titlebar
      setActivityTitle(R.string.Audio193204_activity_title);
      
      // Initialize music controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         // The stub becomes the music_controls layout; NO_ID keeps the inflated root's own id
         // instead of giving it the stub's.
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflatedView = stub.inflate();
         if (inflatedView == null) {
            stub.setVisibility(View.GONE);
         }
      }
      
      // Initialize button callbacks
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
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }
      
      // Initialize track list
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets RecyclerView skip measuring itself again when the adapter contents change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // Process saved instance state (can be null)
      boolean activeProgress = false;
      if (savedInstanceState != null) {
         
         // Track info dialog state (shown or hidden)
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // An open track info dialog counts as active progress, which changes the maxAge passed to
         // loadPlaylist from one day to 0.
         activeProgress = showingTrackInfo;
            
         // "Last bad html" (so we only log the same thing once)
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         
         // Detect when returning while track info request is still in progress
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A parcelled item means a track info request was still running; the framework recreates
         // the managed waiting dialog and onPrepareDialog starts the lookup again for this item.
         if (pendingTrackInfoItem != null) {
            activeProgress = true;
         }
         
         // Get track info state
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         // Get track title text
         currentTitle = savedInstanceState.getString("StatusText");
         // Restores the title text shown before the configuration change.
         if (currentTitle != null) {
            setTrackTitle(currentTitle);
         }
         
         // In-progress information
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Check if we are auto-playing something
      Intent intent = getIntent();
      if (intent != null) {
         // After a configuration change the saved value wins, so an autoplay already consumed (-1)
         // is not taken again from the launch intent.
         autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
               : intent.getIntExtra("AutoPlayTrack", -1));
         intent.getBooleanExtra("fromNotification", false);
      }
           
      // Retrieve the playlist
      pendingFirstTrack = false;
      // When the manager is already loading or expanding, its broadcast delivers the playlist, so
      // no request is started here.
      if (!Audio193204_PlaylistManager.isLoadingOrExpanding(this)) {
         // Playlist.isExpandable decides from the track types and files arrays whether the manager
         // path or a direct build is taken.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio193204_track_types,
               R.array.Audio193204_track_files);
         if (playlistExpandable) {
            
            // Playlist exists, always need action item which serves as progress and refresh indicator
            needRefreshAction = true;

            // The playlist has been created, just load it
            loadPlaylist(!activeProgress ? DateUtils.DAY_IN_MILLIS : 0L);            
         } else {
            
            // The playlist has NOT been created
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The id is this class's name, the same id expandPlaylist gives the playlist it hands
            // to the manager.
            builder.name = "Audio193204/playlist_10";
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                  R.array.Audio193204_track_files,
                  R.array.Audio193204_track_titles,
                  R.array.Audio193204_track_descriptions,
                  R.array.Audio193204_track_types);
            trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            // Shuffle and repeat come from saved preferences first; playlist is still null here,
            // so no other source is consulted before the defaults.
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.id = getClass().getName();
            playlist = trackBuilder.build();
            updateList(); 
         }
      } else {
         // A fresh start computes the flags here; after a configuration change they were already
         // restored from the bundle.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio193204_track_types,
                  R.array.Audio193204_track_files);
         }
         // Resumes the refresh indicator for an expansion still running; before the menu exists
         // this only sets refreshAnimating.
         if (Audio193204_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      
      // Using "MEDIA" stream coincides with the volume control keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Show the ads
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      
      // Track display rotation
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      
      // Colors
      applyColors(-1);
   }

   /**
    * Managed dialog ids: 2 is the track info dialog and 3 the indeterminate waiting dialog. Dialog
    * 2's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; its OK button
    * and cancel both clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case 2:
         // Get track info layout
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                       .setView(trackInfoView)
                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                          @Override
                                          public final void onClick(DialogInterface dialog, int which) {
                                             showingTrackInfo = false;
                                          }
                                       })                                       
                                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                          @Override
                                          public final void onCancel(DialogInterface dialog) {
                                             showingTrackInfo = false;
                                          }
                                       })
                                       .create();
         break;
      case 3:
         ProgressDialog waitDialog = new ProgressDialog(this);
         dialog = waitDialog;
         waitDialog.setMessage(getString(R.string.getting_track_info));
         waitDialog.setIndeterminate(true);
         // Cancelling the wait cancels the running metadata task, clears the pending item and
         // removes dialog 3 so it is rebuilt next time; with no task stored, only the cancel
         // itself happens.
         waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;

                  // Clear getting track info flag
                  pendingTrackInfoItem = null;

                  removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * Update the list with the current playlist
    */
   private void updateList() {
      // Creates the adapter on first use or swaps in the current playlist, restores the scroll
      // position, then, with the service present, applies a pending autoplay index or first-track
      // request under the same stopped-or-paused-elsewhere rule as onServiceConnected.
      if (recyclerView == null) {
         return;
      }
      
      // Create and assign adapter to the list
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193204));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      
      // Restore list position
      restoreListPosition();
      
      // If we have a playlist and a service, check if we should play it
      if ((playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (!pendingFirstTrack) {
            // Nothing pending: return before pendingFirstTrack is touched.
            return;
         } else {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(0);
            }
         }
         pendingFirstTrack = false;
      }
   }

   /**
    * Hand a newly loaded playlist to the audio service, keeping the current track
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Moves a newly loaded playlist into the service without losing the current track. A service
      // playlist with a different identity stays in place. With the same identity but a different
      // object, the index is carried over: the service playlist's own index when its item still
      // matches the current item, otherwise the new list's index of that item, then of its uri.
      // Example: service index -1 while item X plays, X at 5 in the new list, so index 5 is set.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isIdentical(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  // A different playlist identity is in the service; it is left alone.
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        // Falls back to matching by uri when indexOf finds no equal item; -1 from
                        // both leaves the new list's index unchanged.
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
            // The service's playback state is copied into the new list before it replaces the old
            // one.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Accessor for specified application settings preferences
    */
   private SharedPreferences getPrefs() {
      // Named preferences file holding shuffle and repeat modes; the list position and player
      // state use getPreferences, a separate per-activity file.
      return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Get the current repeat mode
    */
   private Playlist.RepeatMode getRepeatMode() {
      // loadRepeatModePref falls back to OFF when nothing is saved, so it returns null only when
      // the preferences object is null; only then are the playlist, the service and the default
      // tried, in that order.
      Playlist.RepeatMode mode = null;

      // Try from saved preference
      mode = loadRepeatModePref();
      if (mode == null) {

         // Try from current playlist
         if (playlist != null) {
            mode = playlist.repeatMode;
         }

         // Try audio service
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }

         // Resort to default
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Get the current shuffle mode
    */
   private Playlist.ShuffleMode getShuffleMode() {
      // Same lookup order as getRepeatMode, with SEQUENTIAL as the saved-preference fallback and
      // the final default.
      Playlist.ShuffleMode mode = null;

      // Try from saved preference
      mode = loadShuffleModePref();
      if (mode == null) {

         // Try from current playlist
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }

         // Try audio service
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }

         // Resort to default
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Return the saved repeat mode
    */
   private Playlist.RepeatMode loadRepeatModePref() {
      final SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;
      if (prefs != null) {
         // Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant;
         // setRepeatMode stores mode.name(), which keeps the two in step.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return mode;
   }

   /**
    * Return the saved shuffle mode
    */
   private Playlist.ShuffleMode loadShuffleModePref() {
      final SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return mode;
   }
   
   /**
    * Restore the saved list position
    */
   private void restoreListPosition() {
      // Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   
   /**
    * Save the list position and the player state
    */
   private void saveListPosition() {
      // Stores the first fully visible row; NO_POSITION, returned when no row is fully visible,
      // becomes 0. The player state and current index are stored beside it when there is a
      // playlist.
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Return true if the current playlist matches the one playing through
    * the audio service. This can be used to determine whether the controls
    * should be enabled and visible.
    */
   private boolean isCurrentPlaylistPlaying() {
      // False when either side is missing; the match is by isSamePlaylist, not by object identity.
      return ((audioService != null) && (playlist != null) 
            && playlist.isSamePlaylist(audioService.getPlaylist()));
   }
   
   /**
    * Return true if we can write settings (always true prior to Android 6.0)
    */
   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23 (M), hence the version guard.
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }
   
   /**
    * Return true if this is a phone
    */
   private boolean isPhone() {
      // A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports a device
      // without a voice radio.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Return true if external storage is mounted
    */
   private static boolean isExternalStorageMounted() {
      // Compares with the value of Environment.MEDIA_MOUNTED, so a read-only mount does not count.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Broadcast receiver for AudioService
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Broadcasts are ignored unless this playlist is the one in the service. STATE_CHANGED maps
       * the service state onto the controls and redraws the list; POSITION_CHANGED moves the bar;
       * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message in the title.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isCurrentPlaylistPlaying()) {
            return;
         }
         if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
            intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws for a missing or unknown name, so the extra has to hold a
            // PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state)) {
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               updatePlayPauseVisibility(false);
               stopBlinking();
               // The title is blanked unless it already shows the no-track text, which then stays
               // visible.
               if ((currentTitle != null) && (!currentTitle.equals(getString(R.string.no_track)))) {
                  setTrackTitle("");
               }
               break;
               
            case Preparing:
               
               // Set track title from the service
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
            
               // The pause button shows during preparation as well as playback.
               updatePlayPauseVisibility(true);
               stopBlinking();
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               break;
               
            case Playing:
               // updateControls sets the duration and title and starts the progress loop when the
               // service reports playing.
               updateControls();
               updatePlayPauseVisibility(true);
               stopBlinking();
               break;
               
            case Paused:            
               updatePlayPauseVisibility(false);
               
               // Start blinking because this means this track is selected
               // but not playing
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
               break;
               
            default:
               break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no-track string. While the service is stopped, non-empty text
            // is blanked when some other title is showing; with the no-track text or no title
            // showing, the new text is shown.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            } else if ((audioService != null) 
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
               if ((currentTitle != null) && (!currentTitle.equals(getString(R.string.no_track)))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               // Show the error message in the track title
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Broadcast receiver for SetRingtoneService
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Ringtone set successfully
         if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         
         // Error received while setting ringtone
         else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Broadcast receiver for the playlist manager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles replies from the playlist manager. For a loaded or expanded playlist it takes the
       * manager's current playlist, reapplies the saved shuffle and repeat modes, syncs it into
       * the service, refreshes the list and icons, and gives it to the service when the service
       * had none or one with the same identity. PLAYLIST_NOT_LOADED starts an expansion, and an
       * ERROR_EXPANDING status stops the refresh indicator.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Playlist was loaded successfully
         if ("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided while playlist still holds the old list, before it is replaced below.
            boolean replacePlaylistOnService = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                  replacePlaylistOnService = true;
               }
            }
            // Modes are read before the field is replaced, so any playlist fallback uses the old
            // list's values.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio193204_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               updateList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The loaded list, now carrying these modes, is saved back through the manager.
               savePlaylistToService();
               if (replacePlaylistOnService) {
                  // replacePlaylistOnService can be true only when audioService was non-null.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               // Only the load path refreshes the controls and the paused blink; the expand path
               // ends by stopping the refresh indicator instead.
               updateControls();
               if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         }
         
         // Playlist was not found
         else if ("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         
         // Playlist was expanded successfully
         else if ("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean replacePlaylistOnService = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                  replacePlaylistOnService = true;
               }
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio193204_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               updateList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (replacePlaylistOnService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The indicator stops whether or not a playlist came back.
            stopRefreshAnimation();
         }
         
         // Playlist was saved successfully
         else if ("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
         }
         
         // Error received from the playlist manager
         else if ("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
               // UI.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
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
    * Broadcast receiver for AudioCacheService
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Async task that syncs the playlist entries with the audio cache contents
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * The activity whose playlist and services are read; it has to be set before execute, since
       * doInBackground reads it without a null check.
       */
      Audio193204 activity;
      /**
       * Runs off the main thread and walks the playlist, stopping early when cancelled. Each
       * cached item is checked against its file: a downloaded flag without a file, or with caching
       * off, is cleared; a DOWNLOADED state sets the flag when the file exists and falls back to
       * NONE otherwise. With the audio service bound it also starts queued downloads, turns stale
       * PLAYING or STREAMING states into STOPPED and stamps the current item. Returns whether
       * anything changed.
       */
      @Override
      protected final Object doInBackground(Object... params) {
         boolean changed = false;
         if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            // cleanEnabled holds the auto-download setting and gates starting QUEUED downloads
            // below.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean cleanEnabled = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // With another playlist playing, the comparison item is AudioItem.empty(); the
               // marking further down also requires isPlaylistPlaying.
               AudioItem currentAudioItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = activity.playlist.size();
               for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String audioFilePath = audioItem.uri;
                     boolean audioItemIsCurrent = audioItem.isSameAs(currentAudioItem);
                     if (activity.audioCacheService.hasItem(audioFilePath)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(audioFilePath);
                        // Example: flag set but the cached file deleted, so the flag is cleared
                        // and changed becomes true.
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(audioFilePath, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(audioFilePath, true);
                           } else {
                              activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState currentState = cacheItem.state;
                        // QUEUED items are downloaded only with auto-download on and when the item
                        // is downloadable and not a live stream.
                        if (cleanEnabled && (currentState == CacheItem.CacheState.QUEUED)) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              activity.audioCacheService.startDownload(audioItem.uri);
                           }
                        } else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
                              && (!isPlaylistPlaying || !audioItemIsCurrent)) {
                           // Not playing or not the current item, change from playing
                           activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // Mark the current item with the player state
                     if (isPlaylistPlaying && audioItemIsCurrent) {
                        // Only the current item of the playing list gets a player state; a player
                        // that is neither playing nor paused leaves it unchanged.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the downloaded flags and states are reconciled; no
               // playback states are written.
               int itemCount = activity.playlist.size();
               for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String audioFilePath = audioItem.uri;
                     if (activity.audioCacheService.hasItem(audioFilePath)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(audioFilePath);
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(audioFilePath, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(audioFilePath, true);
                           } else {
                              activity.audioCacheService.setItemState(audioFilePath, CacheItem.CacheState.NONE);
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
       * Back on the main thread; the list is redrawn only when something changed and the task was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         boolean changed = ((Boolean) result).booleanValue();
         if (!isCancelled() && changed && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }      
      
      @Override
      protected final void onCancelled() {
         // None
      }
   }

   /**
    * Set the selected track as a ringtone, notification or alarm sound 
    * @param index Index of the selected track
    * @param type Type of sound to set (ringtone, alarm, notification)
    */
   private void setAsSound(final int index, final int type) {
      // Checks in order: external storage mounted, playlist present, an item at the index, not a
      // live stream, and for ringtones a phone radio; each failure ends with a toast. Otherwise
      // SetRingtoneService receives the item, the playlist folder and the type, which has to be
      // one of the three RingtoneManager constants because getSoundTypeName throws for others.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               } else if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE)){
                  // Start intent to set item as ringtone
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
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

   /**
    * Set description for current time
    * @param timeText Time text to display
    */
   private void setCurrentTime(String timeText) {
      // Update the current time view
      if (currentTimeView == null) {
         // Cached once found; the blink timer also changes this view's visibility.
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }
   
   /**
    * Play the specified track of the current playlist
    * @param trackIndex The index of the track to play
    */
   private void playTrack(int trackIndex) {
      // Sets the index on the local playlist, then, when the adapter has an item there and the
      // service object exists, gives the playlist to the service and sends a PLAY intent with the
      // index. If the service is not bound, the same intent is used to bind, and
      // onServiceConnected refreshes the controls.
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioItem audioItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         audioItem = adapter.getItem(trackIndex);
      }
      if ((audioItem != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clear old track title
         trackTitleView = null;

         // trackTitleView was just cleared, so updateControls looks the view up again and takes
         // the new title from the service.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         // Init the current playing item
         updateControls();
      }
   }

   /**
    * Set the track title text
    * @param titleText The current track title
    */
   private void setTrackTitle(String titleText) {
      // currentTitle is updated even without a view, so it is saved in onSaveInstanceState and
      // used to decide whether a later title may overwrite it.
      currentTitle = titleText;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(titleText);
      }
   }
   
   /**
    * Get the name of a sound type
    * @param type One of the RingtoneManager.TYPE constants
    * @return Name of the sound type  
    */
   private String getSoundTypeName(int type) {
      // Any other value throws IllegalArgumentException, so callers pass one of the three
      // RingtoneManager constants.
      int nameResId;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         nameResId = R.string.ringtone;
         break;

      case RingtoneManager.TYPE_NOTIFICATION:
         nameResId = R.string.notification_sound;
         break;

      case RingtoneManager.TYPE_ALARM:
         nameResId = R.string.alarm_sound;
         break;

      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(nameResId);
   }

   /**
    * Return the event name
    */
   private static String eventName() {
      // Yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Expand the original playlist and save it
    */
   private void expandPlaylist() {
      // Puts a playlist built from name, id and modes only into the manager's static slot, then
      // asks the manager to fill it from the four resource arrays and save it to the JSON file
      // afterwards. The intent uses the application context. The refresh indicator starts here and
      // stops in PlaylistManagerReceiver on an expanded or expansion-error reply.
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193204.PlaylistManager.action.EXPAND", 
            null, this.getApplicationContext(), Audio193204_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio193204/playlist_10";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio193204_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193204_track_files);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193204_track_titles);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193204_track_descriptions);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193204_track_types);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193204_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);            
      startRefreshAnimation();
   }

   /**
    * Buttons click handler 
    */
   @Override
   public void onClick(View view) {
      // Dispatches the control bar buttons by view id. Previous and next go to the service only
      // when this playlist is playing there; otherwise they move the local playlist's index and
      // redraw the list without starting playback.
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play gives the current playlist to the service and starts at the playlist's
               // current index, or 0 without a playlist.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int startingIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", startingIndex);
               intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
               startService(intent);
               Analytics.trackEvent("Audio", "Play", "Audio193204");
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
            if (isCurrentPlaylistPlaying()) {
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
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
         }
      }
   }

   /**
    * Keeps or removes the share and refresh items, records refreshMenuItem, and starts a refresh
    * animation that was requested before the menu existed. The result comes from the base class's
    * createOptionsMenu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu items for use in the action bar
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareMenuItem = null;
      // When share is shown it is pinned to the action bar with the share icon; otherwise it is
      // removed from the menu.
      if (showShareAction) {
         shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         // refreshMenuItem is null whenever the refresh item is removed, which is what makes
         // startRefreshAnimation defer.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels a running metadata task and stops the blink timer before the base class tears down;
    * the service reference is dropped as well.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      
      // Clear getting track info flag      
      pendingTrackInfoItem = null;
      
      audioService = null;

      if (blinkTimer != null)
          blinkTimer.stop();

      super.onDestroy();
   }

   /**
    * Cases that set processed are handled here; all others, including the two shuffle items after
    * they change the mode, also go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean processed = false;
      
      // Handle item selection:
      switch (menuItem.getItemId()) {
      case R.id.goto_current_track: {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         processed = true;
         break;
      }

      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

      case R.id.repeat_mode_off:
         // Repeat menu items act only when a playlist exists; without one the base class handles
         // them.
         if (playlist != null) {
            processed |= true;
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null) {
            processed |= true;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null) {
            processed |= true;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }
         break;
         
      case R.id.share: {
         // Share text comes from the prepared service (its now-playing text plus a shareable uri),
         // otherwise from the local playlist's current item through describeItem, otherwise from a
         // generic label for currentTrackIndex.
         String desc = "";
         if ((audioService != null) && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0)
                  && !title.equals(getString(R.string.no_track))) {
               desc = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
               if (audioItem.hasShareableUrl()) {
                  if (desc.length() > 0) {
                     desc += " ";
                  }
                  desc += audioItem.uri;
               }
            }
         } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            desc = describeItem(playlist.getCurrentItem());
         }
         if (desc.length() == 0) {
            desc = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
         }
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
         startActivity(shareIntent);
         processed = true;
         break;
      }
      
      case R.id.refresh: {
         // The list position is saved before expansion so updateList can restore it when the
         // expanded playlist arrives.
         saveListPosition();
         expandPlaylist();
         Analytics.trackEvent("Audio", "Refresh", "Audio193204");
         Analytics.logDetail("Audio", "Refresh", null);
         processed = true;
         break;
      }

      case R.id.stop: {
         if (audioService != null) {            
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         processed = true;
         break;
      }
      
      default:
         break;
      }
      
      // Handle any others
      if (!processed) {
         processed = super.onOptionsItemSelected(menuItem);
      }
      return processed;
   }

   /**
    * Saving here lets restoreListPosition scroll back to the same row the next time updateList
    * runs.
    */
   @Override
   public void onPause() {
      super.onPause();
      
      // Save the list position
      saveListPosition();
      
      retainingInstance = false;
   }
   
   /**
    * Runs each time a managed dialog is shown. For dialog 2 it fills the info view: each optional
    * field's heading, line and text appear only when its value is non-empty, and the description's
    * scroll offset is restored. For dialog 3 it starts the metadata lookup for
    * pendingTrackInfoItem: a stream info task for live streams, an asset task for items in the app
    * assets, and a file task otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      // Populate the track info dialog
      switch (id) {
      case 2:
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               // Title
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  // A null or empty title falls back to the track_has_no_title string.
                  titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }
               
               // Update fields if they exist, hide if not
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // scrollTo is posted so it runs after the view has laid out the new
                        // description text.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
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
         }
         break;
         
      case 3: {
         // The field is copied into locals, one of them final for the callbacks, because the
         // callbacks clear the field when results arrive.
         AudioItem pendingAudioItem = pendingTrackInfoItem;
         if (pendingAudioItem != null) {
            String fileName = pendingAudioItem.uri;
            final AudioItem stashedAudioItem = pendingAudioItem;
            if (pendingAudioItem.type.isLiveStream()) {
               // A stream url whose status page last failed is not queried again; the dialog opens
               // at once with the item's own title and description.
               if (isNewBadHtml(fileName)) {
                  
                  // Set pending task
                  pendingTrackInfoItem = pendingAudioItem;
                  
                  // Create a task listener for the stream info task 
                  MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
                     @Override
                     public final void onMetadata(TrackMetadata2 trackInfo) {
                        // A null result is replaced with TrackMetadata2.empty(), so the dialog
                        // still opens with the item's own title and description.
                        if (trackInfo != null) {
                           showTrackInfo(stashedAudioItem, trackInfo);
                        } else {
                           
                           // Clear task now
                           trackInfoTask = null;
                           
                           // Clear getting track info flag                           
                           pendingTrackInfoItem  = null;

                           showTrackInfo(stashedAudioItem, TrackMetadata2.empty());
                        }
                     }

                     @Override
                     public final void onError(String streamUrl, int code) {
                        // A stream without a usable status page is not asked again.
                        if ((code == StreamInfoTask.ERROR_BAD_PAGE) ||
                              (code == StreamInfoTask.ERROR_NO_PAGE)) {
                           lastBad7Html = streamUrl;
                        }
                     }
                  };

                  // Execute a stream info task to try to get the info
                  StreamInfoTask streamTask = new StreamInfoTask(listener);
                  trackInfoTask = streamTask;
                  // The task is stored before it runs, so cancelling the waiting dialog can stop
                  // it.
                  streamTask.execute(new String[] { fileName });
               } else {
                  showTrackInfo(pendingAudioItem, TrackMetadata2.empty());
               }
            } else {
               
               // Set pending task
               pendingTrackInfoItem = pendingAudioItem;
               
               // Create a task listener for the asset / file info task 
               MetadataCallback listener = new MetadataCallback() {
                  @Override
                  public final void onMetadataLoaded(TrackMetadata trackInfo) {
                     // Runs on the UI thread. The file's tags fill artist, album and year; without
                     // tags they stay empty.
                     removeDialog(3);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     trackInfoTitle = stashedAudioItem.title;
                     trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                     trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                     trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = stashedAudioItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                  }
               };

               // Asset items are opened with AssetManager.openFd, prefixed with the playlist
               // folder when one is set. Example: folder "audio" and uri "a.mp3" open
               // "audio/a.mp3". openFd throws IOException for a missing asset or one stored
               // compressed.
               if (pendingAudioItem.isAsset()) {
                  // Execute an asset file descriptor task to get the info fields
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String trackFile = pendingAudioItem.uri;
                     String folderName = (playlist != null ? playlist.folder : null);
                     if ((folderName != null) && !"".equals(folderName)) {
                        trackFile = folderName + "/" + trackFile;
                     }
                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFile) });
                  } catch (IOException e) {
                     // On failure the info dialog still opens through the handler, with title and
                     // description from the item and artist, album and year emptied.
                     e.printStackTrace();
                     
                     // Clear task now
                     trackInfoTask = null;
                     
                     // Clear getting track info flag                           
                     pendingTrackInfoItem  = null;

                     // Dismiss the "getting track info" dialog and display the "track info" dialog
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              removeDialog(3);
                              
                              // Set the title
                              trackInfoTitle = stashedAudioItem.title;
                              
                              // Show empty fields for the unavailable items
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              
                              // Set description from playlist
                              trackInfoDescription = stashedAudioItem.description;
                              
                              // Track info dialog state (shown or hidden)
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  // Other items are read by path with a file task.
                  FileInfoTask fileTask = new FileInfoTask(listener);
                  trackInfoTask = fileTask;
                  fileTask.execute(new String[] { fileName });
               }
            }
         } else {
            // Without a pending item the waiting dialog goes and a toast is shown, posted to the
            // handler.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(3);
                     Toast.makeText(Audio193204.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               });
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
         }
         break;
      }
      }
   }

   /**
    * Request codes 1 to 3 are the sound types passed by setSoundWithStoragePermission; a grant
    * sets the matching sound for pendingIndex. The pending pair is cleared afterwards for every
    * request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, 
                                          String permissions[], int[] grantResults) {
        switch (requestCode) {
           case 1: 
           {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
              }
              break;
           }

           case 2: 
           {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
           }

           case 3: 
           {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
           }

           default: 
           {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
               break;
           }
       }
       pendingType = -1;
       pendingIndex = -1;
   } 

   /**
    * The item id is the row position and the group id the action, both set in
    * onCreateItemContextMenu. Sound actions pass the write-settings check, then the storage
    * permission step. Unknown groups go to the base class; handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent startIntent = null;
      int position = item.getItemId();
      if (position != -1) {
         switch (item.getGroupId()) {
            // Ringtone
            case 1: {
               // Without the write-settings grant the request is parked and the settings screen
               // offered; with it, the storage permission step follows.
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithStoragePermission(1, position);
                  } else {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;

            }
            // Notification sound
            case 2: {
               if (notificationSoundAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithStoragePermission(2, position);
                  } else {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            }
   
            // Alarm sound
            case 3: {
               if (alarmSoundAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithStoragePermission(3, position);
                  } else {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            }
            // Share
            case 4: {
               if (shareAllowed) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String desc = describeItem(audioItem);
                        // describeItem returns empty only for an item with no title and no uri;
                        // then a generic label is shared.
                        if (desc.length() == 0) {
                           desc = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        startIntent = new Intent(Intent.ACTION_SEND);
                        startIntent.setType("text/plain");
                        startIntent.putExtra(Intent.EXTRA_TEXT, desc);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (startIntent != null) {
                     startActivity(startIntent);
                  }
               }
               break;
            }
            // Track info
            case 6: {
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(position);
                  // The item is stored before showDialog(3) because onPrepareDialog for that
                  // dialog reads it to start the lookup.
                  if (audioItem != null) {
                                        
                     // Set getting track info flag                           
                     pendingTrackInfoItem = audioItem;
                     
                     // Display the "getting track info" dialog
                     showDialog(3);
                  }
               }
               break;
            }
            // Download and play
            case 11: {
               if (playlist != null) {
                  int trackIndex = position;
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Download and play: a PLAY intent for the audio service is wrapped in a
                     // PendingIntent and passed to the cache service as the autoplay intent, with
                     // a second PendingIntent that reloads the saved playlist as an extra. Each
                     // gets its own code from RequestCodes, since PendingIntents that differ only
                     // in extras are otherwise treated as the same one.
                     int requestCode = RequestCodes.next();
                     Playlist playlist = this.playlist;
                     String audioFile = audioItem.uri;
                     String audioTitle = audioItem.title;
                     Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                     if (playlist != null) {
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);
                     }
                     playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193204_PlaylistManager.getPrefsName());
                     if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", audioTitle);
                     }
                     Intent loadIntent = Audio193204_PlaylistManager.createLoadIntent(this, "Audio193204_playlist.json");
                     playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                           // A bound cache service is called directly; otherwise the same request
                           // goes out as a DOWNLOAD intent with autoplay on.
                           audioCacheService.download(audioFile, false, true, playPendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", 
                                 null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioFile);
                           downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
                           startService(downloadIntent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio193204");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }
            // Add to cache
            case 12: {
               if (playlist != null) {
                  int trackIndex = position;
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        // Same split as download and play, but with autoplay off and no play
                        // intent.
                        audioCacheService.startDownload(audioItem.uri);
                     } else {
                        Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", 
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            // Stop caching
            case 13: {
               if ((playlist != null) && (audioCacheService != null)) {
                  int trackIndex = position;
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     // Cancelling needs the bound cache service; with it unbound nothing happens.
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            // Play
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: {
               playTrack(position);
               Analytics.trackEvent("Audio", "Play", "Audio193204");
               break;
            }
            // Pause action on the current track
            case 16: {
               if ((audioService != null) && (playlist != null)) {
                  int trackIndex = position;
                  // Pause and stop act only on the row that is the current track of the list
                  // playing in the service.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            // Stop action on the current track
            case 17: {
               if ((audioService != null) && (playlist != null)) {
                  int trackIndex = position;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            // Reset position
            case 18: {
               if ((audioService != null) && (playlist != null)) {
                  int trackIndex = position;
                  boolean changed = false;
                  // For the playing row the player seeks to 0 and the cached progress is zeroed;
                  // for other rows only the cached progress is zeroed, which needs the cache
                  // service. The list is redrawn when either happened.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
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
            }
            // Remove from cache
            case 19: {
               if (playlist != null) {
                  int trackIndex = position;
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", 
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      
      // Reload or re-expand the playlist
      if (playlistExpandable) {
         // Coming back from stopped, an expandable playlist is refreshed according to the
         // manager's last status: EXPANDED re-expands, SAVED reloads a file up to a day old, and
         // any other status leaves the current list.
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio193204_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
   
   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Saves what onCreate reads back: autoplay index, pending track info item, dialog flag and
    * fields, progress flags and the title. The scroll offset is taken from the live view only
    * while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Saved so a pending autoplay survives rotation and a consumed one (-1) is not taken from
      // the intent again.
      savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
      
      // Track info that configuration changes need to preserve
      if (pendingTrackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      
      // Last bad html (so we only log the same thing once)
      savedInstanceState.putString("LastBad7Html", lastBad7Html);
      
      // Track info dialog state (shown or hidden)
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      // Only save this if the track info dialog is being displayed
      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);                        
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      // Get track info state
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);      
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      
      // In-progress information
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      
      // Save the status text
      savedInstanceState.putString("StatusText", currentTitle);
   }
   
   /**
    * Called when the activity is starting
    */
   @Override
   public void onStart() {
      // Reads the player type, binds both services once per start, registers the three local
      // receivers if they are not registered, then refreshes the controls; onStop undoes each of
      // these steps.
      super.onStart();
      
      // Update player type selection
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Bind to the player service if there is one
      if (!serviceBound && !bindRequested) {
         // bindRequested is set first, so another onStart or playTrack does not bind again while
         // the connection is pending.
         bindRequested = true;
         // BIND_AUTO_CREATE creates the audio service if it is not running; the START action and
         // player type 0 travel with the bind intent.
         Intent intent  = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);         
         // The cache service is bound beside it, so downloads and deletions go to it directly.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Register broadcast listeners
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter); 
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter); 
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.solsarix.bible.luther.Audio193204.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter); 
         }
      }

      // Force playing controls to update
      updateControls();
   }
   
   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
    * the sync task, unbinds both services, unregisters the receivers, drops cached views and stops
    * the refresh indicator.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Save an expandable playlist unless it is already being saved
      if (playlistExpandable && !Audio193204_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToService();
      }

      // Cancel sync task
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Unbind player service
      if (serviceBound || bindRequested) {
         // bindRequested also covers a bind whose connection has not arrived yet.
         unbindService(audioServiceConnection);
         serviceBound = false;
      }
      if (cacheBound || bindRequested) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      // Cleared so the next onStart binds again.
      bindRequested = false;
      
      // Unregister from local broadcast manager so we aren't leaking references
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
      
      // Drop view references
      trackTitleView = null;
      // These views are looked up again after restart by setTrackTitle and updateControls.
      seekBar = null;
      
      // Stop refresh animation
      stopRefreshAnimation();
   }
   
   /**
    * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
    * is prepared; any unlisted repeat mode checks the OFF entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      
      // Shuffle mode
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
         if (shuffleMenu != null) {
            int shuffleMenuItemId = -1;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMenuItemId = R.id.shuffle_mode_off;
            } else {
               shuffleMenuItemId = R.id.shuffle_mode_on;
            }
            MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuItemId);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }
      
      // Repeat mode
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         SubMenu repeatMenu = repeatMenuItem.getSubMenu();
         if (repeatMenu != null) {
            int repeatMenuItemId = -1;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
               repeatMenuItemId = R.id.repeat_mode_off;
               break;
               
            case ALL_TRACKS:
               repeatMenuItemId = R.id.repeat_mode_all;
               break;
   
            case ONE_TRACK:
               repeatMenuItemId = R.id.repeat_mode_single;
               break;
   
            default:
               repeatMenuItemId = R.id.repeat_mode_off;
               break;
            }            
            MenuItem repeatItem = repeatMenu.findItem(repeatMenuItemId);
            if (repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
}
