/*
 * Shows one playlist of audio tracks and drives playback of it through a bound AudioService, while
 * a bound AudioCacheService handles downloads, deletions and per-track progress. onStart binds
 * both services and registers local receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them. When the audio service connects, the activity's playlist and the service's
 * playlist are reconciled. Service broadcasts then keep the seek bar, times, title and play/pause
 * buttons current. Playlists are loaded, expanded and saved by Audio193217_PlaylistManager,
 * started by intents that name a shared JSON file, with results returned as local broadcasts.
 * Shuffle and repeat modes are stored in SharedPreferences and applied to both playlists and the
 * service.
 */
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

import com.solsarix.bible.luther.AudioService.PlaybackState;
import com.solsarix.bible.luther.CacheItem.CacheState;
import com.solsarix.bible.luther.Playlist.AdvanceReason;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Control buttons report to onClick, and row taps to onItemClick. Row context menus are built in
 * onCreateItemContextMenu and handled in onContextItemSelected, where the menu group id selects
 * the action and the menu item id carries the track index.
 */
public class Audio193217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  // Dialogs
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Both ids go to showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
   * each time it is shown. Preparing the fetching dialog is what starts the metadata task, so
   * showing DIALOG_FETCHING_TRACK_INFO with pendingTrackInfoItem set is how a track info request
   * begins.
   */
  private static final int DIALOG_FETCHING_TRACK_INFO = 3;

  // Audio service
  private AudioService audioService;
  /**
   * Set only in the connection callback. onServiceDisconnected and onStop clear it, but the
   * audioService reference itself is left in place.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection callback arrives. It stops onStart
   * from binding a second time and lets onStop unbind a connection that never reported in.
   */
  private boolean bindRequested = false;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it only when the field is null, and onStop unregisters it and nulls the field.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  // Audio cache service
  private AudioCacheService cacheService;
  /**
   * Set when the cache connection reports in and cleared on disconnect or in onStop. The context
   * menu actions test cacheService itself rather than this flag.
   */
  private boolean cacheBound = false;
  /**
   * onStop cancels and drops any task held here, so the loops in doInBackground end at their next
   * isCancelled check.
   */
  private CacheSyncTask cacheTask;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingTask metadataLoader;

  // Playlist
  protected RecyclerView recyclerView;
  /**
   * Used by saveListScroll and restoreListScroll to save and restore the first fully visible row.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The list on screen. LOADED and EXPANDED broadcasts replace it with the manager's playlist.
   * isPlaylistActive compares it with the service's list to decide whether the playback controls
   * and service broadcasts apply to it.
   */
  private Playlist playlist;
  /**
   * True when the track resources need expansion by the playlist manager rather than a direct
   * build. It selects the load, expand and save paths in onCreate, onRestart and onStop, and is
   * kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Requests playback of row 0 once both the playlist and the service are available. It is cleared
   * after one use in refreshPlaylistView or in the connection callback.
   */
  private boolean autoPlayFirst;

  // The current or last track played
  int currentIndex = -1;

  // Track information task
  TrackInfoTask trackInfoTask;
  /**
   * These strings are what the info dialog shows. showTrackInfo and the metadata callbacks fill
   * them, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated activity
   * can show the same dialog again.
   */
  String trackInfoTitle;
  String trackInfoAlbum, trackInfoArtist, trackInfoYear;
  String trackInfoShoutcast, trackInfoDescription;

  // Track info UI
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog. It is read from the live view in onSaveInstanceState and
   * applied in a posted runnable in onPrepareDialog, so the offset lands after layout.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. It is set before the fetching dialog is shown, and
   * cleared when the result, error or cancellation arrives. It is still non-null at save time only
   * while a fetch is running, and onCreate then asks for a fresh playlist load.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The last stream URL whose info page could not be read. StreamMetadataCallback.onError writes
   * it and hasNewTrackInfoHtml reads it. The volatile modifier makes a write from any thread
   * visible to those reads.
   */
  volatile String lastTrackInfoHtml;
  /**
   * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers clear
   * it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  // Options menu
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while the refresh menu item did not exist yet.
   * onCreateOptionsMenu checks it and starts the spinner once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu. It is set only when the playlist comes from
   * expansion, because only then does refreshing have something to redo.
   */
  private boolean refreshActionPending;

  // Play audio
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton, pauseButton;
  /**
   * The last text handed to setTrackTitle, kept even when the view is missing. Several branches
   * compare it with the no_track string to decide whether a new status may overwrite it, and it is
   * restored as the title after recreation.
   */
  private String statusText;
  /**
   * -1 means no request is pending. Values 1, 2 and 3 stand for ringtone, notification and alarm.
   * Together with pendingTrackIndex it carries the request across the asynchronous permission
   * dialog and the system settings screen.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a quick series of mode changes replaces the text shown instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Starting colors only. applyThemeColors replaces both before any control is tinted.
   */
  private int accentColor = -536870913;
  private int indicatorColor = -536870913;

  // Context menu
  private boolean ringtoneMenuEnabled = false;
  /**
   * Each of these flags both adds its row to the item context menu and guards the matching branch
   * in onContextItemSelected.
   */
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action from the options menu.
   */
  private boolean shareActionEnabled = true;

  // Blink currentTimeView to indicate PAUSED state
  private boolean blinkVisible = false;

  // Progress handler
  private final Handler handler = new Handler();

  // Retaining configuration
  private boolean retainingConfiguration;
  /**
   * Set from the default display's rotation at the end of onCreate.
   */
  private int displayRotation = -1;
  private static boolean enabled = true;
  /**
   * Shared across all instances. shouldShowAds asks it whether ads are allowed for this activity.
   */
  private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
  /**
   * Track index requested through the AutoPlayTrack extra, or restored from saved state. It is
   * consumed and reset to -1 once both a playlist and the service are present, so it plays at most
   * once.
   */
  private int autoPlayTrackIndex = -1;
  private int layoutBackgroundColor;
  /**
   * All three receivers register through this manager. Their broadcasts are therefore local to the
   * app.
   */
  private LocalBroadcastManager localBroadcastManager;

  // Audio service connection
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Runs each time the audio service binding completes. It refreshes the controls, restarts the
    // pause blink, reconciles the two playlists and then honours any pending auto-play.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service is reached through a reference kept in the binder. If that lookup yields null,
      // the checks below and refreshPlaybackUi treat it as no service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Update the playback controls
      refreshPlaybackUi();

      // Blink the progress indicator if service is paused
      if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
      {
        if (currentTimeViewBlinker != null)
        {
          currentTimeViewBlinker.start();
        }
      }

      // If the service has no tracks, this playlist is handed over without playback starting. If
      // the service already holds the same playlist, its copy is adopted instead, because the
      // service may have changed it since this activity built its own.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // No playlist is being managed by the service; start with this playlist, but do not start playback
          audioService.setPlaylist(playlist);
          // setPlaylist is always followed by resetting startPosition to 0 here. Disabling
          // auto-resume keeps the service from starting playback by itself on the new list.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // Account for a possible modification to the playlist by the AudioService
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          // Let the adapter know that the playlist changed
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          // The adapter still holds the old list object, so it must be given the adopted one or
          // the rows would stop matching the playlist field.
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A chosen index is played only when the service is stopped, or paused on a different
        // playlist. Anything already playing is left alone, and the request is dropped either way.
        if (autoPlayTrackIndex >= 0)
        {
          // Start the selected track playing
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
          {
            playTrackAt(autoPlayTrackIndex);
          }
          // Both requests are cleared so a later reconnection does not start playback again.
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          // Start the selected track playing
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }

      // Update shuffle/repeat modes
      updateShuffleIcon(getShuffleMode());
      // The icons are refreshed last, because getShuffleMode and getRepeatMode can fall back to
      // the playlist or service resolved above.
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared. audioService keeps pointing at the old service until onDestroy.
      serviceBound = false;
    }
  };

  // Audio cache service connection
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Cache service calls go straight to this object while it is bound. Otherwise the context
      // menu actions fall back to starting the service with an intent.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The shared cache file is selected first, then the per-activity cache file is handed to
      // mergeAndDelete.
      cacheService.selectCacheFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio193217_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The loader field is dropped together with the connection.
      metadataLoader = null;
    }
  };

  // Toggle visibility of the current time while paused
  private BlinkTimer currentTimeViewBlinker = new BlinkTimer(new Runnable()
  {
    // Each tick applies the stored visibility and then flips it, so the time label alternates
    // between shown and hidden while paused.
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Update UI to reflect current playback progress
  private Runnable trackProgressRunnable = new Runnable()
  {
    // Polls the service once a second while it plays. The runnable re-posts itself through the
    // seek bar only when isPlaying is true, so the loop ends by itself on pause or stop.
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        // -1 means the service has no position yet. The seek bar then gets -1, which it clamps to
        // its minimum, and the label shows 0:00.
        int currentPosition = audioService.getCurrentPosition();

        // Update progress bar and current time
        if (currentPosition != -1)
        {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
        else
        {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          // Re-posting through the seek bar's handler ties the next tick to that view's message
          // queue.
          seekBar.postDelayed(trackProgressRunnable, 1000);
        }
      }
    }
  };

  /**
   * The seek bar is looked up again on every call, because onStop clears the cached reference. If
   * the service is missing or playing another list, every control is reset to its idle state.
   * Otherwise the duration, position and title are copied from the service, a seek listener is
   * installed and the button pair is updated.
   */
  private void refreshPlaybackUi()
  {
    // Update progress bar, current time and total time widgets

    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null)
    {
      return;
    }

    // Progress bar
    if (audioService == null || !isPlaylistActive())
    {
      // Idle state: the seek bar is disabled at zero, play is visible, both times read 0:00 and
      // the title shows no_track.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTrackInfoBlink();

      // Rows may still highlight the last playing item, so the whole list is redrawn.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        // Update any highlighted current item
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      seekBar.setEnabled(true);

      // Duration and position are read only once the service has prepared media. Before that, only
      // the progress is zeroed.
      if (audioService.isPrepared())
      {
        // Update track information
        seekBar.setMax(audioService.getDuration());
        // The service text replaces the title only when no title view is cached yet, no status
        // exists, or the status is the no_track text. A status such as an error message set by a
        // broadcast therefore survives this refresh.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // Update seek position
        int currentPosition = audioService.getCurrentPosition();
        String s = "0:00";
        if (currentPosition != -1)
        {
          seekBar.setProgress(currentPosition);
          s = TimeFormatter.format(currentPosition);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // For example, a position of 83000 ms is formatted by TimeFormatter for the label and also
        // becomes the seek bar progress. With -1 the label stays 0:00 and progress is 0.
        setCurrentTimeText(s);

        // Update total time
        int totalTime = audioService.getDuration();
        s = "0:00";
        if (totalTime != -1)
        {
          s = TimeFormatter.format(totalTime);
        }
        setTotalTimeText(s);

        // Start the seek bar timer if playing
        if (audioService.isPlaying())
        {
          // Starts the once-a-second progress loop. The runnable stops re-posting when the service
          // stops playing.
          seekBar.postDelayed(trackProgressRunnable, 1000);
        }
      }
      else
      {
        // No media; just set progress bar to zero
        seekBar.setProgress(0);
      }

      // Seek when the user moves the seek bar
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // Only user drags act here. The progress loop and the broadcasts call setProgress, which
        // reports fromUser false, so those updates never cause a seek.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if (fromUser)
          {
            if (audioService != null)
            {
              // When the service plays another list, the drag moves the time label but sends no
              // seek.
              if (isPlaylistActive())
              {
                // Seek to selected position
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
          // Not implemented
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
          // Not implemented
        }
      });

      // Done after the listener is set, so the visible buttons follow the service's playing state
      // in the active case.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylistToDisk()
  {
    // The same file name is used by the load and expand requests, so all three act on one saved
    // playlist.
    Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193217.PlaylistManager.action.SAVE", null, this, Audio193217_PlaylistManager.class);
    saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193217_playlist.json");

    // Store the current playlist where it can be retrieved by the service
    Audio193217_PlaylistManager.setCurrentPlaylist(playlist);
    // The intent carries only the file name. The list itself travels through the static
    // setCurrentPlaylist call made just before, so that call must come first.
    startService(saveIntent);
  }

  /**
   * Shared by the Preparing, Stopped and Playing handlers. The blinker may have stopped while the
   * label was hidden, so the label is forced back to visible.
   */
  private void stopTrackInfoBlink()
  {
    // Stop blinking current time when not paused
    if (currentTimeViewBlinker != null && currentTimeView != null)
    {
      currentTimeViewBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the share caption from an item. After the title comes whatever of artist, album and
   * year is non-empty, in that order, inside parentheses. Title "Track 1", artist "Choir" and
   * album "Vol 2" give "Track 1 (Choir, Vol 2)". A streaming item also gets its URI appended after
   * a space. With no title the URI alone is used, without details or stream suffix. The result
   * passes through the listening_to format string unless it is empty.
   */
  private String buildNowPlayingText(AudioItem playItem)
  {
    String text = "";

    if (playItem != null)
    {
      // Get track title from current track playing
      text = playItem.title;

      if (text == null || text.length() <= 0)
      {
        // No track title, use URI instead
        text = "";
        if (playItem.uri != null && playItem.uri.length() > 0)
        {
          text = playItem.uri;
        }
      }
      else
      {
        // Append artist, album and/or year
        String artist = playItem.artist;
        String album = playItem.album;
        String year = playItem.year;
        boolean validArtist = artist != null && artist.length() > 0;
        boolean validAlbum = album != null && album.length() > 0;
        boolean validYear = year != null && year.length() > 0;

        // Cases as the branches produce them: artist "Choir" and year "1999" give "Title (Choir,
        // 1999)", only year "1999" gives "Title (1999)", and with no detail at all no parentheses
        // are added.
        if (validArtist || validAlbum || validYear)
        {
          // Append artist information to title
          text += " (";
          if (validArtist)
          {
            // Artist
            text += artist;
            if (validAlbum)
            {
              // Album
              text += ", " + album;
            }

            if (validYear)
            {
              // Year
              text += ", " + year;
            }
          }
          else if (validAlbum)
          {
            // Album
            text += album;
            if (validYear)
            {
              // Year
              text += ", " + year;
            }
          }
          else if (validYear)
          {
            // Year
            text += year;
          }

          text += ")";
        }

        // Add stream URI if streaming item
        if (playItem.hasShareableUrl())
        {
          // For a shareable stream the result looks like "Title (Choir)", then a space, then the
          // item URI.
          if (text.length() > 0)
          {
            text += " ";
          }
          text += playItem.uri;
        }
      }
    }

    // An empty result stays empty instead of being wrapped, so callers can test its length and
    // fall back to TrackLabels.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  private void loadPlaylistFromDisk(long maxAge)
  {
    Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193217.PlaylistManager.action.LOAD", null, this, Audio193217_PlaylistManager.class);
    loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193217_playlist.json");
    // onCreate passes 0 when the info dialog was showing or being fetched, and one day otherwise.
    // onRestart passes one day. What age is accepted is decided by the playlist manager.
    loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
    // starts an expansion.
    startService(loadIntent);
  }

  /**
   * Called by StreamMetadataCallback and directly by onPrepareDialog for a stream URL known to
   * fail. The task fields are cleared at once, while the dialog fields are filled inside a
   * runnable posted to the main handler.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata2)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    // Update UI from main thread
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed rather than dismissed, so the next request builds a new
          // one through onCreateDialog.
          removeDialog(DIALOG_FETCHING_TRACK_INFO);

          String shoutcast = "";
          // An argument that is the very object returned by TrackMetadata2.empty() takes the
          // plain-title branch, and the stream status block is left empty.
          if (metadata2 != null && metadata2 != TrackMetadata2.empty())
          {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // A song title is added below the item title after two line separators.
            if (metadata2.getSongTitle().length() > 0)
            {
              trackInfoTitle += lineSeparator + lineSeparator + metadata2.getSongTitle();
            }

            // The block has five lines: online or offline (any non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString((metadata2.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata2.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, metadata2.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, metadata2.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }

          // Set Shoutcast information
          trackInfoShoutcast = shoutcast;

          // Blank other information
          trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

          // Artist, album and year were blanked on the line above, so tags from an earlier file
          // lookup cannot appear under a stream.
          trackInfoDescription = item.description;
          // A new result always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends on whether this URL differs from the last stream URL
          // recorded as failing.
          String label = "Invalid 7.html";
          if (hasNewTrackInfoHtml(item.uri))
          {
            label = "Valid 7.html";
          }

          // Report show track info
          Analytics.logDetail("Audio", "Show Track Info", label);
        }
      });
    }
  }

  /**
   * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
   * restore.
   */
  void resetTrackInfo()
  {
    // Called by the file callback and the error runnable on their way to showing the dialog.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * The info dialog opens at its top.
   */
  void updateTrackInfoViews()
  {
    // The file callback and error runnable call this before showing the dialog.
    trackInfoScrollY = 0;
  }

  /**
   * SHUFFLE changes only the tint, to the accent color, and keeps the current drawable. The other
   * modes reset the drawable and use the indicator color.
   */
  private void updateShuffleIcon(final ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {
        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Switching to SHUFFLE reorders this playlist at once. The service playlist is shuffled
   * separately only when hasSameOrder reports no match with this playlist, so a list shared by
   * both is not reordered twice. The mode is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
  {
    // Update playlist
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Shuffling reorders the list once. Switching back to SEQUENTIAL only changes the field and
      // does not restore the earlier order.
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    // Update the audio service if not null
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When no local playlist exists, the service list is always shuffled on switching to
      // SHUFFLE.
      if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    // Update persistent state
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // The enum name is stored so that loadSavedShuffleMode can map it back with valueOf.
        // commit writes the change before returning.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * OFF uses the indicator color, while ONE_TRACK and ALL_TRACKS use the accent color. ONE_TRACK
   * is the only mode with the repeat-one drawable.
   */
  private void updateRepeatIcon(final RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      // The service is updated directly. The playlist field is updated separately below, because
      // the two can be different objects.
      audioService.setRepeatMode(repeatMode);
    }

    // Update playlist
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    // Update persistent state
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored by enum name so that loadSavedRepeatMode can read it back with valueOf.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by its which argument.
   * Dismissing without a button reaches only the cancel listener.
   */
  private void showConfirmDialog(String alertMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(alertMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Pause is shown only while the service plays this activity's list; in every other case play is
   * shown. Exactly one of the two buttons is visible after each call. Each button is looked up
   * lazily and then cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Update play button
    if (playing && isPlaylistActive())
    {
      if (playButton == null)
      {
        playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
        playButton.setVisibility(View.GONE);
      }
    }
    else
    {
      if (playButton == null)
      {
        playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update pause button
    if (playing && isPlaylistActive())
    {
      if (pauseButton == null)
      {
        pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (pauseButton == null)
      {
        pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean hasNewTrackInfoHtml(String uri)
  {
    boolean result = false;
    // Returns true for any non-null URL that differs from the last stored failing one. A null URL
    // returns false. With nothing stored yet, every non-null URL counts as new.
    if (uri != null && !uri.equals(lastTrackInfoHtml))
    {
      result = true;
    }
    return result;
  }

  /**
   * The request is stored first, because the answer arrives later in a dialog callback or in
   * onRequestPermissionsResult. The sound type doubles as the permission request code. When access
   * is already granted, the sound is set at once and the pending values are cleared.
   */
  private void requestStoragePermission(final int type, final int trackIndex)
  {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    // Without storage access, the user either sees an explanation dialog first, or the platform
    // prompt appears directly.
    if (ContextCompat.checkSelfPermission(Audio193217.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Show an explanation to the user asynchronously - don't block this thread waiting for the user's response
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio193217.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored type is read at click time, and becomes the request code that
                    // onRequestPermissionsResult switches on.
                    ActivityCompat.requestPermissions(Audio193217.this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingPermissionType);
                    break;

                  default:
                    // Any choice other than OK abandons the request, so stale values cannot be
                    // acted on later.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface unused)
              {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else
      {
        // Request the permission. The result will be received in onRequestPermissionResult().
        ActivityCompat.requestPermissions(Audio193217.this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          type);
      }
    }
    else
    {
      // Types outside 1 to 3 do nothing but still clear the pending request.
      switch (type)
      {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system screen for changing system settings, for this package only, using request
   * code 50. onActivityResult checks that code and, if access was granted, continues with the
   * storage permission step.
   */
  private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
  {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI limits the settings screen to this app.
                permissionIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                startActivityForResult(permissionIntent, 50);
                break;

              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface unused)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The Toast is created once with empty text, and its text is replaced on each call.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * -1 means no manual toolbar color. The accent then comes from the text color of the theme's
   * toolbar style, and stays unchanged when the theme defines no toolbar style. The indicator
   * color starts equal to the accent color and is replaced by the theme's secondary color when a
   * toolbar style exists.
   */
  private void applyThemeColors(int toolbarColor)
  {
    // Determine best accent and indicator colors
    if (toolbarColor == -1)
    {
      // No manual toolbar color; use theme toolbar color
      int themeToolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeToolbarColor != 0)
      {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbarColor));
        accentColor = toolbarColor;
      }
    }
    else
    {
      // Manual toolbar color; use as accent color
      accentColor = toolbarColor;
    }

    // Indicator color defaults to the accent color
    indicatorColor = accentColor;
    int themeToolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeToolbarColor != 0)
    {
      // The secondary color is derived from the themed toolbar context, with the accent color
      // passed along to the lookup.
      int vibrantIndicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeToolbarColor), accentColor);
      indicatorColor = vibrantIndicatorColor;
    }

    // The transport buttons, title and both time labels get the accent color. The shuffle and
    // repeat indicators get the indicator color.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * The caller supplies a dominant color, or -1 when none was found. Only a real color repaints
   * the controls strip. The foreground colors are recomputed in both cases.
   */
  @Override
  protected final void applyColors(int dominantColor, int toolbarColor)
  {
    // Set background color for controls area
    if (dominantColor != -1)
    {
      // Use found background color
      layoutBackgroundColor = dominantColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(layoutBackgroundColor);
      }
    }

    // Choose best foreground colors
    applyThemeColors(toolbarColor);
  }

  private void setAsSound(int trackIndex, int soundType)
  {
    // Checks run in this order: external storage mounted, playlist present, index valid, item not
    // a live stream, and telephony present for a ringtone. The first check that fails shows a
    // toast and stops.
    if (isExternalStorageMounted())
    {
      // Selected item
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(Audio193217.this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            // Validate that phone service exists for ringtones
            if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
            {
              // This is only an issue for ringtones, since WiFi-only devices receive notifications on their speaker
              Toast.makeText(Audio193217.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              // Notification and alarm sounds continue on a phone-less device; only the ringtone
              // is refused.
              return;
            }

            // Use the ringtone service to set the sound
            Intent intent = new Intent(Audio193217.this, SetRingtoneService.class);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
            // Setting the sound is left to SetRingtoneService, which receives the item, the
            // playlist folder and the sound type. Its result comes back as a local broadcast to
            // SetRingtoneReceiver.
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(Audio193217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio193217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(Audio193217.this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
  {
    // An invalid index produces no menu rows at all. A null item still gets the sound and share
    // rows under a generic title, but no track info row.
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null)
      {
        contextMenu.setHeaderTitle(item.title);
        // Group ids are the action codes that onContextItemSelected switches on: 6 is track info,
        // 1 to 3 are the sound types and 4 is share. The item id is the track index.
        contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add context menu items
      if (ringtoneMenuEnabled && hasPhoneService())
      {
        // The ringtone row also requires a device with telephony.
        contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled)
      {
        contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
        contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
        contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    // The list comes from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored, so no playback or analytics happens for them.
    if (position < 0)
    {
      // Invalid position
      return;
    }

    playTrackAt(position);

    // Record selection of this audio track
    getAnalyticsEventName();
    getString(R.string.Audio193217_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio193217");
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio193217_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // The decision comes from the shared AdGate, using the key "none".
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds()
  {
    super.loadAds();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the one used by requestWriteSettingsPermission. If write access was granted and a
    // request is still pending, the flow moves on to the storage permission. Otherwise the request
    // is dropped.
    if (requestCode == 50)
    {
      // Write settings permission change
      if (canWriteSettings())
      {
        // Pending permission to save file can be handled
        if (pendingPermissionType != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands this list to the service and asks it to start at the list's current index. With
      // no local playlist the index sent is 0. Nothing happens until the service is bound.
      if (id == R.id.play)
      {
        // Start playback by activating the audio service
        if (audioService != null)
        {
          // Update the audio service to the currently playing playlist
          audioService.setPlaylist(playlist);
          // In this class, setPlaylist is always followed by resetting the service's startPosition
          // field to 0; keep the two together.
          audioService.startPosition = 0;

          // The play action comes from the bound service, so the intent targets that service's own
          // class.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
          startService(intent);

          // Record playing latest selected audio track
          getAnalyticsEventName();
          getString(R.string.Audio193217_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio193217");
        }
      }
      else if (id == R.id.pause)
      {
        // Pause playback
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        // Stop playback
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // Skip to previous track
        if (isPlaylistActive())
        {
          // While the service plays this list, skipping goes through the service. Otherwise only
          // the local current index moves, and the list is redrawn to show it.
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          // Playlist activity is not attached to a service; just update list
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            // Update any highlighted current item
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(Audio193217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        // Skip to next track
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          // Only the local index advances here, with the reason MANUAL. No playback starts.
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            // Update any highlighted current item
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(Audio193217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Display proper message based on current shuffle mode
        final ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between two
        // states.
        if (shuffleMode == ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Display proper message based on current repeat mode
        final RepeatMode repeatMode = getRepeatMode();
        // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // with a toast naming the new mode.
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id carries the track index. An item without one has id -1 and goes to the
    // superclass.
    final int trackIndex = menuItem.getItemId();
    if (trackIndex != -1)
    {
      boolean updateList;
      boolean recordPlay = false;
      // Set only by the download and delete branches when the cache service is not bound. It is
      // started once after the switch.
      Intent intent = null;

      // Context menu item selected
      switch (menuItem.getGroupId())
      {
        // Sound rows first need permission to change system settings, then storage access. Each
        // step passes along the sound type and the track index.
        case 1:
          if (ringtoneMenuEnabled)
          {
            // Write settings permission
            if (canWriteSettings())
            {
              // Handle granted permission
              requestStoragePermission(1, trackIndex);
            }
            else
            {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled)
          {
            // Write settings permission
            if (canWriteSettings())
            {
              // Handle granted permission
              requestStoragePermission(2, trackIndex);
            }
            else
            {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled)
          {
            // Write settings permission
            if (canWriteSettings())
            {
              // Handle granted permission
              requestStoragePermission(3, trackIndex);
            }
            else
            {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;

        case 4:
          if (shareMenuEnabled)
          {
            // Share audio track
            Intent shareIntent = null;
            if (playlist != null)
            {
              // The share text is built from the selected row. If it comes out empty, the label
              // for currentIndex, the last playing track, is used instead.
              AudioItem playItem = playlist.getItem(trackIndex);
              if (playItem != null)
              {
                // Get build now playing caption
                String title = buildNowPlayingText(playItem);

                if (title.length() == 0)
                {
                  // Get track label from track resource
                  title = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
              }
              else
              {
                Toast.makeText(Audio193217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(Audio193217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        // Setting the pending item before showDialog matters, because onPrepareDialog reads it to
        // choose and start the metadata task.
        case 6:
          // Save selected audio item then get track information for this item
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
              pendingTrackInfoItem = item;
              showDialog(DIALOG_FETCHING_TRACK_INFO);
            }
          }
          break;

        // Downloads the row and has the service play it when finished. A play intent, wrapped in a
        // PendingIntent, is handed to the cache service either directly or through a start intent.
        case 11:
          // Download selected audio item, then play when done
          if (playlist != null)
          {
            // Get selected audio item
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              PendingIntent playPendingIntent;
              // Each PendingIntent gets a new request code from RequestCodes, so a second download
              // does not match and replace an earlier pending play.
              int codeId = RequestCodes.next();

              // Create PendingIntent with an autoplay intent
              Playlist pl = playlist;
              String explicitTitle = item.title;
              // The play intent carries the track index, the playlist id, the manager's action
              // prefix, the title and a pending load intent. With these, the service can reload
              // the saved playlist before playing.
              Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
              if (pl != null)
              {
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", pl.id);
              }
              playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193217_PlaylistManager.getActionPrefix());
              if (explicitTitle != null && !explicitTitle.isEmpty())
              {
                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", explicitTitle);
              }

              // PlaylistManager handles reloading the current playlist from the saved playlist file
              Intent loadIntent = Audio193217_PlaylistManager.createLoadIntent(this, "Audio193217_playlist.json");
              PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

              playPendingIntent = PendingIntent.getService(this, codeId, playIntent, 0);

              // Play is recorded only after a download has been requested.
              if (playPendingIntent != null)
              {
                // Get a service to download this file and play it (AudioCacheService)

                if (cacheService != null)
                {
                  // Tell the service to download this file; it will autoplay when download finishes
                  cacheService.download(item.uri, false, true, playPendingIntent);
                }
                else
                {
                  // Tell the service to download this file; it will autoplay when download finishes
                  Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }
                recordPlay = true;
              }
              else
              {
                Toast.makeText(Audio193217.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12:
          // Download selected audio item
          if (playlist != null)
          {
            AudioItem playItem = playlist.getItem(trackIndex);
            // Live streams and items that are not downloadable are skipped without any message.
            if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                // Tell the service to download the track
                cacheService.startDownload(playItem.uri);
              }
              else
              {
                // No service was found; explicitly start it and ask it to download the track
                intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", playItem.uri);
                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; without one nothing is sent.
        case 13:
          // Cancel download of selected audio item
          if (playlist != null && cacheService != null)
          {
            AudioItem cacheItem = playlist.getItem(trackIndex);
            if (cacheItem != null)
            {
              cacheService.cancelDownload(cacheItem.uri);
            }
          }
          break;

        case 14:
        case 15:
          // Play item
          playTrackAt(trackIndex);
          recordPlay = true;
          break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        case 16:
          // Pause item
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          // Stop item
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // Progress is reset for any row while the cache service is bound. If the row is the
        // service's current track, playback also seeks to 0, even without the cache service.
        case 18:
          // Reset item
          if (audioService != null && playlist != null)
          {
            updateList = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              }
              updateList = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              updateList = true;
            }

            if (updateList)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                // Update any highlighted current item
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletion goes to the bound cache service, or else through a DELETE intent started after
        // the switch.
        case 19:
          // Delete selected audio item
          if (playlist != null)
          {
            AudioItem deleteItem = playlist.getItem(trackIndex);
            if (deleteItem != null)
            {
              if (cacheService != null)
              {
                // Tell the service to delete the track
                cacheService.deleteItem(deleteItem.uri);
              }
              else
              {
                // No service was found; explicitly start it and ask it to delete the track
                intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", deleteItem.uri);
              }
            }
          }
          break;

        // Groups not handled here go to the superclass, which also decides the return value.
        default:
          // Let superclass handle context menu item
          return super.onContextItemSelected(menuItem);
      }

      if (intent != null)
      {
        startService(intent);
      }

      if (recordPlay)
      {
        // Record playing latest selected audio track
        getAnalyticsEventName();
        getString(R.string.Audio193217_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193217");
      }
    }
    else
    {
      // Item does not have an associated ID
      return super.onContextItemSelected(menuItem);
    }

    // Every group handled here reports the item as consumed, including when its guards let nothing
    // happen.
    return true;
  }

  /**
   * Order matters here: the control views must exist before listeners are attached, and saved
   * state is restored before the playlist source is chosen. The playlist is either loaded from
   * disk, built directly from resources, or left to a manager operation already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    boolean showTrackInfo = false;

    // Set title
    setActivityTitle(R.string.Audio193217_activity_title);

    // Inflate the controls view
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls come from a ViewStub. If inflation returns nothing, the stub is hidden so it
    // takes no space.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Set listeners on player buttons
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    // Set up the playlist RecyclerView:
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (savedInstanceState != null)
    {
      // Recreate saved track info task
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Restored from the key onSaveInstanceState writes it under, so a stream that failed before
      // is not fetched again after recreation.
      lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

      // A fetch still running at save time counts like a showing dialog, and below it asks for a
      // playlist load with age 0.
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        showTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Get saved status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      // The spinner request and the refresh flag survive recreation, so the options menu can
      // restore its refresh state.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for track information in intent
    Intent intent = getIntent();
    // A saved value takes priority over the launch extra. Once the request has been consumed, the
    // saved value is -1, so recreating the activity does not replay the launch request.
    if (intent != null)
    {
      // Check for specified track to play
      autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
          : intent.getIntExtra("AutoPlayTrack", -1));

      // Check for this activity starting from a notification
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // When the manager is idle, the playlist is either loaded from disk or built from resources
    // right away. While it is loading or expanding, only the flags are recomputed, and the list
    // arrives later through the manager's broadcasts.
    if (!Audio193217_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio193217_track_types, R.array.Audio193217_track_files);
      if (playlistExpandable)
      {
        refreshActionPending = true;

        // Load the saved playlist
        loadPlaylistFromDisk(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      }
      else
      {
        // Playlist is built from resources, so show list immediately
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name, id and modes match those used in expandPlaylist, so both ways of building
        // produce comparable playlists.
        builder.name = "Audio193217/playlist_19";
        builder = builder.addTracks(this, R.array.Audio193217_track_files, R.array.Audio193217_track_titles, R.array.Audio193217_track_descriptions, R.array.Audio193217_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        // Built synchronously, so the adapter can be attached right away.
        refreshPlaylistView();
      }
    }
    else
    {
      // After recreation these flags are already restored from saved state, so they are recomputed
      // only on a fresh start.
      if (savedInstanceState == null)
      {
        // Check if playlist has already been expanded
        refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193217_track_types, R.array.Audio193217_track_files);
      }

      // Indicate whether expanding playlist
      if (Audio193217_PlaylistManager.isExpanding(this))
      {
        // Show that the audio activity is expanding the playlist
        startRefreshSpinner();
      }
    }

    // Set volume controls to adjust media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Save initial rotation
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 asks applyThemeColors to take the colors from the theme.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: this runs the first time an id is shown, or again after removeDialog.
   * onPrepareDialog runs before every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in a field, because onPrepareDialog and onSaveInstanceState
        // find the text views and scroll view through it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which)
              {
                // OK and cancel both clear the flag, so onPrepareDialog and onSaveInstanceState
                // stop treating the dialog as open.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_FETCHING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Abort the running track info task
            if (trackInfoTask != null)
            {
              // Cancelling the progress dialog stops the running task and drops the pending item,
              // so a late result has no request to complete.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_FETCHING_TRACK_INFO);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate menu from XML resource
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Add icon to the share menu item
    if (shareActionEnabled)
    {
      // The share action is always shown with its icon when sharing is enabled, and removed when
      // it is not.
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      // Remove action
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when expansion is possible. The item is cached so that the
    // spinner methods can expand and collapse it.
    if (refreshActionPending)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Pick up or re-start any refresh spinner we had started earlier
      if (startProgressWhenReady)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Menu setup finishes in the superclass's createOptionsMenu, which also supplies the return
    // value.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy()
  {
    // Remove track info task
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // audioService is dropped here. The binding itself was already released in onStop.
    pendingTrackInfoItem = null;
    audioService = null;

    if (currentTimeViewBlinker != null)
        currentTimeViewBlinker.stop();

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    String text;

    switch (item.getItemId())
    {
      // This action always shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(Audio193217.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Force refresh of playlist and save that playlist
        saveListScroll();
        // The scroll position is saved first, so the rebuilt list can restore it when
        // refreshPlaylistView runs.
        expandPlaylist();

        // Report refresh of playlist
        getAnalyticsEventName();
        getString(R.string.Audio193217_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio193217");
        Analytics.logDetail("Audio", "Refresh", null);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        // The shuffle and repeat menu items only change the mode without a toast. The shuffle
        // items report not handled, so the superclass also receives them.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;

      // The stop item sends the stop action to the bound service, and does nothing without one.
      case R.id.stop:
        // Stop playback
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.share:
        text = "";
        // The share text prefers the service's now-playing text and then the playing item's
        // shareable URI. Otherwise it is built from the local current item, and if still empty,
        // from the track label.
        if (audioService != null && audioService.isPrepared())
        {
          // Get track title from current track playing
          text = audioService.getNowPlayingText();

          // A now-playing text equal to no_track counts as empty, so it is never shared.
          if (text == null || text.length() <= 0 || text.equals(getString(R.string.no_track)))
          {
            // No track title
            text = "";
          }
          else
          {
            text = getString(R.string.listening_to, text);
          }

          AudioItem playItem = audioService.getCurrentItem();
          if (playItem != null)
          {
            if (playItem.hasShareableUrl())
            {
              if (text.length() > 0)
              {
                text += " ";
              }
              text += playItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Used when no media is prepared but a local current track exists.
          text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0)
        {
          // Get track label from track resource
          text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
        }

        // Share the now playing text
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        break;

      default:
        handled = false;
        break;
    }

    // The superclass still runs for every item this switch did not handle.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The scroll position is saved each time the activity pauses, so restoreListScroll can return
    // to it.
    saveListScroll();
    // onRetainCustomNonConfigurationInstance sets this flag during a configuration change; it is
    // cleared on each pause.
    retainingConfiguration = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Update track info dialogs
    super.onPrepareDialog(id, dialog);

    TextView textView;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless the dialog is meant to be shown and its view exists.
        if (!showingTrackInfo || trackInfoView == null)
        {
          return;
        }

        // Title
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty or missing title shows the track_has_no_title text.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each field below, artist, album, year, stream status and description, has a heading, a
        // divider and a text view. All three are shown when the value is non-empty and removed
        // with GONE otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        // Shoutcast
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Only the description section restores scrolling. The scroll is posted, so it runs
            // after the dialog is laid out.
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }

        break;

      case DIALOG_FETCHING_TRACK_INFO:
        // A null item posts the error toast runnable, which also removes this dialog.
        final AudioItem trackItem = pendingTrackInfoItem;
        if (trackItem == null)
        {
          // Show error
          if (handler != null)
          {
            handler.post(new TrackInfoToastRunnable(this));
          }

          // Report unable to show track info
          Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
          return;
        }

        // Check for a live stream
        if (trackItem.type.isLiveStream())
        {
          // Streams fetch live status through StreamInfoTask. A URL that already failed skips the
          // fetch and shows the dialog with the item's title alone.
          if (hasNewTrackInfoHtml(trackItem.uri))
          {
            // Cache pending request
            pendingTrackInfoItem = trackItem;

            // Retrieve current stream information
            final StreamMetadataCallback callback = new StreamMetadataCallback(this, trackItem);
            final StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(trackItem.uri);
          }
          else
          {
            showTrackInfo(trackItem, TrackMetadata2.empty());
          }
        }
        else
        {
          // Cache pending request
          pendingTrackInfoItem = trackItem;

          // This is a file resource; look for embedded information
          final FileMetadataCallback callback = new FileMetadataCallback(this, trackItem);
          // Bundled assets are read through an AssetFileDescriptor, and other sources through
          // their URI. Each task reports to a FileMetadataCallback.
          if (trackItem.isAsset())
          {
            final AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try
            {
              String name = trackItem.uri;
              // A non-empty playlist folder is put before the asset name: folder "audio" and URI
              // "a.mp3" open "audio/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
              {
                name = playlist.folder + "/" + name;
              }

              task.execute(getAssets().openFd(name));
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, no task runs. The error runnable then shows the
              // dialog with the title and description only.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null)
              {
                handler.post(new TrackInfoErrorRunnable(Audio193217.this, trackItem));
              }
            }
          }
          else
          {
            final FileInfoTask task = new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(trackItem.uri);
          }
        }
        break;
    }
  }

  /**
   * Before the menu shows, the checked item in each submenu is set to match the current mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeMenuItem;
    SubMenu subMenu;

    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    MenuItem subMenuItem;
    int menuItemId;

    // Checkmark current shuffle selection in options menu
    shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null)
    {
      subMenu = shuffleModeMenuItem.getSubMenu();
      if (subMenu != null)
      {
        shuffleMode = getShuffleMode();
        menuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null)
        {
          subMenuItem.setChecked(true);
        }
      }
    }

    // Checkmark current repeat selection in options menu
    shuffleModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (shuffleModeMenuItem != null)
    {
      subMenu = shuffleModeMenuItem.getSubMenu();
      if (subMenu != null)
      {
        repeatMode = getRepeatMode();

        // OFF's item is the starting choice, so a mode not listed in the switch checks the off
        // item.
        menuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null)
        {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from requestStoragePermission and map to ringtone, notification and alarm.
    // The sound is set only when the first result is a grant. Pending values are cleared after
    // every result, whatever the code.
    switch (requestCode)
    {
      case 1:
      case 2:
      case 3:
        // Check possible requests for read/write permission to external storage
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission granted, process the action represented by the request code
          switch (requestCode)
          {
            case 1:
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              break;

            case 2:
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;

            case 3:
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              break;
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset pending data
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only an expandable playlist can have changed while stopped. The manager's saved status
    // decides whether to expand again or to reload the file.
    if (playlistExpandable)
    {
      AdManager.refresh();

      // See if the playlist manager expanded the list while the activity was stopped
      PlaylistStatus status = Audio193217_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        // Playlist was expanded; expand it again
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Playlist is saved in file; reload it unless it is too old
        loadPlaylistFromDisk(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so views can be restored
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag marks that a configuration change is under way; onPause clears it.
    retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Still -1 once the auto-play request has been consumed, so recreation does not repeat
    // playback.
    outState.putInt("AutoPlayTrack", autoPlayTrackIndex);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    String html = lastTrackInfoHtml;
    outState.putString("LastBad7Html", html);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the last
    // stored value is kept but not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // These three flags let onCreate and onCreateOptionsMenu restore the refresh and spinner
    // state.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshActionPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Get desired player type
    playerType = PodcastPreferences.getPlayerType(this);

    // The audio service and the cache service are bound together, once per start, guarded by
    // bindRequested.
    if (!serviceBound && !bindRequested)
    {
      // Audio service has not been bound; request bind unless already requested
      bindRequested = true;
      // The bind intent uses the START action with player type 0.
      Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound beside it, so downloads and deletions go to it directly.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up and register a receiver to listen for broadcasts from AudioService
    if (audioReceiver == null)
    {
      // The receiver listens for state, now-playing text, position, track change and error
      // broadcasts.
      IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
      filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
      filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
      filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    // Set a receiver to get ringtone broadcasts
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // Set up and register a receiver to listen for broadcasts from PlaylistManager
    if (playlistReceiver == null)
    {
      // These actions are the manager's results for the LOADED, NOT_LOADED, SAVED, EXPANDED and
      // ERROR outcomes.
      IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Update the now playing buttons
    refreshPlaybackUi();
  }

  /**
   * An expandable playlist is written to disk unless the manager is already saving or expanding.
   * A pending binding is released and bindRequested reset too. The cached title and seek bar
   * views are cleared so the next refresh looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // The manager is skipped while it is saving or expanding, so two writes never overlap.
    if (playlistExpandable)
    {
      if (!Audio193217_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylistToDisk();
      }
    }

    // Abort any asynchronous cache syncing
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from audio service
    boolean bindsMade = bindRequested;
    // bindRequested is checked as well as the bound flags, so a binding whose callback has not
    // arrived yet is still released.
    if (serviceBound || bindsMade)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound || bindsMade)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister broadcast receiver for audio service
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister broadcast receiver for ringtone service
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister broadcast receiver for playlist manager
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These cached views are cleared, so the lookups run again after the next start.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint()
  {
    // Does nothing
  }

  /**
   * The adapter is created once and then only handed new playlists. A pending auto-play is
   * honoured only when the service is stopped, or paused on another playlist. In every other
   * state it is discarded, so a track already playing is not restarted. Without a bound service
   * nothing happens here; the connection callback handles that case.
   */
  private void refreshPlaylistView()
  {
    // Without a recycler view there is nothing to show, and auto-play is left pending.
    if (recyclerView == null)
      return;

    // The adapter is built on the first call with this activity as click listener and menu
    // creator; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193217));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        // Get adapter and set new playlist
        adapter.setPlaylist(playlist);
      }
    }

    // Restore saved list scroll position
    restoreListScroll();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        // playlistChanged compares this list with the one the service holds.
        boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
        {
          // Play new item (this will reset the audio service)
          playTrackAt(autoPlayTrackIndex);
        }
        // The index is consumed whether or not playback started.
        autoPlayTrackIndex = -1;
      }
      else if (autoPlayFirst)
      {
        boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
        {
          // Play new item (this will reset the audio service)
          playTrackAt(0);
        }
      }

      // Cleared even when an index was used, so only one auto-play happens per request.
      autoPlayFirst = false;
    }
  }

  private void playTrackAt(int itemIndex)
  {
    if (playlist != null)
    {
      // The local current index moves even when no service is bound, so the highlighted row
      // follows the request.
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, so an index outside the adapter's list yields no item and
    // starts nothing.
    AudioItem playItem = (adapter != null) ? adapter.getItem(itemIndex) : null;

    if (playItem != null)
    {
      // Clear the status text; the audio service broadcast will set the title text
      if (audioService != null)
      {
        // Update audio service playlist and set current index to start
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // Create player intent
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemIndex);

        // Start the play action
        startService(playIntent);

        // The title view is cleared, so refreshPlaybackUi's title check lets the service text
        // through.
        trackTitleView = null;
        if (!serviceBound)
        {
          // Service was not bound, so bind it now
          bindRequested = true;
          // Binding with the play intent covers the case where onStart's binding has not connected
          // yet. The connection callback then refreshes the controls.
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          // Update UI based on current service activity
          refreshPlaybackUi();
        }
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // The text is stored even when no view exists yet, so later comparisons and saved state still
    // see it.
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Only the alarm, notification and ringtone types are accepted; any other value throws
   * IllegalArgumentException. setAsSound passes only these three.
   */
  private String getSoundTypeLabel(int type)
  {
    int labelId;

    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(labelId);
  }

  private static String getAnalyticsEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void expandPlaylist()
  {
    // Request non-blocking expand playlist operation
    Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193217_PlaylistManager.class);

    // The manager receives an empty playlist with the same name, id and modes that onCreate uses,
    // to fill from the resource arrays in the intent.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio193217/playlist_19";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio193217_PlaylistManager.setCurrentPlaylist(builder.build());

    // The resource arrays passed here are the same ones onCreate uses for a direct build.
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193217_track_files);
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193217_track_titles);
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193217_track_descriptions);
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193217_track_types);
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193217_playlist.json");
    // The manager saves the expanded list itself, which is why the EXPANDED handler does not call
    // savePlaylistToDisk.
    expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop the spinner
    // started below.
    startService(expandIntent);

    // Show a spinner in place of refresh button
    startRefreshSpinner();
  }

  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live in this named file. The list scroll position uses the
    // activity's own preferences instead.
    return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
  }

  private RepeatMode getRepeatMode()
  {
    // A non-null preferences object always yields a mode here, because the lookup has a default.
    // The playlist, service and OFF fallbacks apply only when getPrefs returns null.
    RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        // Get repeat mode from current playlist
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        // Get repeat mode from audio service (may be no playlist yet)
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        // Assume repeat mode is off
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode: the saved value first, then the playlist, then the service,
    // then SEQUENTIAL.
    ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        // Get shuffle mode from current playlist
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        // Get shuffle mode from audio service (may be no playlist yet)
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        // Assume shuffle mode is off
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private RepeatMode loadSavedRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      // A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
      // throw IllegalArgumentException.
      repeatMode = RepeatMode.valueOf(repeatModeName);
    }

    return repeatMode;
  }

  private ShuffleMode loadSavedShuffleMode()
  {
    ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      String shuffleModeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      // A missing key gives SEQUENTIAL. A name that is not a ShuffleMode constant makes valueOf
      // throw.
      shuffleMode = ShuffleMode.valueOf(shuffleModeName);
    }

    return shuffleMode;
  }

  private void restoreListScroll()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null)
    {
      // Restore last scroll position in playlist
      int listIndex = preferences.getInt("listIndex", 0);
      // Scrolls to the saved row, or to row 0 when nothing was saved.
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListScroll()
  {
    if (layoutManager != null)
    {
      // Save list scroll and play state
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, and it is stored as 0.
      if (listIndex == -1)
      {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // The player state and current track are saved along with the scroll position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hand the given playlist to the audio service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // If the service holds no list, the new one is handed over unchanged. If it holds a different
    // playlist that is not identical to this one, nothing is handed over.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // The comparison is with the playlist field, which every caller has just set to
        // newPlaylist.
        if (!servicePlaylist.isIdentical(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // Find the track the service is on
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is used as it stands while it points at the item actually playing.
          // Otherwise that item is searched for in the new list, first as an item and then by URI,
          // and -1 remains when neither search finds it.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              // For example, if the playing item sits at index 5 of the new order, indexOf returns
              // 5 and the new list's current index becomes 5.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Set most recent state of audio service
        newPlaylist.playerState = audioService.getState();
      }

      // Update service playlist with playlist
      audioService.setPlaylist(newPlaylist);
      // The list is replaced without auto-resume being changed.
      audioService.startPosition = 0;
    }
  }

  private boolean isPlaylistActive()
  {
    // True only when the service is present and holds a list isSamePlaylist matches with this one.
    // The controls and receivers use it to tell whether they act on this activity's playback.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Before Android 6.0, no runtime check exists and write access is assumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having phone service; only the PHONE_TYPE_NONE type is
    // reported as no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private void startRefreshSpinner()
  {
    // Show that we're refreshing the playlist now
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      // The spinner starts now if the refresh item exists. Otherwise the request waits for
      // onCreateOptionsMenu.
      startProgressWhenReady = false;
    }
    else
    {
      // Can't show spinner icon now, but set flag to restart it when options menu action is available
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the spinner if shown, and clears any waiting request so a later menu build does not
   * restart it.
   */
  private void stopRefreshSpinner()
  {
    // Stop the action progress indicator
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // Indicate no spinner active
    startProgressWhenReady = false;
  }

  /**
   * Every broadcast is ignored while the service plays some other list. After a state change, the
   * rows are redrawn so the current-item highlight follows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String text;

      if (!isPlaylistActive())
      {
        // Not the playlist with audio playing
        return;
      }

      if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
      {
        // Get new state
        String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
        intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; valueOf throws for a missing or
        // unknown name.
        PlaybackState playbackState = PlaybackState.valueOf(stateName);
        switch (playbackState)
        {
          // Preparing shows the pause button at once and resets the progress, before any media is
          // ready.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopTrackInfoBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // The seek bar is looked up if missing, because a stop can arrive before
          // refreshPlaybackUi has run.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTrackInfoBlink();

            // Clear previous status unless showing no track playing
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              // The title is cleared on stop, except when it already reads no_track.
              setTrackTitle("");
            }
            break;

          // Playing reuses the full refresh, which also starts the progress loop.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTrackInfoBlink();
            break;

          // Paused switches to the play button and starts the blink. stopTrackInfoBlink ends the
          // blink on the next state change.
          case Paused:
            // Show paused state
            updatePlayPauseButtons(false);
            if (currentTimeViewBlinker != null)
            {
              currentTimeViewBlinker.start();
            }
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          // Update any highlighted current item
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update track position
        if (seekBar != null)
        {
          // The position extra defaults to 0 and drives both the seek bar and the time label.
          int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. A non-empty text arriving while the service is stopped
        // becomes empty, unless the title already reads no_track.
        if (text == null || text.length() == 0)
        {
          // There is no track
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
            audioService.getState() == PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track)))
        {
          // Clear previous status unless showing no track playing
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do
      }
      else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
      {
        // Error messages replace the title. A broadcast without a message changes nothing.
        text = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
        if (text != null)
        {
          // Display error message in status text area
          setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Registered in onStart for the ringtone service's set and error actions, and neither branch
   * takes any action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Ringtone was set
      }
      else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action))
      {
        // Error occurred
      }
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED replace the playlist and re-sync the
   * service, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String statusName;
      String action = intent.getAction();

      if ("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // Worked out before the playlist field is replaced. It is true when a service is bound and
        // holds either no list or the same list as the old one. For example, a service playing
        // another activity's list makes it false, so that list is not replaced below.
        boolean writePlaylistLog = !(audioService == null || (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The loaded list is handed over through the manager's static field, and the broadcast
        // itself carries no playlist.
        Playlist managerPlaylist = Audio193217_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          // Use playlist from playlist manager
          playlist = managerPlaylist;
          // The stored modes override whatever the saved file recorded.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Syncing first copies the service's current track and state into the new list before it
          // is displayed.
          syncServicePlaylist(playlist);

          // Refresh display
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save the new playlist to disk
          savePlaylistToDisk();

          // Hands the list to the service a second time, after the sync, only in the case worked
          // out above.
          if (writePlaylistLog)
          {
            // Set the correct playlist into the service now
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // The controls are refreshed, and the pause blink restarts if the service is paused on
          // this list.
          refreshPlaybackUi();
          if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
          {
            if (currentTimeViewBlinker != null)
            {
              currentTimeViewBlinker.start();
            }
          }
        }
      }
      else if ("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Get a new playlist by expanding the default list of resources
        expandPlaylist();
      }
      else if ("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same flow as LOADED, without writing the list to disk, because the expand request
        // already asked the manager to save.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        boolean writePlaylistLog = !(audioService == null || (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Audio193217_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          // Use playlist from playlist manager
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Refresh display
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (writePlaylistLog)
          {
            // Set the correct playlist into the service now
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops whether or not the manager supplied a playlist.
        stopRefreshSpinner();
      }
      else if ("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do
      }
      else if ("com.solsarix.bible.luther.Audio193217.PlaylistManager.broadcast.ERROR".equals(action))
      {
        statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // The STATUS extra must be a PlaylistStatus name, and only ERROR_EXPANDING is acted on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
   * Brings the cache service's records in line with the files on disk and with what the audio
   * service is playing. It returns true when any record changed, and onPostExecute then redraws
   * the list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio193217 activity;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      Boolean result = false;
      // Nothing happens unless both a playlist and a cache service exist.
      if (activity.playlist != null && activity.cacheService != null)
      {
        // With the cache check off, isCached is always false. Every item recorded as downloaded is
        // then marked not downloaded, and DOWNLOADED items go back to NONE.
        boolean enableCacheTest = CachePreferences.isCacheEnabled();
        boolean enableCacheSync = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // The current item is matched only against the service's own list. For another list, an
          // empty placeholder takes its place.
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem playItem;
          if (samePlaylist)
          {
            playItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // Not same playlist; set current item to empty placeholder
            playItem = AudioItem.empty();
          }

          final int count = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
          {
            AudioItem audioItem = activity.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              CacheItem cacheItem;
              String uri = audioItem.uri;

              // Check whether this is the track being played
              boolean sameTrack = audioItem.isSameAs(playItem);

              // Update cache item state to reflect state of the current playing media
              if (activity.cacheService.hasItem(uri))
              {
                cacheItem = activity.cacheService.getItem(uri);
                // An item marked downloaded whose file is missing loses that mark. An item in the
                // DOWNLOADED state gets its mark set if the file exists, and is reset to NONE
                // otherwise.
                if (cacheItem.downloaded)
                {
                  // Check that file is downloaded
                  boolean isCached = enableCacheTest && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                  if (!isCached)
                  {
                    // File was removed; fix internal state
                    activity.cacheService.setItemDownloaded(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  // Check that file is downloaded
                  boolean isCached = enableCacheTest && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                  if (isCached)
                  {
                    activity.cacheService.setItemDownloaded(uri, true);
                  }
                  else
                  {
                    // Restore state for download failure
                    activity.cacheService.setItemState(uri, CacheState.NONE);
                  }

                  result = true;
                }

                // The state was read before the fixes above, so this step tests the state as it
                // was at the start.
                CacheState itemState = cacheItem.state;
                // Queued items start downloading only with auto-download on, and only when
                // downloadable and not a live stream.
                if (enableCacheSync && itemState == CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable())
                  {
                    // Only download items which are not live streams
                    if (!audioItem.type.isLiveStream())
                    {
                      // Start queued item
                      activity.cacheService.startDownload(audioItem.uri);
                    }
                  }
                }
                else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!samePlaylist || !sameTrack))
                {
                  // Item is different from what is playing; fix internal state
                  activity.cacheService.setItemState(uri, CacheState.STOPPED);
                  // A row still marked playing or streaming that is not the service's current
                  // track is set to STOPPED.
                  result = true;
                }
              }

              // The service's current row is marked STREAMING or PLAYING while it plays, and
              // PAUSED while paused. A stopped current row keeps its state.
              if (samePlaylist && sameTrack)
              {
                // Playing or streaming current item
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemState(uri, CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setItemState(uri, CacheState.PLAYING);
                  }

                  // Redraw current item
                  result = true;
                }
                else if (activity.audioService.isPaused())
                {
                  // Paused current item
                  activity.cacheService.setItemState(uri, CacheState.PAUSED);

                  // Redraw current item
                  result = true;
                }
              }
            }
          }
        }
        else
        {
          // No audio service; nothing is playing

          final int count = activity.playlist.size();
          // Without an audio service, only the file checks run. Queued downloads and playing marks
          // are left unchanged.
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
          {
            AudioItem audioItem = activity.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              CacheItem cacheItem;
              String uri = audioItem.uri;
              if (activity.cacheService.hasItem(uri))
              {
                cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // Check that file is downloaded
                  boolean isCached = enableCacheTest && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                  if (isCached)
                  {
                    // A downloaded item whose file is present needs no change.
                    continue;
                  }

                  // File was removed; fix internal state
                  activity.cacheService.setItemDownloaded(uri, false);
                  result = true;
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  // Check that file is downloaded
                  boolean isCached = enableCacheTest && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                  if (isCached)
                  {
                    activity.cacheService.setItemDownloaded(uri, true);
                  }
                  else
                  {
                    // Restore state for download failure
                    activity.cacheService.setItemState(uri, CacheState.NONE);
                  }

                  result = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService audioCacheService = activity.cacheService;
      }

      return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object arg)
    {
      final Boolean result = (Boolean) arg;
      // The list is redrawn only for a finished, uncancelled run that changed something.
      if (!isCancelled() && result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          // Update any highlighted current item
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reports stream status to the activity. A result goes to showTrackInfo, which posts the dialog
   * work to the main handler.
   */
  static final class StreamMetadataCallback implements MediaCallbacks.Listener
  {
    final Audio193217 activity;
    final AudioItem item;

    StreamMetadataCallback(Audio193217 audio, AudioItem audioItem)
    {
      activity = audio;
      item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata)
    {
      activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errId)
    {
      // Only error ids -3 and -1 store the stream URL; all other errors are ignored.
      if ((errId == StreamInfoTask.ERROR_NO_PAGE) || (errId == StreamInfoTask.ERROR_BAD_PAGE))
        activity.lastTrackInfoHtml = streamUrl;
    }
  }

  /**
   * Receives file or asset tags from the info tasks and shows the dialog itself. Unlike the stream
   * path, it calls the dialog methods directly instead of posting them.
   */
  static final class FileMetadataCallback
      implements MetadataCallback
  {
    final Audio193217 activity;
    final AudioItem item;

    FileMetadataCallback(Audio193217 audio, AudioItem audioItem)
    {
      activity = audio;
      item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
      activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      // Null metadata blanks artist, album and year, so values from an earlier track do not
      // appear.
      if (trackMetadata != null)
      {
        activity.trackInfoArtist = trackMetadata.artist;
        activity.trackInfoAlbum = trackMetadata.album;
        activity.trackInfoYear = trackMetadata.year;
      }
      else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The scroll offset is reset before showing, so the dialog opens at its top.
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
  }

  /**
   * Posted when an asset cannot be opened. The dialog then shows with the item's title and
   * description only.
   */
  static final class TrackInfoErrorRunnable implements Runnable
  {
    final Audio193217 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio193217 audio, AudioItem audioItem)
    {
      activity = audio;
      item = audioItem;
    }

    @Override
    public final void run()
    {
      // The progress dialog is removed first, so the info dialog replaces it instead of opening on
      // top of it.
      activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }

  /**
   * Posted when the fetching dialog is prepared without a pending item. It closes that dialog and
   * shows a failure toast.
   */
  static final class TrackInfoToastRunnable implements Runnable
  {
    final Audio193217 activity;

    TrackInfoToastRunnable(Audio193217 audio)
    {
      activity = audio;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
