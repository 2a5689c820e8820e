/*
 * Runs an audio player screen that shows a playlist in a RecyclerView, plays tracks through a
 * bound AudioService and hands downloads and deletions to a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or comes from the playlist manager service. That
 * service gets its input through the static setCurrentPlaylist call and answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new activity playlist that is synced into
 * the audio service. Playback broadcasts from the service drive the seek bar, time labels, title
 * and play/pause buttons, and a once-a-second runnable moves the seek bar while a track plays.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the activity's and
 * the service's playlist. Services are bound and receivers registered in onStart and released in
 * onStop, while list position, dialog text and pending work are kept across pauses and
 * configuration changes.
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
 * Acts as the click listener for the transport controls and as the adapter's row click handler and
 * context menu builder, so all three kinds of input end up in this activity's methods.
 */
public class Audio193207 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuCreator
{
  private static boolean sEnabled = true;
  /**
   * One shared gate for every instance; shouldShowAds asks it with the key "none" each time ads
   * are considered.
   */
  private static AndromoActivity.AdGate consentChecker = new AndromoActivity.AdGate();

  /**
   * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll
   * position lives in a different store, the activity-private getPreferences file.
   */
  private static final String PREF_KEY_ACTIVITY =
    "com.solsarix.bible.luther.AudioActivity";

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int ID_ACTIVITY_WRITE_SETTINGS = 50;
  /**
   * These three codes serve both as permission request codes and as the ringtone kind kept in
   * pendingRingtoneType. requestStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to
   * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
   */
  private static final int ID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int ID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int ID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

  private int layoutColor;
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and set to null in onDestroy. It stays null until
   * the first connection, so every caller checks it first.
   */
  private AudioService audioService;
  /**
   * Registered with the local broadcast manager in onStart and unregistered and nulled in onStop;
   * the null check in onStart keeps it from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Bound alongside the audio service in onStart. When it is null, the cache actions fall back to
   * sending explicit intents to AudioCacheService.
   */
  AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled with interruption and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
   * dialog's ScrollView, and onPrepareDialog scrolls back to it; it resets to 0 whenever new info
   * is shown.
   */
  int trackInfoScrollY;
  /**
   * The six info strings feed the track info dialog (id 2). An empty or null value hides that
   * section's heading, divider and text.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog case
   * 3 and saved as "GettingTrackInfo", so a rotation during a fetch reopens the info flow.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared once a result is shown.
   */
  TrackInfoTask pendingTask;
  /**
   * URL of the last live stream whose status page could not be used. isNewHtml compares against
   * it, so the same stream shows its info without another lookup. It is written from the lookup's
   * error callback, and volatile makes that write visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expanding. In that case
   * the list comes from the playlist manager, is saved in onStop and is reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit track is pending, refreshList and onServiceConnected start track 0
   * if the service can change tracks.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Menu item whose action view is expanded as a progress indicator while the manager expands the
   * list. It stays null before the menu exists or when the refresh action is removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when startProgress runs before the options menu exists; onCreateOptionsMenu then starts
   * the progress once refreshItem is found. It is saved across recreation.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh action in the options menu. It is only set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should show content; both of the dialog's dismiss paths clear
   * it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingTask cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to TrackLabels.getLabel to build share text when no item description is available.
   */
  int currentTrack = -1;
  /**
   * Ringtone request waiting for a permission step, holding one of the request codes 1 to 3; -1
   * means none. It is paired with pendingItemIndex, and the two are always cleared together.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tints used until applyColors runs. applyColors(-1) in onCreate overwrites both when the
   * toolbar theme resolves, and always copies accentColor into inactiveColor first.
   */
  private int accentColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBound is set once the connection arrives, and bindRequested as soon as bindService is
   * called. onStart checks both to avoid a second bind, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Visibility the blinking time label gets on the next tick; the blinker flips it after each
   * tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created during activity construction on the main thread, so runnables posted here run on the
   * UI thread. Task callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read from the default display in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index to start once both playlist and service are ready; -1 means none. It comes from
   * the saved state or the "AutoPlayTrack" intent extra, and refreshList or onServiceConnected
   * consume it.
   */
  private int pendingAutoPlayTrack = -1;

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected final String                                    getActivityTitle()
    {return getString(R.string.Audio193207_activity_title);}

  @Override
  protected final String                                    getActivityType() {return "Audio";}
  @Override
  protected final void                                         setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final String[]                                     getActivityClasses()
    {return getResources().getStringArray(R.array.activity_000_classes);}

  /**
   * Ads are shown only when the shared gate allows them for this activity.
   */
  @Override
  protected final boolean                                 shouldShowAds()
    {return consentChecker.isEnabled(this, "none");}
  /**
   * Runs the base loading first, then puts a banner into the contentAdLayout container.
   */
  @Override
  public final void                                loadAds()
  {
    super.loadAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A layoutColor of -1 leaves the control bar's background untouched. The accent color always
   * goes to the one-argument overload, which resolves -1 from the toolbar theme.
   */
  @Override
  protected final void         applyColors(int layoutColor, int accentColor) {
    if(layoutColor != -1) {
      this.layoutColor = layoutColor;

      final LinearLayout musicControlsLayout =
        (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(this.layoutColor);
      }
    }
    applyColors(accentColor);
  }

  @Override
  public final void                            onItemClick(int position)
  {
    // Negative positions are dropped; RecyclerView reports -1 (NO_POSITION) for a row that is no
    // longer bound.
    if (position < 0) {
      return;
    }
    playTrack(position);
    // Analytics
    getEventName();
    getString(R.string.Audio193207_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio193207");
  }

  /**
   * Marks the row as current in the activity playlist first, so the list shows the choice even
   * when no service is bound yet. With an item and a service, it hands the same playlist to the
   * service, resets the start position and auto-resume, and sends a play intent carrying the
   * index.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      // This runs before the null checks below, so the current index moves even when nothing can
      // play.
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    // Nothing to play without a row item or a service; the updated current index is the only
    // effect.
    if (item == null || this.audioService == null) {
      return;
    }
    this.audioService.setPlaylist(this.playlist);
    this.audioService.startPosition = 0;
    this.audioService.setAutoResume(false);
    Intent i = new Intent(this.audioService.getPlayAction(), null, this,
      this.audioService.getClass());
    i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
    // startService before bindService keeps the service running on its own rather than only while
    // bound.
    this.startService(i);
    // Dropping the cached title view makes the next updateControls take the title from the
    // service, because its title check tests for a null view.
    this.trackTitleView = null;
    // After a disconnect the flag is false while audioService still holds the old reference. The
    // service is then bound again with the same intent, and onServiceConnected refreshes the
    // controls.
    if (!this.serviceBound)
    {
      this.bindRequested = true;
      this.bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    this.updateControls();
  }

  /**
   * Picks the drawable and tint for each repeat mode: OFF uses the plain icon in inactiveColor,
   * ONE_TRACK uses the repeat-one icon in accentColor, and ALL_TRACKS uses the plain icon in
   * accentColor. The tint set after the switch replaces the one set inside the ALL_TRACKS case.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    // Set the color of the repeat icon's tint
    final ImageView toggleRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (toggleRepeat == null) {
      return;
    }
    int color;
    switch (mode) {
      case OFF:
        toggleRepeat.setImageDrawable(
          this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        toggleRepeat.setImageDrawable(
          this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        toggleRepeat.setImageDrawable(
          this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        toggleRepeat.setColorFilter(
          ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      // Covers any other enum constant; it is tinted inactive and returns before the shared tint
      // line.
      default:
        toggleRepeat.setImageDrawable(
          this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        toggleRepeat.setColorFilter(
          inactiveColor,
          PorterDuff.Mode.SRC_IN);
        return;
    }
    toggleRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies a repeat mode everywhere it is held: the service, the activity playlist, the icon and
   * the REPEAT_MODE preference. commit writes synchronously, so getRepeatMode reads the new value
   * right away. A null or empty message, as the options menu passes, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * SEQUENTIAL swaps back to the plain shuffle drawable in inactiveColor; SHUFFLE keeps whatever
   * drawable is set and only takes the accent tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    // Set the color of the shuffle icon's tint
    final ImageButton toggleShuffle =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (toggleShuffle == null)
      return;
    int color;
    switch (mode)
    {
      case SEQUENTIAL:
        toggleShuffle.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        toggleShuffle.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        toggleShuffle.setColorFilter(
          inactiveColor,
          PorterDuff.Mode.SRC_IN);
        return;
    }
    toggleShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The activity playlist is shuffled first. The service's playlist then takes the same mode but
   * is shuffled again only when its order differs from the activity's, so a service list already
   * in the activity's order keeps that order. The mode is then stored under PLAYLIST_MODE with a
   * synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * False whenever the service or the activity playlist is missing. It is also false when another
   * instance's playlist is playing, which keeps this screen's controls and receivers from acting
   * on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null &&
      this.playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Shows exactly one of play or pause. Playback of a different playlist counts as not playing
   * here. Both views are found once and cached in their fields.
   */
  private void updatePlayButtons(boolean isPlaying)
  {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Re-finds the seek bar each call because onStop nulls it. With no service, or a service playing
   * another list, everything resets to 0:00 and the no-track text and the rows are redrawn.
   * Otherwise, once prepared, it loads duration and position, restarts the per-second updater
   * while playing and installs the seek listener.
   */
  private void updateControls()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar == null)
    {
      return;
    }
    // This branch also stops the blinking and refreshes row highlights, since no row of this list
    // is active.
    if (this.audioService == null || !isPlayingThisPlaylist())
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      this.updatePlayButtons(false);
      this.setCurrentTime("0:00");
      this.setTotalTime("0:00");
      this.setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.isPrepared())
      {
        this.seekBar.setMax(this.audioService.getDuration());

        // The service's now-playing text replaces the title only when the view is not cached, no
        // status was set, or the no-track text is showing, so an error or other message set
        // earlier stays.
        if (this.trackTitleView == null ||
            this.statusText == null ||
            this.statusText.equals(getString(R.string.no_track)))
        {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int currentTime = this.audioService.getCurrentPosition();
        // getCurrentPosition reports -1 when no position is known; the bar and label then fall
        // back to 0 and 0:00.
        if (currentTime != -1)
        {
          this.seekBar.setProgress(currentTime);
          String currentTimeText = TimeFormatter.format(currentTime);
          this.setCurrentTime(currentTimeText);
        }
        else
        {
          this.seekBar.setProgress(0);
          this.setCurrentTime("0:00");
        }
        int totalTime = this.audioService.getDuration();
        String totalTimeText = "0:00";
        if (totalTime != -1) {
          totalTimeText = TimeFormatter.format(totalTime);
        }
        this.setTotalTime(totalTimeText);
        if (this.audioService.isPlaying()) {
          // Posts one updater run a second later. progressUpdater keeps reposting itself only
          // while playback continues.
          this.seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onProgressChanged(
            SeekBar seekBar,
            int progress,
            boolean fromUser) {
          // Only drags by the user act here, since fromUser is false for setProgress calls from
          // the updater. The time label follows the thumb even when this list is not the one
          // playing, but only the playing list is seeked.
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });
      this.updatePlayButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
   * saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row rather than a pixel offset, along with the playlist's
   * player state and current index. Called from onPause and before a manual refresh.
   */
  private void saveListPosition()
  {
    if (this.layoutManager == null)
    {
      return;
    }
    // Saves the first completely visible item rather than a scroll offset
    int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 is returned when no row is fully visible, for example on an empty list; 0 is stored
    // instead.
    if (pos == -1) {
      pos = 0;
    }
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", pos);
        if (playlist != null) {
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * do/while(false) lets break end the method early. Example: title "T", artist "A", year "Y"
   * gives "T (A, Y)". With no title, only the uri is used and metadata is ignored.
   */
  private String describeItem(AudioItem item)
  {
    // Stays empty when the item is null, or has no title and no uri; callers test for empty to
    // fall back to a label.
    String itemText = "";
    do
    {
      if (item == null)
        break;
      String title = item.title;
      if (title == null || title.length() == 0)
      {
        // Title not available, so use the uri instead
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          itemText = item.uri;
        }
        break;
      }
      // Use metadata title
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean isArtist =
        artist != null && artist.length() > 0;
      boolean isAlbum =
        album != null && album.length() > 0;
      boolean isYear =
        year != null && year.length() > 0;
      boolean hasMetadata =
        isArtist || isAlbum || isYear;
      if (hasMetadata)
      {
        // Only non-empty parts are joined, in the order artist, album, year. Title "T" with album
        // "B" and year "Y" but no artist gives "T (B, Y)", and year alone gives "T (Y)".
        title += " (";
        if (isArtist)
        {
          title += artist;
          if (isAlbum)
            title += ", " + album;
          if (isYear)
            title += ", " + year;
        }
        else if (isAlbum)
        {
          title += album;
          if (isYear)
            title += ", " + year;
        }
        else if (isYear)
        {
          title += year;
        }
        title += ")";
      }
      itemText = title;
      // A shareable link is appended after a space, so "T (A)" with link L becomes "T (A) L". The
      // title-less path above skips this step.
      if (item.hasShareableUrl())
      {
        if (itemText.length() > 0)
          itemText += " ";
        itemText += item.uri;
      }
    } while (false);

    // The text is wrapped in the listening_to resource string only when non-empty.
    return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
  }

  /**
   * Bridges the binder to the activity. It stores the service, refreshes controls, starts blinking
   * if this list is paused, then reconciles playlists. If the service already holds a non-empty
   * copy of this list, the activity adopts the service's object so both share index and order. If
   * the service has none, it gets the activity's list. A different non-empty list in the service
   * is left alone. Finally any pending auto-play is run and the icons are redrawn.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // serviceRef is read through get(), which can return null, so later steps test audioService
      // again.
      audioService = (AudioService)binder.serviceRef.get();
      Audio193207.this.serviceBound = true;
      // Controls are updated before the playlist swap below; the adapter rebinding handles the row
      // display after the swap.
      Audio193207.this.updateControls();
      sEnabled = false;

      if (audioService != null && isPlayingThisPlaylist() &&
        audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // The service already holds this playlist, so use its copy
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            sEnabled = false;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        sEnabled = false;
        if (pendingAutoPlayTrack >= 0)
        {
          // Got an intent to start playing a track, do that now
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
          {
            playTrack(pendingAutoPlayTrack);
          }
          // The pending track is consumed whether or not it was played, so a later reconnect does
          // not replay it.
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons are redrawn from preferences after the sync, since the adopted service playlist
      // may carry other modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference, and playTrack rebinds on
      // its next call.
      serviceBound = false;
    }
  };

  /**
   * On connect it selects the cache file and then merges the activity-specific file into it, both
   * before any download or delete call is made through the service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      cacheService.selectCacheFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio193207_cache.dat");
      sEnabled = false;
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheObserver = null;
      sEnabled = false;
    }
  };

  // Makes the current time label blink while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and label once per second and reposts itself only while the service reports
   * playing. When the seek bar is gone, as after onStop, it does not repost, which ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getCurrentPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            Audio193207.this.setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            // A -1 position is passed to the seek bar, which clamps it to its minimum of 0.
            seekBar.setProgress(currentTime);
            Audio193207.this.setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        sEnabled = false;
      }
    }
  };

  /**
   * Receives the service's local broadcasts and updates the player UI. The playlist check discards
   * broadcasts meant for another instance's list.
   */
  public class AudioServiceReceiver
    extends    BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      // When receiving broadcasts from AudioService, if its
      // playlist doesn't match ours, don't process them further.
      // This can happen when multiple instances of this Activity
      // are running at the same time.
      if (!isPlayingThisPlaylist())
        return;

      if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
      {
        final String state =
          intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
        intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a PlaybackState constant name: valueOf throws on null or on an
        // unknown name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing shows the new title, switches to the pause button and resets the position,
          // before any duration is known.
          case Preparing:
            if (audioService != null)
              Audio193207.this.setTrackTitle(
                audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // The seek bar may have been nulled in onStop, so it is looked up again. A title other
          // than the no-track text is cleared to blank rather than reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              Audio193207.this.setTrackTitle("");
            break;
          case Playing:
            // Playing runs updateControls, which loads the duration and starts the per-second
            // updater.
            sEnabled = true;
            Audio193207.this.updateControls();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change rebinds the rows so each row's playing or paused marker follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
      {
        // The broadcast position defaults to 0 when the extra is missing; without a seek bar the
        // update is dropped.
        if (seekBar != null)
        {
          final int position =
            intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
          sEnabled = false;
      }
      else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        sEnabled = true;
        String nowPlayingText =
          intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track string. When the service is stopped and a real title
        // is showing, the title goes blank instead, matching the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else
        {
          if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
      {
        // A service error replaces the track title; a broadcast without a message changes nothing.
        final String errorMessage =
          intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio193207.this.setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      sEnabled = false;
    }
  }

  /**
   * Reconciles the cache service's records with the files on disk and with what the audio service
   * is playing, then tells the UI whether anything changed. The activity field must be set before
   * execute, since doInBackground reads the activity's playlist and services from a background
   * thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio193207 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist activityPlaylist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a bound cache service there is nothing to compare, and the result is
      // false so no redraw happens.
      if (activityPlaylist == null || activity.cacheService == null)
      {
        return Boolean.valueOf(changed);
      }

      boolean cachingEnabled = CachePreferences.isCacheEnabled();
      boolean dlEnabled = CachePreferences.isAutoDownloadEnabled();

      if (activity.audioService != null)
      {
        boolean isPlayingThisPlaylist =
          activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // When another playlist is playing, the current item is AudioItem.empty(), so no row of
        // this list is treated as the current track.
        AudioItem currentItem = (isPlayingThisPlaylist) ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
        int n = activity.playlist.size();
        // The loop checks isCancelled on each step, so onStop's cancel ends the scan early.
        for (int i = 0; i < n && !isCancelled(); ++i)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null)
            continue;
          String uri = item.uri;
          boolean currentTrack = item.isSameAs(currentItem);
          if (activity.cacheService.hasItem(uri))
          {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            // A record marked downloaded whose file is missing, or with caching switched off,
            // loses its downloaded flag.
            if (cacheItem.downloaded)
            {
              if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
              {
                // The cached file is gone from external storage
                activity.cacheService.setItemDownloaded(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
              {
                activity.cacheService.setItemDownloaded(uri, true);
              }
              else
              {
                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            CacheItem.CacheState state = cacheItem.state;

            // With auto-download on, queued items start downloading, except items that are not
            // downloadable or are live streams.
            if (dlEnabled && state == CacheItem.CacheState.QUEUED)
            {
              // Live streams can't be downloaded
              if (item.isDownloadable() && !item.type.isLiveStream())
              {
                activity.cacheService.startDownload(item.uri);
              }
            }
            else if ((state == CacheItem.CacheState.PLAYING ||
              state == CacheItem.CacheState.STREAMING) &&
              (!isPlayingThisPlaylist || !currentTrack))
            {
              activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }
          // The current track's state is copied from the service even when the cache has no record
          // for its uri. A state other than playing or paused leaves the record as it is.
          if (isPlayingThisPlaylist && currentTrack)
          {
            CacheItem.CacheState state;
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming())
              {
                state = CacheItem.CacheState.STREAMING;
              } else
                state = CacheItem.CacheState.PLAYING;
            }
            else if (activity.audioService.isPaused())
            {
              state = CacheItem.CacheState.PAUSED;
            }
            else
              continue;

            // Sync the current state with the cache service
            activity.cacheService.setItemState(uri, state);
            changed = true;
          }
        }
      }
      else
      {
        // The audio service isn't running
        int n = activity.playlist.size();
        for (int i = 0; i < n && !isCancelled(); ++i)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null)
            continue;
          String uri = item.uri;
          if (activity.cacheService.hasItem(uri))
          {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            if (cacheItem.downloaded)
            {
              if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                continue;
              activity.cacheService.setItemDownloaded(uri, false);
            }
            else
            {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                continue;
              if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                activity.cacheService.setItemDownloaded(uri, true);
              else
                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
            }
            changed = true;
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      Boolean result = (Boolean) obj;
      // Unboxes the result and redraws the rows only if something changed and the task was not
      // cancelled.
      if (!isCancelled() && result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED replace the activity playlist
   * with the manager's static current playlist, keep the current repeat and shuffle modes, sync
   * the service and redraw. NOT_LOADED starts an expansion, and an expansion error stops the
   * progress indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the swap: the new list goes to the service only when the service exists
        // and holds either no playlist or the same list this activity had.
        boolean playNow = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(Audio193207.this.playlist))) {
          playNow = false;
        }
        // The modes are read before the swap so the new list carries the settings already in use.
        Playlist.RepeatMode repeatMode = Audio193207.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio193207.this.getShuffleMode();
        Playlist otherPlaylist = Audio193207_PlaylistManager.getCurrentPlaylist();
        if (otherPlaylist != null)
        {
          Audio193207.this.playlist = otherPlaylist;
          Audio193207.this.playlist.repeatMode = repeatMode;
          Audio193207.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio193207.this.playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is written back through the manager; the EXPANDED branch skips this
          // because the expand request already asks the manager to save.
          saveList();
          if (playNow) {
            audioService.setPlaylist(Audio193207.this.playlist);
            audioService.startPosition = 0;
          }
          sEnabled = true;
          Audio193207.this.updateControls();
          sEnabled = false;

          if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
          sEnabled = false;
        }
      }
      else if ("com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playNow = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(Audio193207.this.playlist))) {
          playNow = false;
        }
        Playlist.RepeatMode repeatMode = Audio193207.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio193207.this.getShuffleMode();
        Playlist otherPlaylist = Audio193207_PlaylistManager.getCurrentPlaylist();
        if (otherPlaylist != null)
        {
          Audio193207.this.playlist = otherPlaylist;
          Audio193207.this.playlist.repeatMode = repeatMode;
          Audio193207.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio193207.this.playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playNow) {
            audioService.setPlaylist(Audio193207.this.playlist);
            audioService.startPosition = 0;
          }
          sEnabled = false;
        }
        // The progress indicator stops after an expansion even when the manager returned no
        // playlist.
        stopProgress();
      }
      else if ("com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String errorType = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
        if (errorType != null)
        {
          // valueOf throws on a STATUS value that is not a PlaylistStatus name; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(errorType);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands a newly loaded playlist to the audio service, keeping its current track
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // When the service's old list is the very object the activity held, it already shares index
    // and state, so only the player state is copied. A service list with a different playlist
    // identity makes this return early, and the service keeps its own list.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceOldPlaylist = audioService.getPlaylist();
      if (serviceOldPlaylist != null)
      {
        Playlist.prepare();
        if (!serviceOldPlaylist.isIdentical(this.playlist)) {
          if (!serviceOldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's index when its item still matches the service's current item.
          // Otherwise it searches the new list for the current item, first by item and then by
          // uri. For example, current item Y found at 5 in the new list gives index 5; Y not found
          // gives -1, which isValidIndex rejects.
          int currentIndex = serviceOldPlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
            !AudioItem.areSame(serviceOldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            // the current tracks differ, find the track to set as current
            AudioItem item = audioService.getCurrentItem();
            if (item == null) {
              currentIndex = -1;
            } else {
              currentIndex = newPlaylist.indexOf(item);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      // A service with no playlist at all reaches this line directly and simply gets the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Builds a row's menu. Each entry uses a group id for the action and the row index as its item
   * id, which onContextItemSelected decodes. Track info is offered only when the row has an item,
   * and the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(
    ContextMenu menu, int listItemIndex)
  {
    if (playlist == null || !playlist.isValidIndex(listItemIndex)) {
      return;
    }
    AudioItem item = this.playlist.getItem(listItemIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, listItemIndex, 0,
        R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, listItemIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, listItemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The group id chooses the action and the item id carries the row index. An item id of -1 goes
   * to the superclass. Groups 1 to 3 first make sure system settings are writable, asking for that
   * via the settings screen before moving to the storage permission. Groups 11 to 19 are cache and
   * playback actions, and group 6 opens track info.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {

      case 1: {
        if (ringtoneAllowed) {
          // Settings are already writable, so the storage step runs next; otherwise
          // onActivityResult resumes the chain after the settings screen returns.
          if (canWriteSettings()) {
            requestStoragePermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
          }
        }
        break;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
          } else {
            requestWriteSettingsPermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
          }
        }
        break;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
          } else {
            requestWriteSettingsPermission(ID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
          }
        }
        break;
      }
      case 4: {
        if (shareAllowed) {
          Intent share = null;
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
              // Use the item's metadata, if available
              String trackText = describeItem(ai);
              // describeItem gives empty text when the item has neither a title nor a uri, in
              // which case a generic label is shared.
              if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
              }
              share = new Intent("android.intent.action.SEND");
              share.setType("text/plain");
              share.putExtra("android.intent.extra.TEXT", trackText);
            } else {
              Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          if (share != null) {
            startActivity(share);
          }
        }
        break;
      }
      // Download-and-play. Live streams and items that are not downloadable are skipped.
      case 11: {
        if (this.playlist == null) {
          break;
        }
        AudioItem aitem = this.playlist.getItem(index);
        if (aitem == null || !aitem.isDownloadable() || aitem.type.isLiveStream()) {
          break;
        }
        // A fresh request code per call keeps each row's PendingIntent distinct, since
        // PendingIntents that differ only in extras would otherwise be treated as the same one and
        // share extras.
        int unique = RequestCodes.next();
        Playlist localPlaylist = this.playlist;
        String title = aitem.title;
        Intent i = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null,
          Audio193207.this, AudioService.class);
        i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
        i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
        if (localPlaylist != null) {
          i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", localPlaylist.id);
        }
        i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
          Audio193207_PlaylistManager.getPrefsPrefix());
        if (title != null && !title.isEmpty()) {
          i.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
        }
        // Lets the service reload the playlist if it was killed meanwhile
        Intent load = Audio193207_PlaylistManager.createLoadIntent(Audio193207.this,
          "Audio193207_playlist.json");
        // The load intent gets its own request code as well, so it does not collide with the play
        // intent's.
        i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(Audio193207.this, RequestCodes.next(), load, 0));
        PendingIntent pendingIntent =
          PendingIntent.getService(Audio193207.this,
            unique, i, 0);
        if (pendingIntent == null) {
          Toast.makeText(Audio193207.this,
            R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
          break;
        }
        // With a bound cache service the call goes straight to it; otherwise an explicit DOWNLOAD
        // intent with AUTOPLAY set carries the play intent to the service.
        if (cacheService != null)
        {
          cacheService.download(aitem.uri,
            false, true, pendingIntent);
        }
        else
        {
          Intent autoDlIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
          autoDlIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", aitem.uri);
          autoDlIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
          autoDlIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
          startService(autoDlIntent);
        }
        // Analytics
        getEventName();
        getString(R.string.Audio193207_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193207");
        break;
      }
      case 12: {
        if (this.playlist == null) {
          break;
        }
        AudioItem aitem = this.playlist.getItem(index);
        if (aitem == null || !aitem.isDownloadable() || aitem.type.isLiveStream()) {
          break;
        }
        // Download without playing; the same downloadable and not-live rule applies.
        if (cacheService == null)
        {
          Intent dlIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", aitem.uri);
          dlIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
          this.startService(dlIntent);
        }
        else
        {
          cacheService.startDownload(aitem.uri);
        }
        break;
      }
      case 13: {
        // Cancelling needs a bound cache service; without one the request is dropped.
        if (this.playlist == null || cacheService == null) {
          break;
        }
        AudioItem aitem = this.playlist.getItem(index);
        if (aitem == null) {
          break;
        }
        cacheService.cancelDownload(aitem.uri);
        break;
      }
      case 14:
      case 15: {
        playTrack(index);
        // Analytics
        getEventName();
        getString(R.string.Audio193207_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193207");
        break;
      }
      // Pause and stop act only when the row is the current track of the list the service is
      // playing.
      case 16: {
        if (audioService != null && this.playlist != null &&
          this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
          this.playlist.isCurrentIndex(index))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          this.startService(pauseIntent);
        }
        break;
      }
      case 17: {
        if (audioService != null && this.playlist != null &&
          this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
          this.playlist.isCurrentIndex(index))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          this.startService(stopIntent);
        }
        break;
      }
      // Restart from the beginning. The current playing track is seeked to 0; any other row only
      // has its saved cache progress reset, which needs the cache service. The rows are redrawn
      // whenever something was reset.
      case 18: {
        if (audioService == null || this.playlist == null) {
          break;
        }
        boolean refresh = false;
        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
          this.playlist.isCurrentIndex(index))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null)
          {
            cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
          }
          refresh = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
          refresh = true;
        }
        if (refresh)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        if (this.playlist == null) {
          break;
        }
        AudioItem aitem = this.playlist.getItem(index);
        if (aitem == null) {
          break;
        }
        // Deletion works like downloading: a direct call when bound, otherwise a DELETE intent to
        // the cache service.
        if (cacheService == null) {
          Intent delIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
          delIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", aitem.uri);
          startService(delIntent);
        } else {
          cacheService.deleteItem(aitem.uri);
        }
        break;
      }
      case 6: {
        if (this.playlist == null) {
          break;
        }
        AudioItem aitem = this.playlist.getItem(index);
        if (aitem == null) {
          break;
        }
        // Stores the item for onPrepareDialog case 3, which starts the lookup once the progress
        // dialog opens.
        pendingItem = aitem;
        this.showDialog(3);
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Fills the info strings from a stream lookup. Metadata other than the TrackMetadata2.empty()
   * instance, compared by reference, adds the song title after a blank line and builds the status,
   * listener and bitrate lines; status 0 reads as offline. Artist, album and year are cleared so
   * their sections stay hidden for streams.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata2 metadata)
  {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata2.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        infoTitle = item.title + separator + separator + metadata.getSongTitle();
      } else {
        infoTitle = item.title;
      }
      shoutcastText = getString(metadata.status != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + separator + getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners)
        + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
        + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
        + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      infoTitle = item.title;
      shoutcastText = "";
    }
    infoShoutcast = shoutcastText;
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * Lookup callbacks can arrive off the UI thread, so dialog work is posted to the handler.
   * Pending state is cleared first so a cancel of the progress dialog no longer finds a task. The
   * posted run swaps the progress dialog for the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            setTrackInfo(item, metadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);

            final String eventLabel = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
            Analytics.logDetail("Audio", "Show Track Info", eventLabel);
          }
        });
    }
  }

  private boolean isNewHtml(String uri)
  {
    // A null uri counts as not new, so such a stream shows its info without a lookup.
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * False without a bound cache service or with an empty name; otherwise the service maps the name
   * to a path that is checked on disk.
   */
  private boolean cacheFileExists(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
      new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * The playlist goes to the manager through setCurrentPlaylist, not inside the intent. It must be
   * set before startService.
   */
  private void saveList() {
    Intent savePlaylistIntent = new Intent("com.solsarix.bible.luther.Audio193207.PlaylistManager.action.SAVE",
      null, this, Audio193207_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193207_playlist.json");
    Audio193207_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(savePlaylistIntent);
  }

  /**
   * maxAge in milliseconds goes to the manager with the load request. onCreate passes 0 when the
   * track info dialog was showing and one day otherwise, and onRestart passes one day.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadPlaylistIntent = new Intent("com.solsarix.bible.luther.Audio193207.PlaylistManager.action.LOAD",
      null, this, Audio193207_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193207_playlist.json");
    loadPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylistIntent);
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PREF_KEY_ACTIVITY, MODE_PRIVATE);
  }

  /**
   * These setters find their view once and cache it; onStop nulls the title view so it is found
   * again.
   */
  private void setTotalTime(String sTotal)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(sTotal);
    }
  }

  private void setCurrentTime(String sCurrent) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(sCurrent);
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText is set even when the view is missing; updateControls and the broadcast handlers
    // compare it with the no-track text, and it is saved with the instance state.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Does nothing until the time label has been found, since there is then nothing to restore.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Any type other than the three RingtoneManager kinds throws IllegalArgumentException; the
   * callers only pass those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * The same listener serves both buttons and tells them apart by the button id.
   */
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create()
      .show();
  }

  /**
   * Remembers the request, then asks whether to open the system write-settings screen for this
   * package. The result comes back in onActivityResult under ID_ACTIVITY_WRITE_SETTINGS. Declining
   * or cancelling the dialog clears the pending request.
   */
  private void requestWriteSettingsPermission(final int type, final int index)
  {
    pendingRingtoneType = type;
    pendingItemIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClick =
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int button)
        {
          switch (button)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent permission = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
              permission.setData(Uri.parse("package:com.solsarix.bible.luther"));
              startActivityForResult(permission, ID_ACTIVITY_WRITE_SETTINGS);
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
            }
            break;
            default:{
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
            }
          }
        }
      };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(message, onClick, onCancel);
  }

  /**
   * With storage permission already granted (0 is PackageManager.PERMISSION_GRANTED), the ringtone
   * is set at once and the pending request is cleared. Otherwise the permission is requested,
   * after a rationale dialog when the platform asks for one. The request code is the ringtone
   * kind, which onRequestPermissionsResult decodes.
   */
  private void requestStoragePermission(final int permissionType, final int index)
  {
    pendingRingtoneType = permissionType;
    pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this,
      "android.permission.WRITE_EXTERNAL_STORAGE") !=
      0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClick =
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Audio193207.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                  pendingRingtoneType);
              }
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
              }
              break;
              default:{
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(message, onClick, onCancel);
      }
      else {
        ActivityCompat.requestPermissions(this,
          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
          permissionType);
      }
    }
    else
    {
      switch (permissionType)
      {
          case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
          case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
          default:
            break;
      }
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * With -1, the accent comes from the toolbar theme's text color; if that theme is missing, the
   * accent keeps its earlier value. The inactive tint is a secondary color derived from the
   * accent, or the accent itself without a toolbar theme. Play, pause, skip and time views take
   * the accent, while shuffle and repeat start inactive until their update methods run.
   */
  private void applyColors(int accentColor) {
    if (accentColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.accentColor = accentColor;
      }
    } else
    {
      this.accentColor = accentColor;
    }
    this.inactiveColor = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      this.inactiveColor = ThemeUtils.getSecondaryColor(
        ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }

    ImageView playArrow = (ImageView) findViewById(R.id.play);
    if (playArrow != null) {
      playArrow.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }
    TextView trackTimePassed = (TextView) findViewById(R.id.time_current);
    if (trackTimePassed != null) {
      trackTimePassed.setTextColor(this.accentColor);
    }
    ImageView skipPrevious = (ImageView) findViewById(R.id.prev);
    if (skipPrevious != null) {
      skipPrevious.setColorFilter(this.accentColor,
              PorterDuff.Mode.SRC_IN);
    }
    ImageView skipNext = (ImageView) findViewById(R.id.next);
    if (skipNext != null) {
      skipNext.setColorFilter(this.accentColor,
              PorterDuff.Mode.SRC_IN);
    }

    ImageView toggleShuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
    if (toggleShuffle != null)
      toggleShuffle.setColorFilter(
              inactiveColor,
              PorterDuff.Mode.SRC_IN);

    ImageView toggleRepeat =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (toggleRepeat != null)
      toggleRepeat.setColorFilter(
              inactiveColor,
              PorterDuff.Mode.SRC_IN);

    TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
    if (trackTimeTotal != null) {
      trackTimeTotal.setTextColor(this.accentColor);
    }
  }

  /**
   * Checks, in order: external storage mounted, a playlist, a valid row item, not a live stream,
   * and a phone radio (this last one only for TYPE_RINGTONE). Each failure shows a toast and
   * stops. Otherwise the item, the playlist folder and the type go to SetRingtoneService.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType) {

    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this,
        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(itemIndex)) {
      item = playlist.getItem(itemIndex);
    }
    if (item == null) {
      Toast.makeText(this,
        R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_live_stream,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }

    boolean hasPhoneService = hasPhoneService();
    if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      return;
    }

    Intent i = new Intent(this, SetRingtoneService.class);
    i.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
    i.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    i.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    this.startService(i);
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Before API 23 (M) there is no per-app write-settings permission, so writing counts as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasPhoneService()
  {
    // A null manager counts as having phone service; phone type 0 is
    // TelephonyManager.PHONE_TYPE_NONE, meaning no radio.
    TelephonyManager localTelephonyManager =
      (TelephonyManager) getSystemService("phone");
    return (localTelephonyManager == null) ||
      (localTelephonyManager.getPhoneType() != 0);
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the activity playlist to the service and plays its current index, or index 0
    // without a playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent i = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
        i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
        startService(i);
        // Analytics
        getEventName();
        getString(R.string.Audio193207_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193207");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this list it moves the track. Otherwise only the activity's current
      // index moves, and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this,
          audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this,
          audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle toggle flips between the two modes; the repeat toggle below cycles OFF,
      // ONE_TRACK, ALL_TRACKS and back to OFF.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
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

  /**
   * Inflates the control bar, wires the buttons and list, and restores dialog, title and progress
   * state from the saved bundle. It then takes a pending auto-play track, starts or builds the
   * playlist, routes volume keys to the music stream, loads the banner and applies colors. Service
   * binding is left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio193207_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);
      // When inflation yields no view, the stub is hidden so it takes no space.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }

    final ImageButton skipPrevious = (ImageButton) findViewById(R.id.prev);
    if (skipPrevious != null)
      skipPrevious.setOnClickListener(this);
    final ImageButton skipNext = (ImageButton) findViewById(R.id.next);
    if (skipNext != null)
      skipNext.setOnClickListener(this);

    ImageButton toggleShuffle =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (toggleShuffle != null)
      toggleShuffle.setOnClickListener(this);

    ImageButton toggleRepeat =
      (ImageButton) findViewById(R.id.indicator_repeat);
    if (toggleRepeat != null)
      toggleRepeat.setOnClickListener(this);

    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(Audio193207.this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    boolean showingTrackInfo = false;
    // A pending info lookup also counts as showing info, so the playlist is reloaded with maxAge 0
    // below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        showingTrackInfo = true;
      }

      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.infoYear = savedInstanceState.getString("TrackInfoYear");
      this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      String savedText = savedInstanceState.getString("StatusText");
      if (savedText != null) {
        setTrackTitle(savedText);
      }
      this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for an expected intent when coming from notification
    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      // The saved value wins over the intent extra, so a recreated activity does not replay a
      // track it already consumed.
      this.pendingAutoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
          : startingIntent.getIntExtra("AutoPlayTrack", -1));
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;

    // Playlist source. While the manager is loading or expanding, its broadcast brings the list.
    // When the list is expandable, it is loaded from the saved file. Otherwise it is built directly
    // from the resource arrays.
    boolean listLoaded = Audio193207_PlaylistManager.isLoadingOrExpanding(this);
    if (!listLoaded) {
      this.playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio193207_track_types, R.array.Audio193207_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // For example, maxAge is 0 when info was showing and DateUtils.DAY_IN_MILLIS (86,400,000
        // ms) otherwise.
        long maxAge = (showingTrackInfo || this.showingTrackInfo) ? 0L: DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name, modes and id here match expandPlaylist's builder, so both sources produce
        // playlists that isSamePlaylist can compare.
        builder.name = "Audio193207/playlist_13";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio193207_track_files,
          R.array.Audio193207_track_titles,
          R.array.Audio193207_track_descriptions,
          R.array.Audio193207_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshList();
      }
    } else {

      // On a fresh start while the manager is busy, expandability and the refresh action are
      // recomputed; after recreation the restored values are kept.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio193207_track_types, R.array.Audio193207_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // A running expansion shows the progress indicator now; if the menu is not built yet,
      // startProgress leaves it pending.
      if (Audio193207_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    // Set stream volume to take control of media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyColors(-1);
  }

  /**
   * Id 2 builds the track info dialog and keeps its view in trackInfoView for onPrepareDialog and
   * onSaveInstanceState. Id 3 builds an indeterminate progress dialog whose cancel stops the
   * lookup and discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int button) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface d) {
            // Cancelling with no running task leaves the dialog to the platform's own dismissal.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Each section is filled only when its text is non-empty and hidden otherwise; a missing
        // title falls back to the no-title text.
        if (showingTrackInfo &&
            (this.trackInfoView != null))
        {
          TextView infoTextView;
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.title_text);
          if (infoTextView != null) {
            String infoText = infoTitle;
            if (infoText == null || infoText.length() == 0) {
              infoText = getString(R.string.track_has_no_title);
            }
            infoTextView.setText(infoText);
          }

          View infoLabel = this.trackInfoView.findViewById(R.id.artist_heading);
          View infoDriver = this.trackInfoView.findViewById(R.id.artist_line);
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.artist_text);
          if (this.infoArtist != null &&
            this.infoArtist.length() > 0)
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.VISIBLE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.infoArtist);
              infoTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.GONE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
          infoLabel = this.trackInfoView.findViewById(R.id.album_heading);
          infoDriver = this.trackInfoView.findViewById(R.id.album_line);
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.album_text);
          if (this.infoAlbum != null &&
            this.infoAlbum.length() > 0)
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.VISIBLE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.infoAlbum);
              infoTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.GONE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
          infoLabel = this.trackInfoView.findViewById(R.id.year_heading);
          infoDriver = this.trackInfoView.findViewById(R.id.year_line);
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.year_text);
          if (this.infoYear != null &&
            this.infoYear.length() > 0)
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.VISIBLE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.infoYear);
              infoTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.GONE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
          infoLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          infoDriver = this.trackInfoView.findViewById(R.id.shoutcast_line);
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.infoShoutcast != null &&
            this.infoShoutcast.length() > 0)
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.VISIBLE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null)
            {
              infoTextView.setText(this.infoShoutcast);
              infoTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.GONE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
          infoLabel = this.trackInfoView.findViewById
            (R.id.description_heading);
          infoDriver = this.trackInfoView.findViewById
            (R.id.description_line);
          infoTextView = (TextView)
            this.trackInfoView.findViewById(R.id.description_text);
          if (this.infoDescription != null &&
            this.infoDescription.length() > 0)
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.VISIBLE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null)
            {
              infoTextView.setText(this.infoDescription);
              infoTextView.setVisibility(View.VISIBLE);

              // Restore the scroll position saved with the instance state
              final ScrollView scrollView =
                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling earlier would be clamped to the empty height.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, Audio193207.this.trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (infoLabel != null) {
              infoLabel.setVisibility(View.GONE);
            }
            if (infoDriver != null) {
              infoDriver.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
      // Starts the lookup for pendingItem each time the progress dialog is prepared. Live streams
      // use a stream status lookup, asset items read the asset file and other items read the file
      // at their uri. Each result path ends in showing dialog 2.
      case 3: {
        final AudioItem item = this.pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // Streams known to lack a status page skip the lookup and show with empty metadata.
            if (isNewHtml(item.uri))
            {
              pendingItem = item;
              StreamInfoTask streamInfoTask = new StreamInfoTask(
                new MediaCallbacks.Listener() {
                  @Override
                  public void onMetadata(TrackMetadata2 metadata) {
                    showTrackInfo(item, metadata);
                  }

                  @Override
                  public void onError(String streamUrl, int code) {
                    // A stream without a usable status page is not asked again.
                    if (code == StreamInfoTask.ERROR_BAD_PAGE ||
                      code == StreamInfoTask.ERROR_NO_PAGE) {
                      lastBadHtml = streamUrl;
                    }
                  }
                });
              pendingTask = streamInfoTask;
              streamInfoTask.execute(new String[] {item.uri});
            }
            else
              showTrackInfo(item, TrackMetadata2.empty());
            break;
          }
          pendingItem = item;
          MetadataCallback resultHandler = new MetadataCallback() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              // Runs on the UI thread. The file's tags fill artist, album and year; without tags
              // they stay empty.
              removeDialog(3);
              pendingTask = null;
              pendingItem = null;
              infoTitle = item.title;
              infoArtist = (metadata != null ? metadata.artist : "");
              infoAlbum = (metadata != null ? metadata.album : "");
              infoYear = (metadata != null ? metadata.year : "");
              infoShoutcast = "";
              infoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask localAssetInfoTask = new AssetInfoTask(resultHandler);
            pendingTask = localAssetInfoTask;
            try
            {
              String itemPath = item.uri;
              String folder = (playlist != null ? playlist.folder : null);
              // A non-empty playlist folder is put in front of the asset name; with no folder the
              // uri is used as is.
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemPath : itemPath;
              localAssetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            }
            catch (IOException localIOException)
            {
              // A missing asset still opens the info dialog with empty metadata, posted so the
              // progress dialog can finish showing before it is removed.
              localIOException.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(
                  new Runnable() {
                    @Override public void run()
                    {
                      removeDialog(3);
                      showTrackInfo(item, TrackMetadata2.empty());
                    }
                  });
              }
            }
            break;
          }
          FileInfoTask fileInfoTask = new FileInfoTask(resultHandler);
          pendingTask = fileInfoTask;
          fileInfoTask.execute(new String[] {item.uri});
        }
        else
        {
          // A null item dismisses the progress dialog and tells the user. The removal is posted, so
          // it runs after showDialog has finished.
          if (handler != null) {
            handler.post(
              new Runnable() {
              @Override public void run()
              {
                removeDialog(3);
                Toast.makeText(Audio193207.this, R.string.unable_to_get_track_info,
                  Toast.LENGTH_LONG).show();
              }
            });
          }
          Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
      }
      break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the settings screen: if writing is now allowed and a request is pending, the
    // storage step runs; otherwise the request is dropped.
    switch (requestCode)
    {
      case ID_ACTIVITY_WRITE_SETTINGS:
      {
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
            requestStoragePermission(pendingRingtoneType, pendingItemIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Each ringtone code sets the remembered row as that kind only on a grant. grantResults can be
   * empty when the request was interrupted, which counts as a denial. The pending request is
   * cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults)
  {
    switch (requestCode) {
      case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  @Override public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Share shows as an action with its icon when shareVisible is set and is removed otherwise.
   * Refresh stays only when the list can expand, and a progress start deferred earlier runs now
   * that refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);

      if (this.progressStartPending)
      {
        startProgress();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy()
  {
    // Stops any running lookup so its callback does not post dialogs to a finishing activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    if (blinker != null)
        blinker.stop();

    super.onDestroy();
  }

  /**
   * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int itemId;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else {
          itemId = R.id.shuffle_mode_on;
        }
        MenuItem setPlaylistMode = subMenu.findItem(itemId);
        if (setPlaylistMode != null) {
          setPlaylistMode.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem setRepeatMode = subMenu.findItem(itemId);
        if (setRepeatMode != null) {
          setRepeatMode.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    switch (item.getItemId())
    {
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
      {
        // The position is saved first so the rebuilt list can return to it.
        saveListPosition();
        expandPlaylist();

        // Analytics
        getEventName();
        getString(R.string.Audio193207_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio193207");
        Analytics.logDetail("Audio", "Refresh", null);
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.share:
      {
        String trackText = "";

        // With a prepared service the now-playing text is used, plus the current item's link.
        // Otherwise the activity's current item is described, and with neither a generic label is
        // used.
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track)))
          {
            trackText = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          // Append the link if the item has one
          if (currentItem != null && currentItem.hasShareableUrl())
          {
            if (trackText.length() > 0)
            {
              trackText += " ";
            }
            trackText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Use the item's metadata, if available
          trackText = describeItem(this.playlist.getCurrentItem());
        }

        if (trackText.length() == 0)
        {
          trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
        }

        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.TEXT", trackText);
        startActivity(share);
        break;
      }
      // These two set the mode but leave handled false, so the superclass also receives the item.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent i = new Intent(audioService.getStopAction(),
            null, this,
            audioService.getClass());
          this.startService(i);
        }
        break;
      }
      default:
        handled = false;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saving in onPause stores the scroll row and player state before the activity can be stopped
    // or killed.
    this.saveListPosition();
    this.retainingConfig = false;
  }

  /**
   * Only expandable lists are refreshed on return. A manager in the EXPANDED state triggers a new
   * expansion; a SAVED one triggers a load accepting a file up to one day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio193207_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
    // Called during a configuration change, so retainingConfig stays true only until the next
    // onPause.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The builder settings mirror the resource-built playlist in onCreate. The template goes to the
   * manager through setCurrentPlaylist before startService.
   */
  private void expandPlaylist()
  {
    // Sends the resource array ids to the manager, which builds the list into the template set
    // through setCurrentPlaylist. The manager saves the result to the same file loadPlaylist
    // reads, and the progress indicator starts at once.
    Intent i = new Intent(
      "com.solsarix.bible.luther.Audio193207.PlaylistManager.action.EXPAND",
      null, getApplicationContext(),
      Audio193207_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio193207/playlist_13";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio193207_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio193207_track_files);
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio193207_track_titles);
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio193207_track_descriptions);
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio193207_track_types);
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
      "Audio193207_playlist.json");
    // The playlist is saved after expanding so it can be loaded from there.
    i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    startProgress();
  }

  /**
   * Creates the adapter on first use, later only swaps in the new playlist, then scrolls to the
   * saved row. With a playlist and a service, it runs any pending auto-play under the same rule as
   * onServiceConnected: only a stopped service, or one paused on another list, changes tracks.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(
        this,
        this,
        this,
        this.playlist,
        R.layout.audio_list_row_audio193207));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if (this.playlist != null) {
      if (this.audioService != null) {
        if (this.pendingAutoPlayTrack >= 0) {
          boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          boolean canChangeTracks =
            this.audioService.isStopped() ||
            (this.audioService.isPaused() && !isCurrentPlaylist);
          if (canChangeTracks) {
            playTrack(this.pendingAutoPlayTrack);
          }
          // The pending track is cleared even when playback was refused, so it is tried only once.
          this.pendingAutoPlayTrack = -1;
        } else if (this.autoPlayPending) {
          boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          boolean canChangeTracks =
            this.audioService.isStopped() ||
            (this.audioService.isPaused() && !isCurrentPlaylist);
          if (canChangeTracks) {
            playTrack(0);
          }
        } else {
          // Nothing is pending, so autoPlayPending is left as it is.
          return;
        }
        this.autoPlayPending = false;
      }
    }
  }

  /**
   * The stored preference wins. The playlist, the service and then SEQUENTIAL are used only when
   * no preferences object is available.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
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

  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String saved = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // A stored value that is not a ShuffleMode name makes valueOf throw; a missing one defaults
      // to SEQUENTIAL.
      return Playlist.ShuffleMode.valueOf(saved);
    }
    return null;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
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

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String saved = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // A stored value that is not a RepeatMode name makes valueOf throw; a missing one defaults
      // to OFF.
      return Playlist.RepeatMode.valueOf(saved);
    }
    return null;
  }

  private void stopProgress()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressStartPending = false;
  }

  /**
   * Expands the refresh action view as a progress indicator. Without the menu item the request is
   * remembered, and onCreateOptionsMenu starts it later.
   */
  private void startProgress()
  {
    // Remember to start once the refresh action exists
    boolean isPending = true;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      isPending = false;
    }
    this.progressStartPending = isPending;
  }

  @Override
  public void onStart()
  {
    // Binds the audio and cache services once per start, registers the three local receivers, and
    // shows the idle controls until the connection arrives.
    super.onStart();

    this.streamMode = PodcastPreferences.getPlayerType(this);
    // bindRequested is set before the connection arrives, so a second onStart in between does not
    // bind twice.
    if (!this.serviceBound && !this.bindRequested)
    {
      this.bindRequested = true;
      Intent i = new Intent("com.solsarix.bible.luther.audio.action.START",
        null, this, AudioService.class);
      i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
      this.bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound beside it, so downloads and deletions go to it directly.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
        Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter(
          "com.solsarix.bible.luther.broadcast.STATE_CHANGED");
      audioFilter.addAction(
          "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
      {
        broadcastManager.registerReceiver(this.audioReceiver,
            audioFilter);
      }
    }

    if (this.ringtoneReceiver == null)
    {
      IntentFilter setRingtoneFilter = new IntentFilter(
          "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(this.ringtoneReceiver,
            setRingtoneFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter =
        new IntentFilter(
          "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
        "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
        "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
        "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
        "com.solsarix.bible.luther.Audio193207.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
      {
        broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }
    // Shows the idle state at once: with no connection yet, updateControls resets the seek bar and
    // title.
    updateControls();
  }

  @Override
  public void onStop() {

    // Saves an expandable list unless the manager is already saving or expanding it. It then
    // cancels the cache sync, unbinds, unregisters the receivers and drops the cached views so
    // later callbacks find them again.
    super.onStop();

    // An expandable list the manager is not already saving is saved before the activity leaves view.
    if (this.playlistExpandable && !Audio193207_PlaylistManager.isSavingOrExpanding(this))
    {
      saveList();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask =  null;
    }
    // The bind flag is captured before it is reset, so the cache connection is also unbound when
    // only a bind request was made this cycle.
    boolean bindsMade = this.bindRequested;
    if (this.serviceBound || this.bindRequested)
    {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound || bindsMade)
    {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver =  null;
    }
    if (this.ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver =  null;
    }
    if (this.playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver =  null;
    }

    // Dropping the seek bar also ends the progress updater's reposting, since it stops when no
    // seek bar is set.
    this.trackTitleView =  null;
    this.seekBar =  null;
    stopProgress();
  }

  @Override
  protected void onUserLeaveHint() {}

  private void showToast(String message)
  {
    if (this.toast == null)
    {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null)
    {
      this.toast.setText(message);
      this.toast.show();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // Saves the pending auto-play track, the pending info item, the dialog text and scroll, the
    // progress and refresh flags and the status text, so onCreate can rebuild the same screen.
    super.onSaveInstanceState(outState);
    outState.putInt("AutoPlayTrack", this.pendingAutoPlayTrack);

    if (this.pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // Save the scroll position of the track info dialog
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      final View scrollView =
        this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString ("TrackInfoTitle",
        this.infoTitle);
    outState.putString ("TrackInfoAlbum",
        this.infoAlbum);
    outState.putString ("TrackInfoArtist",
        this.infoArtist);
    outState.putString ("TrackInfoYear",
        this.infoYear);
    outState.putString ("TrackInfoShoutcast",
        this.infoShoutcast);
    outState.putString ("TrackInfoDescription",
        this.infoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
        this.progressStartPending);
    outState.putBoolean("NeedRefreshAction",
        this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
        this.playlistExpandable);
    outState.putString("StatusText",
        this.statusText);
  }
}
