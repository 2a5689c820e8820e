/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and a bound AudioCacheService.
 * The list is either built straight from resource arrays, or, when those arrays describe an
 * expandable playlist, requested from Audio193285_PlaylistManager, which is started as a service
 * and answers with local broadcasts that lead into handleLoadPlaylist or handleExpandPlaylist.
 * Both paths end in refreshAdapter, which installs the list, restores the scroll position and may
 * start a requested track. Playback changes come back as AudioServiceReceiver broadcasts that
 * update the seek bar, time labels, title and play/pause buttons, while shuffle and repeat modes
 * persist in shared preferences. Long-pressing a row offers track info, sharing and setting the
 * track as a ringtone, notification or alarm sound, which first passes through write-settings and
 * storage permission checks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons, its own row click listener and
 * its own row context menu builder, so all three kinds of input meet the same fields (playlist,
 * audioService, audioCacheService) and must tolerate those being null before the services connect.
 */
public class Audio193285 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

  // extra data keys and values
  public static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

  /**
   * Keys for values kept across recreation: each of these is written in onSaveInstanceState and
   * read back in onCreate, so a key changed on one side must be changed on the other or the value
   * is silently lost.
   */
  private static final String START_PROGRESS_EXTRA = "StartProgressWhenActionReady";
  private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
  private static final String TRACK_INFO_ITEM_EXTRA = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
  private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_EXTRA = "StatusText";

  /**
   * Keys for the track info dialog contents and its scroll offset; saving them lets
   * onPrepareDialog rebuild the same dialog after a rotation without fetching the metadata again.
   */
  private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";

  /**
   * Preference file read by getPrefs, which holds only the repeat and shuffle modes; the list
   * position, player state and current track go to the activity's own getPreferences file instead.
   */
  public static final String SHARED_PREFS_NAME = "com.solsarix.bible.luther.AudioActivity";

  /**
   * CURRENT_TRACK_KEY, LIST_INDEX_KEY and PLAYER_STATE_KEY are written together by
   * saveListPosition; of the three, only LIST_INDEX_KEY is read back here, by restoreListPosition.
   */
  public static final String CURRENT_TRACK_KEY = "currentTrack";
  public static final String LIST_INDEX_KEY = "listIndex";
  public static final String PLAYER_STATE_KEY = "playerState";
  /**
   * These two keys store enum constant names, and loadRepeatMode and loadShuffleMode turn them
   * back with valueOf, so renaming a constant of either enum makes a stored value fail to parse.
   */
  public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  public static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

  // Analytics category
  public static final String ANALYTICS_CATEGORY = "Audio";

  // dialog IDs
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog; showing it makes
   * onPrepareDialog start the metadata fetch, and the fetch result replaces it with
   * DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // context menu group IDs
  private static final int GROUP_RINGTONE = 1;
  /**
   * Context menu groups encode the action while the item id encodes the track index. The ringtone,
   * notification and alarm group ids also serve as permission request codes and as
   * pendingRequestCode, so these values must stay distinct from each other and from
   * REQUEST_CHECK_WRITE_SETTINGS.
   */
  private static final int GROUP_NOTIFICATION = 2;
  private static final int GROUP_ALARM = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_SHOW_TRACK_INFO = 6;
  /**
   * From GROUP_DOWNLOAD_AND_PLAY through GROUP_DELETE_FILE the groups are handled by
   * onContextItemSelected; onCreateItemContextMenu itself adds entries only for track info,
   * ringtone, notification, alarm and share.
   */
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY_NOW = 14;
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET_PROGRESS = 18;
  private static final int GROUP_DELETE_FILE = 19;

  /**
   * Request code passed with the system write-settings screen; onActivityResult matches it to
   * resume the pending sound request once the user returns.
   */
  private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;

  // track the external storage permission request
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode this remembers which sound action and which track were asked
   * for while a permission dialog or settings screen is open; -1 in either field means nothing is
   * pending, and every outcome path resets both to -1.
   */
  private int pendingTrackIndex = -1;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cache reconciliation task; onStop cancels it so it does not keep reading the activity's
   * playlist after the screen stops.
   */
  private PlaylistCacheTask cacheTask;

  /**
   * Root view of the track info dialog, set when onCreateDialog builds that dialog;
   * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;

  // track info stash
  int trackInfoScrollY;
  /**
   * Together with trackInfoScrollY above, these hold the text of the track info dialog.
   * showTrackInfo or the metadata callback fills them before showDialog, onPrepareDialog reads
   * them, and onSaveInstanceState stores them so a recreated dialog shows the same text.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Item whose info is being fetched; non-null from the menu choice until a result arrives or the
   * fetch is cancelled. onCreate treats a restored non-null value as a sign that the activity was
   * rebuilt mid-fetch and loads the cached playlist regardless of age.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Holds one url only, the last one whose info fetch reported an error. Declared volatile so that
   * a value written by the stream callback's onError is visible to later reads in isNewInfoHtml
   * whichever thread each runs on.
   */
  volatile String lastInvalidInfoHtml;
  /**
   * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
   * onPrepareDialog fills the view only while it is true, and onCreate uses it to skip the
   * playlist age check on recreation.
   */
  boolean showingTrackInfo;

  /**
   * Whether the resource arrays describe a playlist that has to be expanded by the playlist
   * manager; it decides whether onCreate loads through the manager, whether onStop saves, and
   * whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, whichever of onServiceConnected or refreshAdapter first finds both a playlist and a
   * service starts track 0, then clears the flag so the start happens once.
   */
  private boolean startPlaybackPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance when the activity is only being recreated
   * for a configuration change, and reset to false in onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
   * removed; the animation helpers check it before touching the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation that was asked for before the options menu existed, so
   * onCreateOptionsMenu can start it once the item is there; it is also saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is true for expandable playlists, whose
   * contents come from the playlist manager.
   */
  private boolean needRefreshAction;
  /**
   * The list shown by the adapter. After a load or expand it is replaced by the manager's
   * instance, and when the service already plays the same list onServiceConnected swaps in the
   * service's own instance so both share one object and one current index.
   */
  private Playlist playlist;
  private PendingTask loadingTask;

  /**
   * Views found lazily by id and cached; onStop nulls seekBar and trackTitleView so they are
   * looked up again after the activity restarts.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Starts at -1 and is used as the index passed to TrackLabels.getLabel when a share message has
   * to fall back to a label.
   */
  int trackIndex;
  private PlayerType playerType;

  /**
   * Static, so every instance of this activity shares one gate for the ad decision in
   * shouldShowAds.
   */
  private static AdGate adGate = new AdGate();

  /**
   * Reused by showToast, which updates the text of this one Toast object and shows it again
   * instead of creating a new one per message.
   */
  private Toast toast = null;

  /**
   * Background color of the controls bar, set only when applyColors receives a value other than
   * -1.
   */
  private int controlsBackgroundColor;
  /**
   * primaryColor and accentColor start at a fixed constant from the constructor and are replaced
   * by applyThemeColors; the indicators use primaryColor for an active mode and accentColor for an
   * inactive one.
   */
  private int primaryColor;
  private int accentColor;

  /**
   * Feature switches for the context menu; the constructor leaves only share enabled.
   * onCreateItemContextMenu adds entries only for enabled features, and onContextItemSelected
   * checks the same flags again before acting.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuVisible;

  /**
   * Each receiver field is non-null exactly while its receiver is registered: onStart registers
   * any that are null, and onStop unregisters them and sets them back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the audio connection is established and cleared in onDestroy; most methods that use
   * it check for null first because user input can arrive before the bind completes.
   */
  private AudioService audioService;
  /**
   * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
   * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do not
   * issue a second bind while the first is pending.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  /**
   * Toggles the current-time label on and off while playback is paused; stopBlink halts it and
   * makes the label visible again.
   */
  private BlinkTimer blinker;
  private boolean blinkVisible;
  private static boolean trackInfoAllowed = true;

  /**
   * Last text passed to setTrackTitle. Several places compare it with the no_track string to
   * decide whether a real title is showing that should be kept, replaced or cleared.
   */
  private String statusText;

  /**
   * Created in the constructor on the thread that constructs the activity, which is the main
   * thread, so runnables posted to it run on the UI thread even when the poster is a background
   * callback.
   */
  private final Handler handler;

  /**
   * Display rotation read in onCreate; it starts at -1, meaning no rotation has been read yet.
   */
  private int lastRotation;
  /**
   * Index of the track requested through AUTOPLAY_TRACK_EXTRA, or -1 for none. It is consumed once
   * both the playlist and the service are available, then reset to -1 so the request fires only
   * once.
   */
  private int autoPlayIndex;

  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;

  public Audio193285() {
    super();

    // Field defaults are set here rather than in onCreate because the service connections and the
    // blinker below are built in the constructor and read these fields from their callbacks.
    trackIndex = -1;
    serviceBound = false;
    serviceBindRequested = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    shareMenuVisible = true;
    blinkVisible = false;

    playerType = PlayerType.STREAM;

    handler = new Handler();

    primaryColor = -536870913;
    accentColor = -536870913;

    lastRotation = -1;

    // Each tick flips the label. Starting from blinkVisible false, the first tick makes the label
    // invisible and the second shows it again. The null check covers ticks that arrive before
    // setTimeCurrent has found the view.
    blinker = new BlinkTimer(new Runnable() {
                               @Override
                               public void run() {
                                 if (timeCurrentView != null) {
                                   timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                                   blinkVisible = !blinkVisible;
                                 }
                               }
                             }
    );
    autoPlayIndex = -1;

    // Bound in onStart and playTrack. On connect the service instance is read through the binder's
    // serviceRef, so audioService can still be null here when that reference yields null, and each
    // later use below checks for it.
    audioConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        serviceBound = true;

        // Controls are refreshed first so that the seek bar, times and buttons reflect the
        // service's current state before any playlist handover happens.
        updateControls();

        // If the service is already paused on this playlist when the activity binds, the time
        // label starts blinking as it would after a pause broadcast.
        if (audioService != null && isPlayingThisPlaylist()) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }

        // Three cases: a service with no list or an empty list receives this one; a service
        // holding the same playlist keeps it, and the activity adopts the service's instance so
        // both share the current index; a service playing some other list is left alone.
        if (playlist != null && audioService != null) {

          // determine if we need to update the playlist in our service
          Playlist aPlaylist = audioService.getPlaylist();
          if (aPlaylist == null || aPlaylist.size() == 0) {
            // the service has an empty or null playlist - add the new one
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
          }
          else if (playlist.isSamePlaylist(aPlaylist)) {
            playlist = aPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(aPlaylist);
            }

          }

          // The condition groups as isStopped() || (isPaused() && different playlist). For
          // example, with the service paused on this same playlist nothing restarts, but
          // autoPlayIndex is still reset to -1 so the request cannot fire again later.
          if (autoPlayIndex >= 0) {
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
              playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            startPlaybackPending = false;
          }
          else if (startPlaybackPending) {
            playTrack(0);
            startPlaybackPending = false;
          }
        }

        // Indicators are refreshed after binding because the shuffle and repeat modes resolve
        // through the service when no playlist or preference value is available.
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
    };

    // Once the cache service is bound, it selects the shared cache file and then calls
    // mergeAndDelete with this activity's own cache file name, so the selection is in place when
    // that call runs.
    cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheServiceBound = true;

        audioCacheService.selectCacheFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio193285_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // loadingTask is dropped together with the cache service binding.
        cacheServiceBound = false;
        loadingTask = null;
      }
    };
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Broadcasts are ignored unless the bound service is playing this activity's playlist, so
   * playback started from another list does not move this screen's seek bar, title or buttons.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (isPlayingThisPlaylist() == false) {
        return;
      }

      if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
        intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
        // The extra carries the name of a PlaybackState constant; Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the extra is
        // missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state) {
          default: // nothing to be done
            break;

          case Stopped:
            // After onStop the cached seek bar is null, so it is looked up again here before being
            // reset to zero.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            updatePlayPauseButtons(false);
            stopBlink();

            // On stop the title is cleared unless it already shows the no_track placeholder, which
            // is left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          case Playing:

            // update the controls
            updateControls();
            updatePlayPauseButtons(true);
            stopBlink();

            break;

          case Paused:

            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }

            break;

          case Preparing:

            // While preparing, the title takes the service's now-playing text and the pause button
            // is shown, the same button state as while playing.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            break;
        }

        // Rows are rebound after any state change so they can redraw against the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      }
      else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is applied only when the seek bar is cached; after onStop it is null and
        // position updates are dropped until updateControls finds the bar again. It is in the same
        // unit as the duration used for the bar's maximum.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setTimeCurrent(TimeFormatter.format(position));
        }
      }
      else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows the no_track placeholder. A non-empty text that arrives
        // while the service is stopped and a real title is showing is replaced by an empty string,
        // which blanks the title.
        String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                 ( statusText != null && !statusText.equals(getString(R.string.no_track)))
        ) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to be done
      }
      else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a broadcast without a message leaves the title
        // unchanged.
        String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // ringtone was set
      }
      else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
        // nothing to be done
      }
    }
  }

  /**
   * Manager replies drive loading. A loaded list goes into handleLoadPlaylist. A load that yields
   * no list falls back to expandPlaylist, which builds the list from resources. An expanded list
   * goes into handleExpandPlaylist, and both that reply and an expansion error stop the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // load the playlist
        handleLoadPlaylist();
      }
      else if ("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // expand the playlist
        expandPlaylist();
      }
      else if ("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // load the playlist
        handleExpandPlaylist();
        stopRefreshAnimation();
      }
      else if ("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to be done
      }
      else if ("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra is the name of a PlaylistStatus constant; valueOf throws when the
          // name matches none of them.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {

            default:
              break;

            case ERROR_EXPANDING:
              // stop the refresh animation on the menu item if necessary
              stopRefreshAnimation();

              break;
          }
        }
      }
    }
  }

  /**
   * Besides collapsing the action view, the pending flag is cleared so a later onCreateOptionsMenu
   * does not start the animation again.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * If the menu has not been created yet, the request is remembered in startProgressWhenReady and
   * carried out by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Re-finds the seek bar on each call, then takes one of three paths: service not on this
   * playlist resets everything to zero and the no_track title; this playlist but not yet prepared
   * only zeroes the progress; this playlist and prepared sets the maximum to the duration, the
   * position, both time labels and the refresh loop.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int seekMax = audioService.getDuration();
          seekBar.setMax(seekMax);

          // The title is refreshed from the service only when the view is not cached yet, nothing
          // has been shown, or the placeholder is showing, so a title or error set by a broadcast
          // is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String nowPlayingText = audioService.getNowPlayingText();
            setTrackTitle(nowPlayingText);
          }

          int currentPosition = audioService.getCurrentPosition();
          // A position of -1 means the service does not know it yet; the bar and label then show
          // zero.
          if (currentPosition != -1) {

            seekBar.setProgress(currentPosition);
            setTimeCurrent(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int duration = audioService.getDuration();
          String timeTotal = "0:00";
          // A duration of -1 means unknown; the total label then stays at 0:00.
          if (duration != -1) {
            timeTotal = TimeFormatter.format(duration);
          }
          setTimeTotal(timeTotal);

          if (audioService.isPlaying()) {
            // Starts the one-second refresh loop; progressUpdater reposts itself for as long as
            // the service reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // The listener is installed on each call. Only user drags seek, because setProgress from
        // the refresh code reports fromUser as false; the drag seeks the service only while it
        // plays this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        }
        );

        // audioService cannot be null here, since this branch is entered only after the non-null
        // check above.
        boolean isPlaying = audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);

      } else {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist is handed to the manager through the static setCurrentPlaylist rather than the
   * intent, which carries only the file name, so it must be set before startService delivers the
   * SAVE action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.solsarix.bible.luther.Audio193285.PlaylistManager.action.SAVE", null, Audio193285.this, Audio193285_PlaylistManager.class);

    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193285_playlist.json");

    // set the playlist first
    Audio193285_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * The label is made visible because stopping mid-blink could otherwise leave it invisible.
   */
  private void stopBlink() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * One-second refresh of the seek bar and time label. It stops posting itself once the service is
   * no longer playing, and a -1 position shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {

      if (audioService != null) {

        if (seekBar != null) {

          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeCurrent(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying()) {

            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Example: title "Intro", album "Hymns" and artist "Choir" give "Intro (Hymns, Choir)". Artist
   * alone gives "Intro (Choir)", and no metadata gives "Intro". When shouldShareUri is true, the
   * uri follows after a space. Without a title, the uri alone is used. A non-empty result passes
   * through listening_to; an empty one is returned as is.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        // building the metadata text for the playing track
        String metadata = "";
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        // Null and empty strings are treated alike for each of album, artist and year.
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        boolean hasMetadata = (hasAlbum || hasArtist || hasYear);
        if (hasMetadata) {
          metadata = " (";

          if (hasAlbum) {
            metadata += album;
            if (hasArtist) {
              metadata += ", " + artist;
              if (hasYear) {
                metadata += ", " + year;
              }
            }
            else if (hasYear) {
              metadata += ", " + year;
            }
          }
          else {
            if (hasArtist) {
              metadata += artist;
              if (hasYear) {
                metadata += ", " + year;
              }
            }
            else if (hasYear) {
              metadata += year;
            }
          }
          metadata += ")";
        }
        nowPlaying = title + metadata;

        // When the item has a shareable url, the uri is appended after the title text so a shared
        // message carries a link to the track.
        boolean hasMP3Title = audioItem.hasShareableUrl();
        if (hasMP3Title) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += audioItem.uri;
        }
      }
      else {
        // Without a title, the uri alone is used; if that is also null or empty, the result stays
        // empty and is returned without the listening_to wrapper.
        String trackTitle = audioItem.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          nowPlaying = audioItem.uri;
        }
      }
    }

    String listeningTo = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;

    return listeningTo;
  }

  /**
   * Asks the manager to load the saved JSON playlist. The maximum age is in milliseconds; onCreate
   * passes 0 when restoring after the info dialog and 24 * 60 * 60 * 1000 = 86,400,000, one day,
   * otherwise. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeInMillis) {

    Intent intent = new Intent("com.solsarix.bible.luther.Audio193285.PlaylistManager.action.LOAD", null, Audio193285.this, Audio193285_PlaylistManager.class);

    // set the filename to be used for saving/loading the JSON file
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193285_playlist.json");

    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

    startService(intent);
  }

  // this method is called as a callback from StreamInfoTask, and when an asset cannot be opened
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
    // clear the retained task and item
    trackInfoTask = null;
    // Task and item are cleared right away so a new info request can start, while the dialog work
    // itself is posted to the UI thread because StreamInfoTask may call back from elsewhere.
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {

                     @Override
                     public void run() {

                       removeDialog(DIALOG_GETTING_TRACK_INFO);

                       String shoutcast = "";

                       // The metadata is compared by reference with TrackMetadata2.empty(), so the
                       // empty value passed for a failed or skipped fetch gets the plain title and
                       // no listener section.
                       if (metadata != null && metadata != TrackMetadata2.empty()) {

                         String metadataTitle = metadata.getSongTitle();

                         String lineFeed = System.getProperty("line.separator");

                         // A non-empty song title is added after a blank line; for item title
                         // "Station" and song "Hymn" the dialog shows "Station", an empty line,
                         // then "Hymn".
                         if (metadataTitle.length() > 0) {
                           trackTitle = item.title + lineFeed + lineFeed + metadataTitle;
                         }
                         else {
                           trackTitle = item.title;
                         }

                         // A non-zero status selects the online text, zero the offline text; the
                         // listener counts and bitrate follow on separate lines.
                         String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                         shoutcast = status + lineFeed +
                                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed +
                                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed +
                                     getString(R.string.metadata_bitrate, metadata.bitrate);
                       }
                       else {
                         trackTitle = item.title;
                       }

                       // Streams have no artist, album or year fields here, so those are blanked
                       // and their rows are hidden by onPrepareDialog.
                       trackShoutcast = shoutcast;
                       trackArtist = "";
                       trackAlbum = "";
                       trackYear = "";
                       trackDescription = item.description;

                       // reset the scroll position
                       trackInfoScrollY = 0;

                       showingTrackInfo = true;
                       // showDialog runs onPrepareDialog, which reads the fields just set, so they
                       // must be assigned before this call.
                       showDialog(DIALOG_TRACK_INFO);

                       // Track valid and invalid responses
                       String label7 = "Invalid 7.html";
                       // Logs whether the item's url differs from the last one whose info fetch
                       // failed.
                       boolean isValid = isNewInfoHtml(item.uri);
                       if (isValid) {
                         label7 = "Valid 7.html";
                       }
                       Analytics.logDetail(ANALYTICS_CATEGORY, "Show Track Info", label7);
                     }
                   }
      );
    }
  }

  /**
   * Applies the mode to the activity's list, to the service's list, to the indicator and to
   * preferences. The service list is reshuffled only when its order differs from the activity's,
   * so when both fields refer to the same object it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

    if (playlist != null) {

      // display the correct shuffle mode
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }

    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;

      // the list already exists, see if it needs to be updated
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || serviceList.hasSameOrder(playlist) == false)) {
        serviceList.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences config = getPrefs();
    if (config != null) {
      SharedPreferences.Editor editor = config.edit();
      if (editor != null) {

        editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());

        // commit writes synchronously, so the mode is stored before the toast appears and before
        // any later getCurrentShuffleMode reads it.
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Returns "audio_event", the lowercased category followed by "_event".
   */
  private static String getEventKey() {
    return ANALYTICS_CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist shell with name, modes and an id taken from this class name, hands it
   * to the manager through the static setter, and sends the resource array ids the manager fills
   * it from. SAVE_AFTER_EXPANDING makes the manager write the JSON file itself, and the reply is a
   * PLAYLIST_EXPANDED or ERROR broadcast.
   */
  @SuppressWarnings({"RedundantCast"})
  private void expandPlaylist() {

    int trackFilesId = R.array.Audio193285_track_files;
    Intent intent = new Intent("com.solsarix.bible.luther.Audio193285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193285_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Audio193285/playlist_33";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getCurrentShuffleMode();
    playlistBuilder.repeatMode = getCurrentRepeatMode();
    playlistBuilder.id = getClass().getName();

    Playlist currentPlaylist = playlistBuilder.build();

    // set the current playlist
    Audio193285_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", trackFilesId);

    int trackTitlesId = R.array.Audio193285_track_titles;
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", trackTitlesId);

    int trackDescriptionsId = R.array.Audio193285_track_descriptions;
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsId);

    int trackTypesId = R.array.Audio193285_track_types;
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193285_playlist.json");
    intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The adapter is created on the first call and only given the new list afterwards. Then the
   * saved scroll position is restored, and once both the list and the service exist, a requested
   * track (or track 0 when a start is pending) plays only if the service is stopped or paused on a
   * different playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {

      // The activity itself fills three constructor arguments, as it implements both adapter
      // callback interfaces.
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio193285
          )
      );
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {

      if (autoPlayIndex >= 0) {

        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() == true || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayIndex);
        }

        autoPlayIndex = -1;

      }
      else {
        // With no autoplay request and no pending start there is nothing to play, and the flag is
        // already false.
        if (startPlaybackPending == false) {
          return;
        }

        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() == true || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }

      startPlaybackPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * The stored preference wins. The playlist's mode, then the service's, then OFF are fallbacks;
   * loadRepeatMode returns null only when getPrefs does, since a missing key already yields OFF.
   */
  private Playlist.RepeatMode getCurrentRepeatMode() {

    Playlist.RepeatMode curRepeatMode = loadRepeatMode();
    if (curRepeatMode == null) {

      if (playlist != null) {
        curRepeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        curRepeatMode = audioService.getRepeatMode();
      }
      else {
        curRepeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return curRepeatMode;
  }

  /**
   * Same order as the repeat mode: the stored preference, then the playlist, the service and
   * finally SEQUENTIAL.
   */
  private Playlist.ShuffleMode getCurrentShuffleMode() {

    Playlist.ShuffleMode curShuffleMode = loadShuffleMode();
    if (curShuffleMode == null) {

      if (playlist != null) {
        curShuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        curShuffleMode = audioService.getShuffleMode();
      }
      else {
        curShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return curShuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {

    Playlist.RepeatMode repeatMode = null;

    SharedPreferences config = getPrefs();
    if (config != null) {
      String repeatModeString = config.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {

    Playlist.ShuffleMode playlistMode = null;

    SharedPreferences config = getPrefs();
    if (config != null) {
      String playlistModeString = config.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
    }

    return playlistMode;
  }

  /**
   * Reads from the activity's own preferences file, not SHARED_PREFS_NAME; with no saved value the
   * list scrolls to position 0.
   */
  private void restoreListPosition() {

    SharedPreferences defaultSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (defaultSharedPreferences != null) {
      int listIndex = defaultSharedPreferences.getInt(LIST_INDEX_KEY, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {

    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with an empty list; 0 is stored instead so restoreListPosition receives a valid
      // index.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences default_shared_prefs = getPreferences(Context.MODE_PRIVATE);
      if (default_shared_prefs != null) {
        SharedPreferences.Editor editor = default_shared_prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, listIndex);

          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service, the activity's list and the service's list all exist and the two
   * lists are the same playlist.
   */
  private boolean isPlayingThisPlaylist() {
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }

    return (audioService != null && playlist != null && playlist.isSamePlaylist(serviceList));
  }

  // hands the given playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist loadedPlaylist) {

    // When the service holds a different, non-empty playlist, the method returns without replacing
    // it. Otherwise the loaded list gets the service's current track and playback state before it
    // becomes the service's list. For example, if the service's index 3 no longer holds its
    // current item, that item is looked up in the loaded list, say at 5, and 5 becomes the current
    // index.
    if (audioService != null && loadedPlaylist != null) {
      Playlist audioServiceList = audioService.getPlaylist();
      if (audioServiceList != null) {

        Playlist.prepare();

        // An identical list needs no index repair; only the player state is copied below.
        if (!audioServiceList.isIdentical(playlist)) {

          if (!audioServiceList.isSamePlaylist(loadedPlaylist)) {
            return;
          }

          int serviceTrack = audioServiceList.getCurrentIndex();
          if (serviceTrack == -1 || AudioItem.areSame(audioServiceList.getItem(serviceTrack), audioService.getCurrentItem()) == false) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              // The item is matched first by identity with indexOf and then by uri, so a reloaded
              // item with the same uri is still found.
              serviceTrack = loadedPlaylist.indexOf(item);
              if (serviceTrack == -1) {
                serviceTrack = loadedPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              serviceTrack = -1;
            }
          }

          // An index of -1, or one out of range for the loaded list, leaves the loaded list's
          // current index unchanged.
          if (loadedPlaylist.isValidIndex(serviceTrack)) {
            loadedPlaylist.setCurrentIndex(serviceTrack);
          }
        }

        // NOTE: can't compare playback positions here, because the
        // service has a state, but a new playlist has been loaded
        loadedPlaylist.playerState = audioService.getState();
      }

      // This should set the correct service playlist
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void handleLoadPlaylist() {

    // needSetList is decided against the previous playlist: true when a service exists and either
    // has no list or holds the same playlist as before the load, so the service is repointed at
    // the new instance below.
    boolean needSetList = true;

    if (audioService == null ||
        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {

      needSetList = false;
    }

    final Playlist.RepeatMode curRepeatMode = getCurrentRepeatMode();
    final Playlist.ShuffleMode curShuffleMode = getCurrentShuffleMode();

    Playlist loadedPlaylist = Audio193285_PlaylistManager.getCurrentPlaylist();

    if (loadedPlaylist != null) {
      // The loaded list takes the modes currently resolved, which come from preferences, rather
      // than the ones saved with it.
      playlist = loadedPlaylist;
      playlist.repeatMode = curRepeatMode;
      playlist.shuffleMode = curShuffleMode;

      syncServicePlaylist(playlist);

      refreshAdapter();

      updateShuffleIndicator(getCurrentShuffleMode());
      updateRepeatIndicator(getCurrentRepeatMode());

      // this is necessary because some attributes of the playlist are used
      // for headers
      savePlaylist();

      if (needSetList) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
      }

      // The controls are refreshed after the service has the new list, because updateControls
      // checks isPlayingThisPlaylist.
      updateControls();

      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
    }
  }

  /**
   * Same steps as handleLoadPlaylist, but without saving, since the manager already saved after
   * expanding, and without refreshing the controls.
   */
  private void handleExpandPlaylist() {

    boolean needSetList = true;

    if (audioService == null ||
        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {

      needSetList = false;
    }

    final Playlist.RepeatMode curRepeatMode = getCurrentRepeatMode();
    final Playlist.ShuffleMode curShuffleMode = getCurrentShuffleMode();

    Playlist loadedPlaylist = Audio193285_PlaylistManager.getCurrentPlaylist();

    if (loadedPlaylist != null) {
      playlist = loadedPlaylist;
      playlist.repeatMode = curRepeatMode;
      playlist.shuffleMode = curShuffleMode;

      syncServicePlaylist(playlist);

      refreshAdapter();

      updateShuffleIndicator(getCurrentShuffleMode());
      updateRepeatIndicator(getCurrentRepeatMode());

      if (needSetList) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
      }
    }
  }

  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String toastText) {

    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Unlike shuffle, the repeat mode is passed to the service through its own setter as well as
   * stored on the activity's list and in preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }


    updateRepeatIndicator(repeatMode);

    SharedPreferences config = getPrefs();
    if (config != null) {
      SharedPreferences.Editor editor = config.edit();
      if (editor != null) {

        editor.putString(REPEAT_MODE_KEY, repeatMode.name());

        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Shuffle on keeps the current icon and tints it with the primary color; any other mode reloads
   * the icon and tints it with the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon with the accent tint; ONE_TRACK switches to
   * the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with the primary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeat.setColorFilter(color);
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The view is looked up lazily and cached; the text is dropped if the layout has no such view.
   */
  private void setTimeCurrent(String timeCurrent) {

    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeCurrent);
    }
  }

  private void setTimeTotal(String timeTotal) {

    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeTotal);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and for ringtones a phone with voice capability. Then it hands the item, the playlist
   * folder and the sound type to SetRingtoneService; each failed check shows its own toast
   * instead.
   */
  private void setSoundFromTrack(int track, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasVoiceService() && soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // set any sound type
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The list's current index is set first and the item is read from the adapter at the same
   * position. The whole list goes to the service with a PLAY intent carrying the index. With no
   * item or no service yet, nothing is started.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null? adapter.getItem(pos) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, Audio193285.this, audioService.getClass());
      intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", pos);

      startService(intent);

      // Clearing the cached title view makes the next setTrackTitle find it again.
      trackTitleView = null;

      // If the service is not bound yet, the same play intent is used to bind, and
      // onServiceConnected refreshes the controls; when bound, the controls are refreshed right
      // away.
      if (serviceBound == false) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is stored even when the view cannot be found, so the saved state and the
    // placeholder checks still see the latest text.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value.
   */
  private String getSoundTypeName(int soundType) {
    int stringId;
    String desc;
    switch (soundType) {
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
    }
    desc = getString(stringId);
    return desc;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; RecyclerView reports -1 for a row that has no adapter
    // position.
    if (position < 0) {
      return;
    }


    // play the selected track and save the current position
    playTrack(position);

    getEventKey();
    getString(R.string.Audio193285_activity_title);
    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio193285");
  }

  /**
   * Sets up the controls and list, restores saved state, then picks how the playlist arrives:
   * through the manager when it is expandable, built directly from resource arrays when not, or by
   * waiting for the manager's broadcasts when it is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // set the view title bar
    setActivityTitle(R.string.Audio193285_activity_title);

    // inflate the media controls so they can be accessed by id
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);

      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
      // the stub's.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btnShuffle != null) {
      btnShuffle.setOnClickListener(this);
    }

    ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btnRepeat != null) {
      btnRepeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoredState = false;
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
      lastInvalidInfoHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_EXTRA);
      // A saved track info item means recreation happened while info was being fetched; below this
      // skips the playlist age check.
      restoredState = (trackInfoItem != null);

      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);

      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_EXTRA);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
    }

    // See if the host is requesting a specific track to play
    Intent intent = getIntent();
    if (intent != null) {
      // After recreation the saved index wins over the launching intent, because autoPlayIndex is
      // reset to -1 once used and saved that way, so a consumed request is not replayed after a
      // rotation.
      autoPlayIndex = (savedInstanceState != null ? savedInstanceState.getInt(AUTOPLAY_TRACK_EXTRA, -1)
            : intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1));
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;

    final boolean isLoading = Audio193285_PlaylistManager.isLoadingOrExpanding(this);
    if (isLoading == false) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio193285_track_types,
          R.array.Audio193285_track_files
      );
      if (playlistExpandable) {

        needRefreshAction = true;

        final long maxAge;
        // Restoring after the info dialog loads the cached list without an age check; otherwise a
        // cached list older than one day (86,400,000 ms) is not used.
        if (showingTrackInfo == true || restoredState == true) {
          // if we are restoring the activity after showing the track info,
          // just load the cached playlist without checking the age
          maxAge = 0;
        }
        else {
          maxAge = 24 * 60 * 60 * 1000;
        }

        loadPlaylist(maxAge);
      }
      else {

        // A non-expandable playlist is built here from the four resource arrays, with the stored
        // modes, and shown at once without the manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio193285/playlist_33";
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(
            this,
            R.array.Audio193285_track_files,
            R.array.Audio193285_track_titles,
            R.array.Audio193285_track_descriptions,
            R.array.Audio193285_track_types
        );
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getCurrentShuffleMode();
        trackBuilder.repeatMode = getCurrentRepeatMode();
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    }
    else {

      // if this is the first time here, then we need
      // to check if the current playlist is expandable
      if (savedInstanceState == null) {
        // On a first creation while the manager is busy, expandability is computed here; on
        // recreation the saved values already hold it.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio193285_track_types,
                R.array.Audio193285_track_files
            );
      }

      // If the manager is still expanding, the animation is requested; it starts when the menu is
      // built.
      boolean isExpanding = Audio193285_PlaylistManager.isExpanding(this);
      if (isExpanding) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // set default colors in case a new theme is being applied
    applyThemeColors(-1);
  }

  @SuppressWarnings({"RedundantCast"})
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(AUTOPLAY_TRACK_EXTRA, autoPlayIndex);

    if (trackInfoItem != null) {
      outState.putParcelable(TRACK_INFO_ITEM_EXTRA, trackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_EXTRA, lastInvalidInfoHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is stored and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_EXTRA, trackTitle);
    outState.putString(TRACK_INFO_ALBUM_EXTRA, trackAlbum);
    outState.putString(TRACK_INFO_ARTIST_EXTRA, trackArtist);
    outState.putString(TRACK_INFO_YEAR_EXTRA, trackYear);
    outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackDescription);

    outState.putBoolean(START_PROGRESS_EXTRA, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);

    outState.putString(STATUS_TEXT_EXTRA, statusText);

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // indicate to onStop we are only changing configuration
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both services are bound once per start; serviceBindRequested covers the gap between
    // bindService and onServiceConnected.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, Audio193285.this, AudioService.class);
      intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound beside it, so downloads and deletions go to it directly.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    }

    // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
    // process reach them.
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

      IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solsarix.bible.luther.Audio193285.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }


    // Refreshes the controls at once from whatever service state is already known;
    // onServiceConnected refreshes them again when the bind completes.
    updateControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable list, the manager's saved status decides the reload on return: EXPANDED
    // expands again, SAVED loads the cached file subject to the one-day age limit, and any other
    // status keeps the current list.
    if (playlistExpandable) {

      AdManager.refresh();

      PlaylistStatus status = Audio193285_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // expand the playlist
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        // load the playlist
        final long maxAge = 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint () {
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // show the pause button only while this playlist is playing
    boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position and current track are saved here so they survive even if the activity is
    // later destroyed without onStop running again.
    saveListPosition();

    retainingConfig = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved only when the manager is neither saving nor expanding, so the save is
    // not issued while a manager job is still running.
    if (playlistExpandable) {

      boolean isManagerBusy = Audio193285_PlaylistManager.isSavingOrExpanding(this);
      if (isManagerBusy == false) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding also runs when only a bind was requested, and both flags are cleared so onStart
    // binds again.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
    }

    if (cacheServiceBound || serviceBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    serviceBindRequested = false;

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

    // Cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {

    // The running fetch is cancelled so its callback does not try to show a dialog on a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    blinker.stop();
    super.onDestroy();
  }

  // true unless this url is the last one whose info page could not be read
  private boolean isNewInfoHtml(String trackUrl) {
    // For example, after url A failed, A returns false and B returns true; a null url returns
    // false.
    return (trackUrl != null && trackUrl.equals(lastInvalidInfoHtml) == false);
  }

  /**
   * Resolves the name to a path through the cache service and checks that the file exists; without
   * the service, or with an empty name, the result is false.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
  }

  @Override
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean shouldShowAds() {
    return adGate.isEnabled(this, "none");
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio193285_activity_title);
  }

  @Override
  protected String getActivityType() {
    return ANALYTICS_CATEGORY;
  }

  @Override
  public void loadAds() {
    super.loadAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A controls color of -1 leaves the background unchanged; the primary color goes on to
   * applyThemeColors, where -1 means take it from the theme.
   */
  @Override
  protected void applyColors(int controlsColor, int primaryColor) {

    if (controlsColor != -1) {
      this.controlsBackgroundColor = controlsColor;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsBackgroundColor);
      }
    }

    applyThemeColors(primaryColor);
  }

  private void applyThemeColors(int primaryColor) {

    // the toolbar theme, when present, supplies the default control color
    // and a variant of it for the shuffle and repeat indicators
    if (primaryColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.primaryColor = primaryColor;
      }
    }
    else {
      this.primaryColor = primaryColor;
    }

    // The accent starts equal to the primary color and, when a toolbar theme exists, becomes the
    // theme's secondary color derived from it.
    this.accentColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.primaryColor);
    }
  }
  @SuppressWarnings({"RedundantCast"})
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing visible the item always shows in the action bar with the share icon; otherwise
    // it is removed from the menu.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and any animation request made
    // before the menu existed is carried out now.
    if (needRefreshAction) {

      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

    // Each entry's item id is the track index and its group id the action, which
    // onContextItemSelected decodes; no entries are added for an invalid index.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {

        menu.setHeaderTitle(item.title);
        menu.add(GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone with voice capability.
      if (ringtoneEnabled && hasVoiceService()) {
        menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      default:
        handled = false;
        break;

      case R.id.goto_current_track:
        String msg = getString(R.string.no_current_track);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        break;

      case R.id.share:
        String shareContent = "";
        int stringId;
        boolean addSpaceSeparator = false;

        // options share - place whatever data you want to share into extras
        if (audioService != null && audioService.isPrepared()) {

          // Playing station (show playing title if
          // it exists)
          String nowPlaying = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
            stringId = R.string.listening_to;
            shareContent = getString(stringId, nowPlaying);
            addSpaceSeparator = true;
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            boolean hasMP3Title = item2.hasShareableUrl();
            if (hasMP3Title) {

              if (addSpaceSeparator) {
                shareContent += " ";
              }

              shareContent += item2.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          shareContent = buildNowPlayingText(item2);
        }

        // if we didn't get anything for the message, generate one
        // including the activity's name
        if (shareContent.length() == 0) {
          stringId = R.string.listening_to;
          String trackName = TrackLabels.getLabel(this, trackIndex);
          shareContent = getString(stringId, trackName);
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        startActivity(sharingIntent);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio193285.this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      case R.id.refresh:

        saveListPosition();

        expandPlaylist();

        getEventKey();
        getString(R.string.Audio193285_activity_title);
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio193285");

        Analytics.logDetail(ANALYTICS_CATEGORY, "Refresh", null);

        break;

      // The shuffle and repeat-off cases leave handled false, so the superclass also receives them
      // after the mode has been set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
    }

    // Items this method did not handle are passed to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {

    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {

        // The checked items are set from the resolved modes on each menu opening, so they follow
        // changes made through the indicator buttons.
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        MenuItem checkItem;
        switch (shuffleMode) {
          default:
          case SEQUENTIAL:

            checkItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
            if (checkItem != null) {
              checkItem.setChecked(true);
            }

            break;

          case SHUFFLE:
            checkItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
            if (checkItem != null) {
              checkItem.setChecked(true);
            }

            break;
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {

        Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          default:
          case OFF:
            id = R.id.repeat_mode_off;

            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;

            break;
        }

        MenuItem checkItem = repeatSubMenu.findItem(id);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int groupId = item.getGroupId();

    // The item id carries the track index and the group id carries the action, as added in
    // onCreateItemContextMenu.
    int trackIndex = item.getItemId();
    // Each case returns true even when its feature is disabled or nothing was found, so the
    // superclass does not see these groups.
    if (trackIndex != -1) {
      boolean rebind = false;

      switch (groupId) {
        case GROUP_RINGTONE:

          if (ringtoneEnabled) {
            // The sound actions need two grants in sequence: write-settings first, through the
            // system screen and onActivityResult, then storage, through
            // requestWriteStoragePermission, which sets the sound once granted.
            if (canWriteSettings()) {
              requestWriteStoragePermission(GROUP_RINGTONE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
            }
          }

          break;

          case GROUP_NOTIFICATION:

          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestWriteStoragePermission(GROUP_NOTIFICATION, trackIndex);
            }
            else {
              requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
            }
          }

          break;

          case GROUP_ALARM:

          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestWriteStoragePermission(GROUP_ALARM, trackIndex);
            }
            else {
              requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
            }
          }

          break;

          case GROUP_SHARE:

          if (shareEnabled) {

            Intent shareIntent;

            // share only this file
            if (playlist != null) {
              // Sharing a row builds its text with buildNowPlayingText; an item without title or
              // uri falls back to the label for trackIndex.
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);

                if (shareText.length() == 0) {
                  // if we didn't get anything for the message, generate one
                  // including the activity's name
                  int messageId = R.string.listening_to;
                  String trackName = TrackLabels.getLabel(this, this.trackIndex);
                  shareText = getString(messageId, trackName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else {

                int errorId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

                return true;
              }
            }
            else {

              int errorId = R.string.error_no_playlist;
              Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

              return true;
            }

            startActivity(shareIntent);
          }

          break;

        case GROUP_SHOW_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // Storing the item and showing the progress dialog makes onPrepareDialog start the
              // fetch for this item.
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          break;

        case GROUP_DOWNLOAD_AND_PLAY:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

              // Two separate codes from RequestCodes.next keep the play and load PendingIntents
              // distinct, since PendingIntents that differ only in extras but share a request code
              // would refer to the same intent.
              int requestCode = RequestCodes.next();
              Playlist localPlaylist = playlist;
              String title = audioItem.title;
              Intent intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, Audio193285.this, AudioService.class);
              intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

              if (localPlaylist != null) {
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", localPlaylist.id);
              }
              intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193285_PlaylistManager.getPackagePrefix());
              if (title != null && title.isEmpty() == false) {
                intent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
              }

              // add the pending intent to load a new playlist
              Intent manageIntent = Audio193285_PlaylistManager.createLoadIntent(Audio193285.this, "Audio193285_playlist.json");
              PendingIntent managePending = PendingIntent.getService(Audio193285.this, RequestCodes.next(), manageIntent, 0);
              intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", managePending);

              final PendingIntent pendingIntent = PendingIntent.getService(Audio193285.this, requestCode, intent, 0);
              if (pendingIntent != null) {
                // With a bound cache service the download starts directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true starts the cache service and carries the play
                // PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {

                  Intent startIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  startIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                  startIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                  startIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(startIntent);
                }

                getEventKey();
                getString(R.string.Audio193285_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio193285");
              }
              else {
                int resource = R.string.error_unable_to_start_audio_service;
                Toast.makeText(Audio193285.this, resource, Toast.LENGTH_LONG).show();
              }
            }
          }

          break;

        case GROUP_DOWNLOAD:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri);
              }
              else {

                Intent startIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                startIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                startService(startIntent);
              }
            }
          }

          break;

        case GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          break;

        case GROUP_PLAY_NOW:
        case GROUP_PLAY:
          // play the selected track and save the current position
          playTrack(trackIndex);

          getEventKey();
          getString(R.string.Audio193285_activity_title);
          Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio193285");

          break;

        case GROUP_PAUSE:
        case GROUP_STOP:

          // Pause and stop act only when the chosen row is the current track of the playlist the
          // service is playing.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent songIntent;
            if (groupId == GROUP_PAUSE) {
              songIntent = new Intent(audioService.getPauseAction(), null, Audio193285.this, audioService.getClass());
            }
            else {
              songIntent = new Intent(audioService.getStopAction(), null, Audio193285.this, audioService.getClass());
            }

            startService(songIntent);
          }

          break;

        case GROUP_RESET_PROGRESS:
          if (audioService != null && playlist != null) {
            // For the track now playing, the service seeks back to 0 and the cached progress is
            // cleared; for any other track, only the cached progress is cleared, which needs the
            // cache service.
            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
            if (isCurrentTrack) {

              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              // now start all over again at the beginning
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              }

              rebind = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              rebind = true;
            }

            if (rebind) {
              // every time an item is reset, the adapter will have to be notified
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;

        case GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

              // Without a bound cache service the deletion is sent as a DELETE intent to the cache
              // service.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              }
              else {
                Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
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

  /**
   * Builds the info dialog around a freshly inflated view kept in trackInfoView, or the
   * indeterminate progress dialog for the fetch. Both OK and cancel on the info dialog clear
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {

      default:
        dialog = super.onCreateDialog(id);
        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                }
            )
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }

            )
            .create();


        break;

      case DIALOG_GETTING_TRACK_INFO:

        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        String msg = getString(R.string.getting_track_info);

        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops a running fetch, clears its item and
                // removes the dialog; with no task running nothing happens.
                if (trackInfoTask != null) {

                  trackInfoTask.cancel(true);

                  trackInfoTask = null;

                  trackInfoItem = null;

                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            }
        );

        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    switch (id) {

      default:
        break;

      case DIALOG_TRACK_INFO:

        // Each section (artist, album, year, listener info, description) is shown with its heading
        // and divider only when its text is non-empty, and is hidden entirely otherwise. An empty
        // title shows the track_has_no_title text.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String defaultText = trackTitle;
            if (defaultText == null || defaultText.length() <= 0) {
              defaultText = getString(R.string.track_has_no_title);
            }

            titleText.setText(defaultText);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // post the runnable which scrolls to the correct position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    }
                );
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }

        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Three fetch paths: a live stream goes to StreamInfoTask unless its url is the last
        // failed one, an asset to AssetInfoTask through a file descriptor, and anything else to
        // FileInfoTask with the item's uri. A null item shows an error toast instead.
        final AudioItem item = trackInfoItem;
        if (item != null) {

          // streams get their info from the server's 7.html page
          if (item.type.isLiveStream()) {

            // Only the last url whose fetch failed is remembered. Asking again for that url
            // shows empty info without a request, and a null url is never fetched.
            boolean isNewUrl = isNewInfoHtml(item.uri);
            if (isNewUrl) {

              trackInfoItem = item;

              // create the track info callback
              MediaCallbacks.Listener streamCallback = new MediaCallbacks.Listener() {
                @Override
                public void onError(String streamUrl, int code) {
                  // Only the failing url is recorded here; the progress dialog stays up until a
                  // metadata callback or a cancel removes it.
                  lastInvalidInfoHtml = streamUrl;
                }

                @Override
                public void onMetadata(TrackMetadata2 metadata) {
                  showTrackInfo(item, metadata);
                }
              };

              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              trackInfoTask = streamTask;

              streamTask.execute(new String[]{ item.uri });
            }
            else {
              showTrackInfo(item, TrackMetadata2.empty());
            }

            break;
          }

          trackInfoItem = item;

          // create the track info callback
          MetadataCallback trackCallback = new MetadataCallback() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              // Runs on the UI thread. The file's tags fill artist, album and year; without tags
              // they stay empty.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTask = null;
              trackInfoItem = null;
              trackTitle = item.title;
              trackArtist = (metadata != null ? metadata.artist : "");
              trackAlbum = (metadata != null ? metadata.album : "");
              trackYear = (metadata != null ? metadata.year : "");
              trackShoutcast = "";
              trackDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "MediaMetadata");
            }
          };

          if (item.isAsset()) {

            AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
            trackInfoTask = assetTask;

            try {
              String path = item.uri;

              // Check if a folder is used
              String folder = playlist != null ? playlist.folder : null;
              // An asset inside a folder is opened by joining the two; folder "audio" and uri
              // "a.mp3" give "audio/a.mp3".
              if (folder != null && folder.equals("") == false) {
                path = folder + "/" + path;
              }

              AssetFileDescriptor fd = getAssets().openFd(path);

              assetTask.execute(new AssetFileDescriptor[]{ fd });
            }
            catch (IOException  exception) {
              // When the asset cannot be opened, the dialog still appears, with the plain title
              // and no metadata, posted to the UI thread.
              exception.printStackTrace();

              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        showTrackInfo(item, TrackMetadata2.empty());
                      }
                    }
                );
              }
            }

            break;
          }

          FileInfoTask fileTask = new FileInfoTask(trackCallback);
          trackInfoTask = fileTask;

          fileTask.execute(new String[]{ item.uri });
        }
        else {
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio193285.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                }
            );
          }

          Analytics.logDetail(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
        }

    }
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
   */
  private boolean canWriteSettings() {

    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * A phone type of NONE means no voice capability; when no TelephonyManager is available the
   * device is assumed to have one.
   */
  private boolean hasVoiceService() {

    boolean hasVoice = true;

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      hasVoice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    return hasVoice;
  }

  /**
   * The group id doubles as the permission request code, so onRequestPermissionsResult can tell
   * which sound to set. With the permission already held, the sound is set at once and the pending
   * fields cleared; otherwise the request, with an explanation first when Android asks for one,
   * leads to onRequestPermissionsResult.
   */
  private void requestWriteStoragePermission(int requestCode, int trackIndex) {

    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(
        this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

      boolean mustHandlePermissionRequest = ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
      );

      if (mustHandlePermissionRequest) {

        // show UI before allowing SDK to request permission
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:

                    // cancel the settings action
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;

                  case DialogInterface.BUTTON_POSITIVE:

                    // request to change the settings
                    ActivityCompat.requestPermissions(
                        Audio193285.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode
                    );

                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else {

        // request permission without showing info
        ActivityCompat.requestPermissions(
            this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode
        );
      }
    }
    else {

      switch(requestCode) {
        case GROUP_RINGTONE:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case GROUP_NOTIFICATION:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case GROUP_ALARM:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // clear the data
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system screen where the user can allow this package to write settings; when the user
   * returns, onActivityResult checks the grant and continues with the storage permission.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              default:
              case Dialog.BUTTON_NEGATIVE:
                // cancel the settings action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

                break;

              case Dialog.BUTTON_POSITIVE:
                // request to change the settings
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                startActivityForResult(intent, REQUEST_CHECK_WRITE_SETTINGS);

                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing the
   * dialog without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == REQUEST_CHECK_WRITE_SETTINGS) {

      if (canWriteSettings()) {

        // The stored group and track resume the chain only when both are set.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Only the three sound groups are handled here; any other code goes to the superclass. In all
    // cases the pending fields are cleared afterwards, so a denial drops the request.
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      case GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
    }

    // clear the data
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;

  }
  /**
   * Only the MEDIA_MOUNTED state counts; read-only and other states report false.
   */
  private static boolean isExternalStorageMounted() {
    String storageState = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  @SuppressWarnings({"RedundantCast"})
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {

        if (audioService != null) {

          // Play starts the list's current track, or track 0 when there is no list, after handing
          // the whole list to the service.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, Audio193285.this, audioService.getClass());
          int trackNumber = 0;
          if (playlist != null) {
            trackNumber = playlist.getCurrentIndex();
          }
          intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackNumber);
          intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

          startService(intent);

          getEventKey();
          getString(R.string.Audio193285_activity_title);
          Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio193285");
        }
      }
      else if (viewId == R.id.pause) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio193285.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio193285.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {

        // Previous and next go through the service only when it plays this playlist; otherwise
        // only the list's own current index moves and the rows are redrawn, without starting
        // playback.
        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        if (isPlayingThisPlaylist) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio193285.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {

          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Audio193285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {

        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        if (isPlayingThisPlaylist == true) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio193285.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Audio193285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle ) {
        Playlist.ShuffleMode curShuffleMode = getCurrentShuffleMode();

        // The button toggles between sequential and shuffle and confirms the new mode with a
        // toast.
        if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          String toastText = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
        }
        else {
          String toastText = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode curRepeatMode = getCurrentRepeatMode();

        // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // new mode.
        switch (curRepeatMode) {
          case OFF:

            String toastText = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
            break;

          case ONE_TRACK:

            toastText = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
            break;

          case ALL_TRACKS:

            toastText = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, toastText);
            break;
        }
      }
    }
  }

  // brings the cache states of the playlist's items in line with the files and the player
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    Audio193285 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // For each item with a cache record, the downloaded flag is matched to the file on disk: a
      // flagged item whose file is gone, or whose cache is disabled, is unflagged, and a
      // DOWNLOADED state without the flag gets it when the file exists or goes back to NONE. With
      // the audio service bound, queued items start downloading when auto download is on, and the
      // play state is reconciled as below.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CachePreferences.isCacheEnabled();
        boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Outside the service's playlist an empty item is used as the current item, and isSameAs
          // decides whether any row matches it.
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(track.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, and left as it is otherwise.
              if (isServicePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the downloaded flags are reconciled; rows already
          // consistent are skipped with continue and leave changed unset.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the boxed changed flag; the rows are redrawn only when something changed and
      // the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
