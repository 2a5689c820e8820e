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
import android.content.res.AssetManager;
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
 * The activity is the adapter's row click listener and context menu creator, so a row tap ends in
 * onItemClick and a long press in onCreateItemContextMenu, where each menu item carries the row
 * index as its id.
 */
public class Audio193331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
   /**
    * Keys of the instance-state Bundle, written in onSaveInstanceState and read back in onCreate;
    * each key must match on both sides or the value comes back as its default.
    */
   private static final String LAST_BAD_7_HTML = "LastBad7Html";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATUS_TEXT = "StatusText";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   private static final String NEED_REFRESH = "NeedRefreshAction";
   private static final String START_PROGRESS = "StartProgressWhenActionReady";
   /**
    * Also the analytics category for track info events, and lower-cased it yields "audio_event" in
    * getEventName.
    */
   private static final String TAG = "Audio";

   private static boolean logEnabled =
      true;

   /**
    * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
    * "none".
    */
   private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

   /**
    * Managed dialog ids: the buffer dialog is an indeterminate progress dialog whose
    * onPrepareDialog branch starts the metadata fetch, and the info dialog shows the collected
    * fields.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_BUFFER = 3;

   /**
    * The running metadata task; the progress dialog's cancel and onDestroy cancel it, and
    * showTrackInfo or a failed asset open clear it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * True while the info dialog is open; set when it is shown, cleared by its OK button or cancel,
    * and saved across recreation. It gates both the scroll capture in onSaveInstanceState and the
    * field filling in onPrepareDialog.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
    * reapplied with a post in onPrepareDialog; 0 for a freshly filled dialog.
    */
   int trackInfoScrollY;
   /**
    * Fields shown by the info dialog. A null or empty value hides its heading, separator and text
    * in onPrepareDialog, and all of them are saved in the instance state so the dialog content
    * survives recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata is being fetched. It is saved as a parcelable, and when onCreate finds
    * one it passes a max age of 0 to loadPlaylist.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Stream url whose status page was reported bad or missing, so isNewTrackHtml skips the network
    * for it next time. It is volatile because the stream task's error callback writes it while the
    * UI thread reads it.
    */
   volatile String lastBadTrackHtml;

   /**
    * Keys in the activity's own getPreferences file, all written by saveListPosition;
    * restoreListPosition reads LIST_INDEX back.
    */
   private static final String LIST_INDEX = "listIndex";

   private static final String CURRENT_TRACK = "currentTrack";
   private static final String PLAYER_STATE = "playerState";

   /**
    * Passed to TrackLabels.getLabel for the fallback share text when no track description can be
    * built.
    */
   int lastTrackIndex = -1;

   /**
    * The activity's playlist. When the service already holds a playlist judged the same,
    * onServiceConnected replaces this with the service's instance so both share one object.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private boolean retainingConfig;
   /**
    * When set, onServiceConnected starts track 0, and refreshPlaylistView does so if the service
    * is stopped or paused on another playlist; both then clear it.
    */
   private boolean playlistUpdatePending;
   /**
    * Track to start automatically, from the launch intent's "AutoPlayTrack" extra or the saved
    * state; -1 means none. onServiceConnected or refreshPlaylistView consumes it once both service
    * and playlist exist, and resets it to -1 even when the track is not started.
    */
   private int autoPlayTrackIndex = -1;
   /**
    * The last text given to setTrackTitle, kept even when the title view is absent. It is compared
    * with the no_track string to decide whether the title may be overwritten or blanked, and saved
    * across recreation.
    */
   private String statusText;
   private PendingTask pendingAsyncTask;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * bindRequested is set before bindService, so a second onStart does not bind again before
    * onServiceConnected sets serviceBound; onStop unbinds when either is set and clears both.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   private AudioService audioService;
   private boolean cacheBound;
   private CacheSyncTask cacheTask;
   private AudioCacheService cacheService;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private boolean playlistExpandable;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh animation requested before the options menu exists; onCreateOptionsMenu
    * starts it once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set when the playlist is expandable.
    */
   private boolean needRefreshAction;
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * These flags gate both which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on them; ringtone, notification and alarm start off, share on.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Phase of the paused-time blink, flipped on each tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so it posts to the main thread; the metadata task callbacks use it
    * before touching dialogs, fields and views.
    */
   private final Handler handler = new Handler();

   /**
    * Local broadcast actions and extras. The filter built in onStart and the extras read in
    * AudioServiceReceiver must use the sender's exact strings, and EXTRA_TRACK_INDEX and
    * EXTRA_PLAYER_TYPE also go out in intents this activity sends to the service.
    */
   private static final String BROADCAST_STATE_CHANGED = "com.solsarix.bible.luther.broadcast.STATE_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.solsarix.bible.luther.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.solsarix.bible.luther.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_ERROR = "com.solsarix.bible.luther.broadcast.ERROR";
   private static final String EXTRA_STATE = "com.solsarix.bible.luther.extra.STATE";
   private static final String EXTRA_PLAYER_TYPE = "com.solsarix.bible.luther.extra.PLAYER_TYPE";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_SEEK_POSITION = "com.solsarix.bible.luther.extra.SEEK_POSITION";
   private static final String EXTRA_ERROR_MESSAGE = "com.solsarix.bible.luther.extra.ERROR_MESSAGE";
   private static final String EXTRA_TRACK_INDEX = "com.solsarix.bible.luther.extra.TRACK_INDEX";
   /**
    * Receives the playback service once bound, reconciles its playlist with this activity's and
    * then runs any pending start request.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
         // steps below still test audioService for null before using it.
         audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         // updateControls runs before the playlist reconciliation, so the controls first show
         // whatever the service was already playing.
         updateControls();
         // When the service is paused on this playlist the current time starts blinking, as it
         // does on a Paused broadcast.
         if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinkTask != null) {
                  blinkTask.start();
               }
            }
         }
         if (playlist != null) {
            if (audioService != null) {
               Playlist audioServicePlaylist = audioService.getPlaylist();
               // An empty or missing service playlist is replaced with this activity's, starting
               // at position 0 with auto resume off.
               if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
               }
               else {
                  // For the same playlist the service's instance is adopted and the adapter
                  // rebound, so the current index and state shown in rows are the service's. A
                  // different playlist stays with the service and this activity keeps its own.
                  if (playlist.isSamePlaylist(audioServicePlaylist)) {
                     playlist = audioServicePlaylist;
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                     }
                  }
               }
               if (autoPlayTrackIndex >= 0) {
                  // Java binds && tighter than ||, so this reads: stopped, or paused on a
                  // different playlist. A track playing, or paused on this playlist, is left
                  // alone, and the request is dropped either way.
                  if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                     playTrack(autoPlayTrackIndex);
                  }
                  autoPlayTrackIndex = -1;
                  playlistUpdatePending = false;
               }
               else {
                  if (playlistUpdatePending) {
                     playTrack(0);
                     playlistUpdatePending = false;
                  }
               }
            }
         }
         // The icons come from getShuffleMode and getRepeatMode, which prefer the stored
         // preferences over the playlist or service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // The shared cache file is selected before mergeAndDelete is called with this activity's
         // own cache file name.
         cacheService.selectCacheFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio193331_cache.dat");
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         pendingAsyncTask = null;
      }
   };
   /**
    * Toggles the current time view on each tick; started when playback is paused on this playlist
    * and stopped through stopBlink. Example: with blinkVisible false the first tick hides the view
    * and sets the flag, and the next tick shows it again.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Leaves the time visible after stopping, whatever phase the blink was in; with no time view
    * yet, nothing is stopped.
    */
   private void stopBlink() {
      if (blinkTask != null && currentTimeView != null) {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Expands the refresh item's action view. Without a menu item yet, the request is stored in
    * startProgressWhenReady for onCreateOptionsMenu to replay.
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
    * Clears any deferred request too, so a menu created later does not start the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Re-reads the seek bar on each call because onStop drops the cached reference. With no service
    * or a service on another playlist, everything resets to 0:00 and no_track and the rows are
    * redrawn; otherwise the bar is sized to the track duration and positioned, and a progress
    * refresh is scheduled while audio plays.
    */
   private void updateControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !this.isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               // The service's now playing text replaces the title only when no title view is
               // cached, no status exists, or the status still reads no_track; playTrack clears
               // trackTitleView to force this. An error shown through setTrackTitle otherwise
               // stays.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  this.setTrackTitle(audioService.getNowPlayingText());
               }
               String posStr;
               int position = audioService.getCurrentPosition();
               // A position of -1 from the service means unknown and shows as 0:00 with the bar at
               // the start.
               if (position != -1) {
                  seekBar.setProgress(position);
                  posStr = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  posStr = "0:00";
               }
               this.setCurrentTimeText(posStr);
               duration = audioService.getDuration();
               String durStr;
               if (duration != -1) {
                  durStr = TimeFormatter.format(duration);
               }
               else {
                  durStr = "0:00";
               }
               this.setTotalTimeText(durStr);
               // progressUpdater takes over the once-a-second refresh from here.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // The listener is installed only while this playlist is held by the service. It seeks
            // only for user drags, so the setProgress calls made by the updaters cause no seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Moves the bar and time once a second and reposts itself only while the service plays; a
    * pause, a stop, or onStop's null seekBar ends the chain.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null && seekBar != null) {
            int position = audioService.getCurrentPosition();
            String posStr;
            if (position != -1) {
               seekBar.setProgress(position);
               posStr = TimeFormatter.format(position);
            }
            else {
               seekBar.setProgress(position);
               posStr = "0:00";
            }
            setCurrentTimeText(posStr);
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * The playlist travels through the manager's static current-playlist slot, so
    * setCurrentPlaylist must come before startService; the intent itself carries only the action
    * and the file name.
    */
   private void savePlaylist() {
      // Save the playlist
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193331.PlaylistManager.action.SAVE",
         null, this, Audio193331_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193331_playlist.json");
      Audio193331_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Builds share text: the title, then the non-empty artist, album and year joined by ", " in
    * parentheses, then the uri when the item has a shareable url; without a title only the uri is
    * used. Example: title "Intro", no artist, album "Book", year "1912" and no shareable url gives
    * "Intro (Book, 1912)", which is then wrapped by listening_to.
    */
   private String buildTrackDescription(AudioItem item) {
      String msg = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String text = title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               text += " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  }
                  else {
                     if (hasYear) {
                        text += ", " + year;
                     }
                  }
               }
               else {
                  if (hasAlbum) {
                     text += album;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  }
                  else {
                     if (hasYear) {
                        text += year;
                     }
                  }
               }
               text += ")";
            }
            // The uri follows after a space; this branch requires a title, so the text is never
            // empty here.
            if (item.hasShareableUrl()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
            msg = text;
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               msg = item.uri;
            }
         }
      }
      // Without a title or url the empty text is returned, not wrapped in listening_to.
      return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
   }

   /**
    * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
    * PlaylistManagerReceiver fall back to expandPlaylist. Callers pass one day, 24 × 60 × 60 ×
    * 1000 = 86,400,000 ms, or 0.
    */
   private void loadPlaylist(long loadMaxDeltaMillisecs) {
      // Load the saved playlist if it is not older than the given age
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193331.PlaylistManager.action.LOAD",
         null, this, Audio193331_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193331_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxDeltaMillisecs);
      startService(intent);
   }

   /**
    * Can be called from a task callback, so all dialog and field work is posted to handler. The
    * task and pending item are cleared first, so the progress dialog's cancel no longer finds a
    * task to cancel.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_TRACK_INFO_BUFFER);
               String description = "";
               // Null, or the TrackMetadata2.empty() instance compared by reference, yields a
               // title-only dialog. Otherwise the song title goes two line breaks below the item
               // title and a five-line status block is built, where a non-zero status reads as
               // online.
               if (metadata == null || metadata == TrackMetadata2.empty()) {
                  trackInfoTitle = item.title;
               }
               else {
                  String eol = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                     + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                     + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                     + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                     + getString(R.string.metadata_bitrate, metadata.bitrate);
               }
               trackInfoShoutcast = description;
               // Artist, album and year are emptied so those dialog sections stay hidden for
               // streams.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               // The analytics detail records whether the stream url differs from the last one
               // whose status page failed.
               Analytics.logDetail(TAG, "Show Track Info", isNewTrackHtml(item.uri) ?
                  "Valid 7.html" :
                  "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Shuffle on is drawn in the full icon colour; sequential and any other mode reset the shuffle
    * drawable and use the dimmer indicator colour.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to this activity's playlist and to the service's, persists it and toasts the
    * message if one is given; the menu passes null, so only the shuffle button shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service playlist is shuffled separately only when it is not in the same order as
            // ours, which has just been shuffled.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }
      this.updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The enum name is stored, which loadShuffleMode turns back into the mode with
            // valueOf.
            editor.putString(PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showStatusToast(message);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the full icon
    * colour, OFF and any other mode in the indicator colour.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The service receives the mode even when it holds a different playlist; then the local
    * playlist, icon and preferences follow.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIcon(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showStatusToast(message);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; dismissing
    * with back runs only onCancel.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(onCancel)
         .create().show();
   }

   /**
    * A true argument is narrowed by isPlayingPlaylist, so audio from another playlist still shows
    * the play button here. Afterwards exactly one of play and pause is visible, when both views
    * exist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if (isPlaying) {
         isPlaying = isPlayingPlaylist();
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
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
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Example: after a failed status page for url U, asking again for U returns false and
    * showTrackInfo gets empty metadata without a network request; a null url also returns false.
    */
   private boolean isNewTrackHtml(String html) {
      if (html != null && !html.equals(lastBadTrackHtml)) {
         return true;
      }
      return false;
   }

   /**
    * Rotation of the default display, read in onCreate; -1 until then.
    */
   private int displayRotation =
      -1;

   /**
    * Stores the pending action and track, then asks the user to open the system write-settings
    * screen for this app; its return arrives in onActivityResult under
    * REQUEST_CODE_WRITE_SETTINGS. Declining or dismissing resets both pending values to -1.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                  Audio193331.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
            }
         },
         new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * The view is looked up lazily and cached; with no view, nothing is shown.
    */
   private void setTotalTimeText(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Distinguishes the write-settings screen's return from the storage permission requests, which
    * use the action codes 1 to 3.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   /**
    * -1 in either means no ringtone, notification or alarm action is waiting.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * A toolbarColor of -1 means take it from the theme: the toolbar theme's text colour becomes
    * the icon colour, or the current icon colour stays when no toolbar theme is set. The indicator
    * colour is the theme's secondary colour against the icon colour when a theme exists, else the
    * icon colour. Both are then applied to each control that is present.
    */
   private void applyThemeColors(int toolbarColor) {
      if (toolbarColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            iconColor = toolbarColor;
         }
      }
      else {
         iconColor = toolbarColor;
      }
      indicatorColor = iconColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(iconColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(iconColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(iconColor);
      }
   }

   /**
    * Starting colours until applyThemeColors runs: iconColor tints the buttons, title and times,
    * indicatorColor the inactive shuffle and repeat indicators.
    */
   private int iconColor =
      -536870913;
   private int indicatorColor =
      -536870913;

   /**
    * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not a
    * live stream, and that a ringtone request has telephony, toasting the first failure. Only then
    * does SetRingtoneService receive the item, the playlist folder and the sound type; its reply
    * reaches SetRingtoneReceiver.
    */
   private void setTrackAsSound(final int trackIndex, final int soundType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                  Toast.makeText(Audio193331.this, msg, Toast.LENGTH_LONG).show();
                  return;
               }
               else {
                  if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Audio193331.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }
                  else {
                     Intent intent = new Intent(Audio193331.this, SetRingtoneService.class);
                     intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
            }
            else {
               Toast.makeText(Audio193331.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(Audio193331.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
         Toast.makeText(Audio193331.this, msg, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Cached lazily like the total time view; the blink timer toggles this same view.
    */
   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   /**
    * Sets the playlist's current index, then takes the item from the adapter, so a missing adapter
    * or an index it has no item for stops here. With a service, the playlist is handed over and a
    * play intent carrying the index is started; trackTitleView is dropped so updateControls takes
    * the new now playing text. When not yet bound, the same intent is used to bind and the service
    * connection refreshes the controls instead.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioItem item = null;
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
         item = ((PlaylistAdapter) adapter).getItem(index);
      }
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
               audioService.getPlayAction(),
               null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
               bindRequested = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updateControls();
            }
         }
      }
   }

   /**
    * statusText is updated even when no view exists, so the saved state and the no_track checks
    * see the latest text.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int stringId = 0;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
      }
      return getString(stringId);
   }

   /**
    * TAG "Audio" lower-cased gives "audio_event".
    */
   private static String getEventName() {
      return TAG.toLowerCase() + "_event";
   }

   /**
    * Builds an empty playlist shell carrying the name, id and current shuffle and repeat modes and
    * passes it through the manager's static slot, while the intent carries the resource array ids
    * for files, titles, descriptions and types. The manager is asked to save after expanding;
    * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops the refresh animation started
    * here.
    */
   private void expandPlaylist() {
      // Expand the playlist
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193331.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio193331_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Audio193331/playlist_56";
      playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      String androidName = this.getClass().getName();
      // The class name is the playlist id, the same id onCreate gives the directly built playlist.
      playlistBuilder.id = androidName;
      Playlist playlistToExpand = playlistBuilder.build();
      Audio193331_PlaylistManager.setCurrentPlaylist(playlistToExpand);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193331_track_files);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193331_track_titles);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193331_track_descriptions);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193331_track_types);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193331_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Attaches an adapter on first use or rebinds it to the current playlist and restores the saved
    * scroll position. Then, with a service present, it runs any pending auto-play or
    * playlistUpdatePending start; without a service those requests wait for onServiceConnected.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
         adapter = new PlaylistAdapter(this,
            this, this, playlist, R.layout.audio_list_row_audio193331);
         recyclerView.setAdapter(adapter);
      }
      else {
         adapter = recyclerView.getAdapter();
         if (adapter != null) {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
         }
      }
      restoreListPosition();
      // A null playlist still gets an adapter and a scroll restore before returning.
      if (playlist == null) {
         return;
      }
      if (audioService != null) {
         boolean isCurrentPlaylist = false;
         if (autoPlayTrackIndex >= 0) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // The requested track is started only while the service is stopped, or is paused on a
            // different playlist. Playback of something else that is actively running is not
            // interrupted, but the request is still dropped.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else {
            // A pending update starts track 0 under the same condition; the flag is cleared below
            // in both branches.
            if (playlistUpdatePending) {
               isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                  playTrack(0);
               }
            }
            else {
               // With neither request pending, nothing else changes.
               return;
            }
         }
         playlistUpdatePending = false;
      }
   }

   /**
    * Hands a freshly loaded playlist to the service. Unless the service's playlist isIdentical to
    * this activity's, a service playlist that is not the same playlist as the loaded one leaves
    * the service untouched, and a same one has its playing position carried over to the loaded
    * copy.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isIdentical(playlist)) {
               if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               // The service's index is trusted only while its item still matches the service's
               // current item; otherwise that item is looked up in the loaded list, first as an
               // item and then by uri. Example: a service at index 3 playing an item now listed at
               // 5 yields 5; an item not found leaves -1 and the loaded index untouched.
               int servicePlaybackIndex = servicePlaylist.getCurrentIndex();
               if (servicePlaybackIndex == -1 || !AudioItem.areSame(
                  servicePlaylist.getItem(servicePlaybackIndex),
                  audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     servicePlaybackIndex = loadedPlaylist.indexOf(serviceItem);
                     if (servicePlaybackIndex == -1) {
                        servicePlaybackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else {
                     servicePlaybackIndex = -1;
                  }
               }
               if (loadedPlaylist.isValidIndex(servicePlaybackIndex)) {
                  loadedPlaylist.setCurrentIndex(servicePlaybackIndex);
               }
            }
            // The player state is copied whenever the service had a playlist, and the loaded list
            // then replaces the service's with its start position reset.
            loadedPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(loadedPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
    * playlist with the stored shuffle and repeat modes, sync it into the service and refresh the
    * list; NOT_LOADED falls back to expanding, and an ERROR stops the animation only when
    * expansion failed.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      // Playlist Manager Broadcasts
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playlistWasUpdated = false;
            if (audioService != null) {
               Playlist audioServicePlaylist = audioService.getPlaylist();
               // Decided before playlist is replaced: true when the service had no playlist or was
               // on the old one. It can only be true with a service present, so the setPlaylist
               // below runs only then.
               playlistWasUpdated = audioServicePlaylist == null ||
                  audioServicePlaylist.isSamePlaylist(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio193331_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A loaded playlist is saved again through the manager; the EXPANDED branch skips
               // this because expandPlaylist already sets SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (playlistWasUpdated) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateControls();
               if (audioService != null) {
                  if (isPlayingPlaylist()) {
                     if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                           blinkTask.start();
                        }
                     }
                  }
               }
            }
         }
         else {
            if ("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               expandPlaylist();
            }
            else {
               if ("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                  boolean playlistWasUpdated = false;
                  if (audioService != null) {
                     Playlist audioServicePlaylist = audioService.getPlaylist();
                     playlistWasUpdated = audioServicePlaylist == null ||
                        audioServicePlaylist.isSamePlaylist(playlist);
                  }
                  Playlist.RepeatMode repeatMode = getRepeatMode();
                  Playlist.ShuffleMode shuffleMode = getShuffleMode();
                  Playlist loadedPlaylist = Audio193331_PlaylistManager.getCurrentPlaylist();
                  if (loadedPlaylist != null) {
                     playlist = loadedPlaylist;
                     playlist.repeatMode = repeatMode;
                     playlist.shuffleMode = shuffleMode;
                     syncServicePlaylist(playlist);
                     refreshPlaylistView();
                     updateShuffleIcon(getShuffleMode());
                     updateRepeatIcon(getRepeatMode());
                     if (playlistWasUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                     }
                  }
                  // The animation stops even when the manager had no playlist to hand over.
                  stopRefreshAnimation();
               }
               else {
                  if ("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                     // Do nothing
                  }
                  else {
                     if ("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String stat = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                        if (stat != null) {
                           // valueOf throws IllegalArgumentException for a name that is not a
                           // PlaylistStatus constant.
                           PlaylistStatus status = PlaylistStatus.valueOf(stat);
                           switch (status) {
                              case ERROR_EXPANDING:
                                 // Expanding failed
                                 stopRefreshAnimation();
                                 break;
                              default:
                                 break;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's two actions; neither branch shows the
    * outcome.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Success notification -- currently unused
         }
         else {
            if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
               // Error notification -- currently unused
            }
         }
      }
   }

   /**
    * Mirrors playback broadcasts onto the controls; every broadcast is ignored unless the service
    * holds this activity's playlist, whether playing, paused or stopped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingPlaylist()) {
            return;
         }
         if (BROADCAST_STATE_CHANGED.equals(action)) {
            // State changed
            String stateName = intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // Preparing shows the new title with the pause button and a zeroed position, Playing
            // does a full updateControls, Paused starts the time blink, and Stopped zeroes
            // everything and blanks the title unless it already reads no_track.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTask != null) {
                     blinkTask.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlink();
                  if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Rows are redrawn after every state change so the per-row play state follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            if (BROADCAST_POSITION_CHANGED.equals(action)) {
               // Position changed
               if (seekBar != null) {
                  // The position defaults to 0 when the extra is missing.
                  int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else {
               if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                  // Now playing text changed
                  String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                  // Empty text shows no_track; non-empty text arriving while the service is
                  // stopped and a title is shown blanks the title instead, matching the Stopped
                  // handling.
                  if (nowPlayingText == null || nowPlayingText.length() == 0) {
                     nowPlayingText = getString(R.string.no_track);
                  }
                  else {
                     if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                     }
                  }
                  setTrackTitle(nowPlayingText);
               }
               else {
                  if (BROADCAST_TRACK_CHANGED.equals(action)) {
                     // Track changed
                  }
                  else {
                     if (BROADCAST_ERROR.equals(action)) {
                        // Error occurred
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null) {
                           // Errors reuse the title slot, and while the title view stays cached
                           // updateControls keeps them, since statusText no longer equals
                           // no_track.
                           setTrackTitle(errorMessage);
                        }
                     }
                  }
               }
            }
         }
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, Intent intent) {
      }
   }

   /**
    * Reconciles the cache service's records with files on disk and with the service's playback in
    * the background, and redraws the rows afterwards if any record changed. The activity field
    * must be set before execute, as doInBackground reaches the playlist and both services through
    * it; the loops stop early once the task is cancelled, which onStop does.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio193331 activity;

      @Override
      protected final Object doInBackground(final Object[] params) {
         boolean needUpdateDisplay = false;
         if (activity.playlist != null && activity.cacheService != null) {
            // With caching disabled, each downloaded record is treated as having no file.
            boolean canCache = CachePreferences.isCacheEnabled();
            boolean startDownloading = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // For a playlist the service is not playing, AudioItem.empty() is used, so no item
               // counts as the current track.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = activity.playlist.size();
               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                  AudioItem item = activity.playlist.getItem(trackIndex);
                  if (item != null) {
                     String itemUrl = item.uri;
                     boolean isCurrenttrack = item.isSameAs(currentItem);
                     // For each item with a cache record: a downloaded flag is dropped when the
                     // file is gone or caching is off, and a record in DOWNLOADED state without
                     // the flag gets it back if its file exists, or is reset to NONE. A record
                     // with an empty file name counts as having no file.
                     if (activity.cacheService.hasItem(itemUrl)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                        if (cacheItem.downloaded) {
                           boolean isDownloaded = false;
                           if (canCache) {
                              boolean fileExists = false;
                              if (activity.cacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    fileExists = f.exists();
                                 }
                              }
                              if (fileExists) {
                                 isDownloaded = true;
                              }
                           }
                           if (!isDownloaded) {
                              activity.cacheService.setItemDownloaded(itemUrl, false);
                              needUpdateDisplay = true;
                           }
                        }
                        else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean isDownloaded = false;
                              if (canCache) {
                                 boolean fileExists = false;
                                 if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                       File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                       fileExists = f.exists();
                                    }
                                 }
                                 if (fileExists) {
                                    isDownloaded = true;
                                 }
                              }
                              if (isDownloaded) {
                                 activity.cacheService.setItemDownloaded(itemUrl, true);
                              }
                              else {
                                 activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                              }
                              needUpdateDisplay = true;
                           }
                        }
                        CacheItem.CacheState itemState = cacheItem.state;
                        // Queued items start downloading only with auto-download on, and only when
                        // downloadable and not live.
                        if (startDownloading && itemState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.startDownload(item.uri);
                           }
                        }
                        else {
                           // A record left PLAYING or STREAMING for anything other than the
                           // current track of this playlist is marked STOPPED.
                           if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)) {
                              if (!isCurrentPlaylist ||
                              !isCurrenttrack) {
                              // Item was stopped while not running
                              activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                              needUpdateDisplay = true;
                              }
                           }
                        }
                     }
                     // The current track's record follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused; a stopped service leaves it as it is.
                     if (isCurrentPlaylist && isCurrenttrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                           }
                           needUpdateDisplay = true;
                        }
                        else {
                           if (activity.audioService.isPaused()) {
                              activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                              needUpdateDisplay = true;
                           }
                        }
                     }
                  }
               }
            }
            else {
               // Without a playback service only the file checks run and playback states are left
               // alone.
               int trackCount = activity.playlist.size();
               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                  AudioItem item = activity.playlist.getItem(trackIndex);
                  if (item != null) {
                     String itemUrl = item.uri;
                     if (activity.cacheService.hasItem(itemUrl)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                        if (cacheItem.downloaded) {
                           boolean isDownloaded = false;
                           if (canCache) {
                              boolean fileExists = false;
                              if (activity.cacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    fileExists = f.exists();
                                 }
                              }
                              if (fileExists) {
                                 isDownloaded = true;
                              }
                           }
                           if (!isDownloaded) {
                              activity.cacheService.setItemDownloaded(itemUrl, false);
                              needUpdateDisplay = true;
                           }
                        }
                        else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean isDownloaded = false;
                              if (canCache) {
                                 boolean fileExists = false;
                                 if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                       File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                       fileExists = f.exists();
                                    }
                                 }
                                 if (fileExists) {
                                    isDownloaded = true;
                                 }
                              }
                              if (isDownloaded) {
                                 activity.cacheService.setItemDownloaded(itemUrl, true);
                              }
                              else {
                                 activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                              }
                              needUpdateDisplay = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService service = activity.cacheService;
            }
         }
         // Returned as a boxed Boolean that onPostExecute casts back.
         boolean result = needUpdateDisplay;
         return result;
      }
      @Override
      protected final void onPostExecute(final Object output) {
         Boolean result = (Boolean) output;
         // Nothing is redrawn after cancellation or when no record changed.
         if (!isCancelled() && result) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }
	/**
	 * Inflates the music controls, wires the buttons and list, and restores saved state, then
	 * picks how the playlist arrives. If the manager is idle, an expandable playlist is loaded,
	 * with expansion as the fallback, while a fixed one is built from the resource arrays at once;
	 * if the manager is busy, its result arrives through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio193331_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID, the inflated controls keep the id from their own layout.
         // applyColors looks them up by R.id.music_controls.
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
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean needMetadata = false;
		// Restore the activity's state
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastBadTrackHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
         pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingTrackInfoItem != null) {
            needMetadata = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
      }
      Intent intent = getIntent();
      if (intent != null) {
         // The saved value wins over the intent, so after recreation a request already consumed,
         // saved as -1, is not repeated from the launch intent.
         autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
               : intent.getIntExtra("AutoPlayTrack", -1));
         intent.getBooleanExtra("fromNotification", false);
      }
      playlistUpdatePending = false;
      // A load or expansion already under way is not restarted; its broadcast result arrives
      // through the receiver registered in onStart.
      if (!Audio193331_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio193331_track_types, R.array.Audio193331_track_files);
         if (playlistExpandable) {
            // Set refresh button enabled
            needRefreshAction = true;
            // Load the current playlist (may be saved copy of expanded one)
            long loadMaxDeltaMillisecs = 24 * 60 * 60 * 1000;
            // While the info dialog is shown or its metadata is pending, a max age of 0 is passed
            // instead of one day.
            if (showingTrackInfo || needMetadata) {
               loadMaxDeltaMillisecs = 0;
            }
            loadPlaylist(loadMaxDeltaMillisecs);
         }
         else {
            // Build the playlist from the resource arrays
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.name = "Audio193331/playlist_56";
            // addTracks returns the builder, which is reassigned before the remaining fields are
            // set.
            playlistBuilder = playlistBuilder.addTracks(this,
               R.array.Audio193331_track_files, R.array.Audio193331_track_titles, R.array.Audio193331_track_descriptions, R.array.Audio193331_track_types);
            playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            String androidName = this.getClass().getName();
            playlistBuilder.id = androidName;
            playlist = playlistBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // Only on first creation; a recreated activity already restored these flags from the
         // Bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193331_track_types, R.array.Audio193331_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio193331_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // The hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 takes the icon colour from the toolbar theme.
      applyThemeColors(-1);
	}


   /**
    * The dialog scroll is read from the live view only while the info dialog shows; otherwise no
    * scroll is saved and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The remaining auto-play index is saved, -1 once consumed, so recreation does not replay
      // the launch request.
      outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
      }
      outState.putString(LAST_BAD_7_HTML, lastBadTrackHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH, needRefreshAction);
      outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
	public void onResume() {
      super.onResume();
	}

	@Override
	public void onPause() {
      // Activity about to be paused
      super.onPause();
      // The list position is saved on each pause, so restoreListPosition returns to it after the
      // next playlist refresh.
      saveListPosition();
      retainingConfig = false;
	}

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Activity being restarted after configuration change
      retainingConfig = true;
      // retainingConfig marks a configuration change; onPause resets it.
      return super.onRetainCustomNonConfigurationInstance();
   }

   private static final String REPEAT_MODE = "REPEAT_MODE";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

   /**
    * One fixed preferences file holds the shuffle and repeat modes, apart from the getPreferences
    * file used for the list position.
    */
   private SharedPreferences getPrefs() {
      SharedPreferences prefs = null;
      prefs = getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }

   /**
    * loadRepeatMode defaults to OFF and so returns null only without a preferences object; the
    * playlist and then the service are consulted only in that case. A stored name that is not a
    * RepeatMode constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else {
            if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
            }
            else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return repeatMode;
   }

   /**
    * Same order for shuffle: the preferences defaulting to SEQUENTIAL, then the playlist, then the
    * service.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else {
            if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
            }
            else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         String repeat = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeat);
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         String shuffle = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
      }
      return shuffleMode;
   }

   /**
    * Reads the index saved by saveListPosition in this activity's getPreferences file, 0 when none
    * was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt(LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // The first fully visible row is stored; with none, NO_POSITION, the list restores to the
         // top. The playlist's state and current index go to the same file.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, listIndex);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

	/**
	 * Checks the submenu entry matching the current mode; any shuffle mode other than SEQUENTIAL
	 * checks "on", and any repeat mode other than the two named ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
      if (shuffle != null) {
         SubMenu shuffleMode = shuffle.getSubMenu();
         if (shuffleMode != null) {
            Playlist.ShuffleMode mode = this.getShuffleMode();
            MenuItem modeItem = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               modeItem = shuffleMode.findItem(R.id.shuffle_mode_off);
            }
            else {
               modeItem = shuffleMode.findItem(R.id.shuffle_mode_on);
            }
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      if (repeat != null) {
         SubMenu repeatMode = repeat.getSubMenu();
         if (repeatMode != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            MenuItem modeItem = null;
            switch (mode) {
               case ONE_TRACK:
                  modeItem = repeatMode.findItem(R.id.repeat_mode_single);
                  break;
               case ALL_TRACKS:
                  modeItem = repeatMode.findItem(R.id.repeat_mode_all);
                  break;
               default:
                  modeItem = repeatMode.findItem(R.id.repeat_mode_off);
                  break;
            }
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds both services and registers the three receivers once per start, then refreshes the
	 * controls. The receivers go through LocalBroadcastManager, so only broadcasts sent inside
	 * this app reach them.
	 */
	@Override
	public void onStart() {
      // Activity being started
      super.onStart();
      streamMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
            null, this, AudioService.class);
         intent.putExtra(EXTRA_PLAYER_TYPE, 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound beside it, so downloads and deletions go to it directly.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
         filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(BROADCAST_POSITION_CHANGED);
         filter.addAction(BROADCAST_TRACK_CHANGED);
         filter.addAction(BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // With no service yet, the controls show the reset state until onServiceConnected refreshes
      // them.
      updateControls();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache task, unbinds, unregisters the receivers and drops cached views; the null seekBar also
	 * ends progressUpdater's chain.
	 */
	@Override
	public void onStop() {
      // Activity no longer visible
      super.onStop();
      if (playlistExpandable && !Audio193331_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // bindRequested is captured before it is cleared, so the cache connection, bound together
      // with the playback one, is also unbound when only a request was pending.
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
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The next updateControls or setTrackTitle looks these views up again.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED triggers a new expansion and SAVED
	 * a reload of a copy up to one day old; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
      // Activity being restarted from stopped state
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio193331_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else {
            if (status == PlaylistStatus.SAVED) {
               long loadMaxDeltaMillisecs = 24 * 60 * 60 * 1000;
               loadPlaylist(loadMaxDeltaMillisecs);
            }
         }
      }
	}

	/**
	 * Stops the blink and any metadata task and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
      if (blinkTask != null) {
         blinkTask.stop();
      }
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
	}

   /**
    * Share is forced into the toolbar with its icon when enabled and removed otherwise. Refresh is
    * kept only when needRefreshAction is set, and a deferred refresh animation starts here once
    * the item exists; without refresh the item reference is cleared, so startRefreshAnimation
    * defers again.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // Show the share action only when enabled
      if (shareActionEnabled) {
         MenuItem shareAction = menu.findItem(R.id.share);
         if (shareAction != null) {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareAction != null) {
               shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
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
      // The inflated menu is passed on to the superclass's createOptionsMenu.
      return super.createOptionsMenu(menuInflater, menu);
	}
	
	/**
	 * Handled items return true. The shuffle choices leave handled false, so they also reach the
	 * superclass, and the repeat choices count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      boolean handled = false;
      switch (itemId) {
         case R.id.goto_current_track:
            {
               // goto_current_track only reports that there is no current track.
               String msg = getString(R.string.no_current_track);
               Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               handled = true;
            }
            break;
         case R.id.refresh:
            {
               // The list position is saved before expansion so the rebuilt list can scroll back
               // to it.
               saveListPosition();
               expandPlaylist();
               getEventName();
               getString(R.string.Audio193331_activity_title);
               Analytics.trackEvent("Audio", "Refresh", "Audio193331");
               Analytics.logDetail("Audio", "Refresh", null);
            }
            handled = true;
            break;
         case R.id.share:
            {
               String msg = "";
               // A prepared service's now playing text and shareable url are used even if it holds
               // another playlist; otherwise the playlist's current track is described, and an
               // empty result falls back to a label from TrackLabels.
               if (audioService != null && audioService.isPrepared()) {
                  String trackTitle = audioService.getNowPlayingText();
                  if (trackTitle != null && trackTitle.length() > 0 &&
                     !trackTitle.equals(getString(R.string.no_track))) {
                     msg = getString(R.string.listening_to, trackTitle);
                  }
                  AudioItem item2 = audioService.getCurrentItem();
                  if (item2 != null && item2.hasShareableUrl()) {
                     if (msg.length() > 0) {
                        msg += " ";
                     }
                     msg += item2.uri;
                  }
               }
               else {
                  if (playlist != null) {
                     if (playlist.getCurrentIndex() != -1) {
                        msg = buildTrackDescription(playlist.getCurrentItem());
                     }
                  }
               }
               if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
               }
               Intent intent = new Intent(Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, msg);
               startActivity(intent);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Handle repeat mode selection
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            // Stop counts as handled even without a service.
            handled = true;
            break;
         default:
            break;
      }
      if (!handled) {
         // Invoke the superclass to handle built-in menu options
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
	}

   /**
    * The row index comes from the item id and the action from the group id. Sound actions pass
    * through write-settings and storage permissions before setTrackAsSound runs; cache actions
    * call the bound cache service directly or fall back to intents; pause, stop and start over act
    * on the service only when the row is the current track of the playlist it holds.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int index = item.getItemId();
      if (index == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      switch (groupId) {
         case 1:
            // Set track as ringtone
            if (ringtoneMenuEnabled) {
               // Without write-settings access the settings screen comes first, and
               // onActivityResult then continues with requestStoragePermission.
               if (canWriteSettings()) {
                  requestStoragePermission(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         case 2:
            // Set track as notification sound
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         case 3:
            // Set track as alarm sound
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         case 4:
            // Share track
            if (shareMenuEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     String msg = buildTrackDescription(trackItem);
                     // An item without title or uri falls back to the TrackLabels label, as the
                     // share menu does.
                     if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else {
                     String msg = getString(R.string.error_could_not_get_selected_item);
                     Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  String msg = getString(R.string.error_no_playlist);
                  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 11:
            // Download track and play it when done
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);
               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  // Two PendingIntents are built: a play intent for the audio service carrying the
                  // index, playlist id, manager prefix, title and a load intent, and that load
                  // intent for the playlist manager. Each gets its own request code from
                  // RequestCodes.next(), and the play intent is handed over with the download
                  // request.
                  int cancelRequestCode = RequestCodes.next();
                  Playlist pl = playlist;
                  String title = trackItem.title;
                  Intent playIntent = new Intent(
                     "com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                  playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                  if (pl != null) {
                     playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", pl.id);
                  }
                  playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio193331_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio193331_PlaylistManager.createLoadIntent(
                     this, "Audio193331_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                  playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  PendingIntent pendingPlayIntent = PendingIntent.getService(this, cancelRequestCode, playIntent, 0);
                  if (pendingPlayIntent != null) {
                     // The bound cache service is called directly; without it the download request
                     // goes through startService with the same uri and play intent.
                     if (cacheService != null) {
                        cacheService.download(trackItem.uri, false, true, pendingPlayIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent(
                           "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getString(R.string.Audio193331_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio193331");
                  }
                  else {
                     String msg = getString(R.string.error_unable_to_start_audio_service);
                     Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            // Cache track
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);
               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.startDownload(trackItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent(
                        "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", trackItem.uri);
                     downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            // Cancel caching of track
            if (playlist != null) {
               if (cacheService != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
            }
            break;
         case 14:
         case 15:
            // Play track
            playTrack(index);
            getEventName();
            getString(R.string.Audio193331_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193331");
            break;
         case 16:
            // Pause
            if (audioService != null) {
               boolean isPlaylistPlaying = false;
               if (playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                     // The action applies only when this row is the current track of the playlist
                     // the service holds; otherwise nothing happens.
                     isPlaylistPlaying = playlist.isCurrentIndex(index);
                  }
               }
               if (isPlaylistPlaying) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(
                     audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17:
            // Stop
            if (audioService != null) {
               boolean isPlaylistPlaying = false;
               if (playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                     isPlaylistPlaying = playlist.isCurrentIndex(index);
                  }
               }
               if (isPlaylistPlaying) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(
                     audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 18:
            // Start over
            boolean resetPlaystate = false;
            // Start over: the current track seeks to 0 and its stored progress resets, while
            // another row only has its stored progress reset, which needs the cache service. Rows
            // are redrawn when either happened.
            if (audioService != null) {
               boolean isPlaylistPlaying = false;
               if (playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                     isPlaylistPlaying = playlist.isCurrentIndex(index);
                  }
                  if (isPlaylistPlaying) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                     }
                     resetPlaystate = true;
                  }
                  else {
                     if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        resetPlaystate = true;
                     }
                  }
                  if (resetPlaystate) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;
         case 19:
            // Delete cache item
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);
               if (trackItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteItem(trackItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent(
                        "com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", trackItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         case 6:
            // Track Info
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);
               if (trackItem != null) {
                  // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                  // starts the actual fetch.
                  pendingTrackInfoItem = trackItem;
                  showDialog(DIALOG_TRACK_INFO_BUFFER);
               }
            }
            break;
         // The track index for this menu comes from the item id and the action comes from the
         // group id; onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6 this way. Any group not
         // listed here goes to the superclass, which then decides the return value.
         default:
            // It's not a menu we recognize here, so let parent handle it.
            return super.onContextItemSelected(item);
      }
      // We've handled this.
      return true;
   }

   /**
    * For the info dialog, each of artist, album, year, status block and description shows its
    * heading, separator and text only when non-empty, and the saved scroll is reapplied after
    * layout. For the progress dialog the metadata fetch starts: stream status for a live stream
    * whose url has not failed before, tag reading from an asset or a file otherwise. Results come
    * back through showTrackInfo or onMetadataLoaded, which remove the progress dialog and show the
    * info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  // A null or empty title shows track_has_no_title instead.
                  if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                     titleView.setText(getString(R.string.track_has_no_title));
                  }
                  else {
                     titleView.setText(trackInfoTitle);
                  }
               }
               View trackInfoLine;
               View trackInfoEntry;
               TextView trackInfoText;
               // Track Artist
               trackInfoEntry = trackInfoView.findViewById(R.id.artist_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
               trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.GONE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.GONE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
               else {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setText(trackInfoArtist);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               // Track Album
               trackInfoEntry = trackInfoView.findViewById(R.id.album_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.album_line);
               trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.GONE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.GONE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
               else {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setText(trackInfoAlbum);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               // Track Year
               trackInfoEntry = trackInfoView.findViewById(R.id.year_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.year_line);
               trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() == 0) {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.GONE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.GONE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
               else {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setText(trackInfoYear);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               // Shoutcast Metadata
               trackInfoEntry = trackInfoView.findViewById(R.id.shoutcast_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
               trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.GONE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.GONE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
               else {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setText(trackInfoShoutcast);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               // Track Description
               trackInfoEntry = trackInfoView.findViewById(R.id.description_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.description_line);
               trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.GONE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.GONE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
               else {
                  if (trackInfoEntry != null) {
                     trackInfoEntry.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoLine != null) {
                     trackInfoLine.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoText != null) {
                     trackInfoText.setText(trackInfoDescription);
                     trackInfoText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the offset is applied after layout has given the new text its
                        // height.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;
         case DIALOG_TRACK_INFO_BUFFER:
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A url whose status page failed before gets the title-only dialog at once.
                  if (isNewTrackHtml(item.uri)) {
                     pendingTrackInfoItem = item;
                     StreamInfoTask streamTask = new StreamInfoTask(new MediaCallbacks.Listener() {
                        @Override
                        public final void onMetadata(TrackMetadata2 metadata) {
                           showTrackInfo(item, metadata);
                        }
                        @Override
                        public final void onError(String streamUrl, int code) {
                           // A url without a usable status page is remembered so the next request
                           // for the same stream skips the network. It is also saved in the
                           // instance state. The item details follow through onMetadata.
                           if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                              lastBadTrackHtml = streamUrl;
                           }
                        }
                     });
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
                  else {
                     showTrackInfo(item, TrackMetadata2.empty());
                  }
               }
               else {
                  pendingTrackInfoItem = item;
                  MetadataCallback listener = new MetadataCallback() {
                     @Override
                     public final void onMetadataLoaded(TrackMetadata metadata) {
                        // Runs on the UI thread. A file without tags shows the track's own title,
                        // with artist, album and year empty.
                        removeDialog(DIALOG_TRACK_INFO_BUFFER);
                        trackInfoTitle = (metadata != null) ? metadata.title : item.title;
                        trackInfoArtist = (metadata != null) ? metadata.artist : "";
                        trackInfoAlbum = (metadata != null) ? metadata.album : "";
                        trackInfoYear = (metadata != null) ? metadata.year : "";
                        trackInfoShoutcast = null;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTrackInfoItem = null;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  };
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(listener);
                     trackInfoTask = assetTask;
                     try {
                        AssetManager assetManager = this.getAssets();
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        // openFd throws IOException for a missing asset; the catch below then
                        // clears the pending state and shows a toast.
                        AssetFileDescriptor afd = assetManager.openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 removeDialog(DIALOG_TRACK_INFO_BUFFER);
                                 Toast.makeText(Audio193331.this, R.string.unable_to_get_asset_descriptor, Toast.LENGTH_LONG).show();
                                 Analytics.trackEvent(TAG, "Show Track Info", "Error");
                              }
                           });
                        }
                     }
                  }
                  else {
                     FileInfoTask fileTask = new FileInfoTask(listener);
                     trackInfoTask = fileTask;
                     fileTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // With no pending item the progress dialog is removed and an error toast shown.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_BUFFER);
                        Toast.makeText(Audio193331.this, R.string.error_could_not_get_metadata, Toast.LENGTH_SHORT).show();
                     }
                  });
               }
               Analytics.logDetail(TAG, "Show Track Info", "Error (AudioItem null)");
            }
            break;
         default:
            break;
      }
   }

   /**
    * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll; both OK and cancel mark it closed. The progress
    * dialog's cancel stops a running task and removes the dialog, so the next request builds a
    * fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
               R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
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
         case DIALOG_TRACK_INFO_BUFFER:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_BUFFER);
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
    * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other row goes to
    * playTrack.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);
      getEventName();
      getString(R.string.Audio193331_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio193331");
   }

   /**
    * Each entry's group id selects the action in onContextItemSelected and its item id carries the
    * row index. Track info is offered only for a non-null item, and the ringtone entry also needs
    * telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null) {
         if (playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
               menu.setHeaderTitle(trackItem.title);
               menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
               menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
               menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
               menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
               menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * The activity class names come from a string array resource.
    */
   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio193331_activity_title);
   }

   /**
    * Decided by the shared static gate with the argument "none".
    */
   @Override
   protected final boolean shouldShowAds() {
      return adGate.isEnabled(this, "none");
   }

   /**
    * A backgroundColor of -1 leaves the controls' background unchanged; the toolbar colour is
    * passed to applyThemeColors in every case.
    */
   @Override
   protected final void applyColors(int backgroundColor, int toolbarColor) {
      if (backgroundColor != -1) {
         musicControlsColor = backgroundColor;
         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(musicControlsColor);
         }
      }
      applyThemeColors(toolbarColor);
   }

   private int musicControlsColor;

   /**
    * The content banner is reloaded after the superclass loads its ads.
    */
   @Override
   public final void loadAds() {
      super.loadAds();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * The action code doubles as the permission request code, so onRequestPermissionsResult knows
    * which sound type to set, while the track comes from pendingTrackIndex. With permission
    * already granted the action runs at once and the pending values reset; when a rationale is
    * due, a confirm dialog comes first.
    */
   private void requestStoragePermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(
         this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String msg = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(
                              Audio193331.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               };
            showConfirmDialog(msg, clickListener, cancelListener);
         }
         else {
            ActivityCompat.requestPermissions(this,
               new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      }
      else {
         switch (requestCode) {
            case 1:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Below API level M, writing system settings needs no runtime grant, so true is returned.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE reports
    * none.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasTelephony;
   }

   /**
    * The grant is re-checked with canWriteSettings rather than taken from resultCode; when
    * granted, the stored action continues to the storage permission step, otherwise it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestStoragePermission(pendingRequestCode, pendingTrackIndex);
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
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] results) {
      // Codes 1 to 3 are the sound actions; a denied or empty result does nothing. The pending
      // values are cleared after every result, including requests passed to the superclass.
      switch (requestCode) {
         case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * True only when the external storage state is MEDIA_MOUNTED, so read-only storage also fails
    * the check.
    */
   private static boolean isExternalStorageMounted() {
      return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }

   /**
    * One toast is reused, so repeated mode changes replace its text instead of queuing new toasts.
    */
   private Toast statusToast = null;

   private void showStatusToast(String message) {
      if (message != null && message.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the playlist to the service and plays the playlist's current index. Previous and
    * next go to the service while it holds this playlist; otherwise they only move the playlist's
    * current index and redraw, starting nothing. Shuffle toggles, and repeat cycles from OFF to
    * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(
                  audioService.getPlayAction(),
                  null, this, audioService.getClass());
               // Track 0 is sent when there is no playlist.
               int trackIndex = 0;
               if (playlist != null) {
                  trackIndex = playlist.getCurrentIndex();
               }
               intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
               intent.putExtra(EXTRA_PLAYER_TYPE, 0);
               startService(intent);
               getEventName();
               getString(R.string.Audio193331_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio193331");
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(
                  audioService.getPauseAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(
                  audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(
                  audioService.getPreviousAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(Audio193331.this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(
                  audioService.getNextAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(Audio193331.this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String msg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
         }
         else if (id == R.id.indicator_repeat) {
            String msg;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  msg = getString(R.string.repeating_current_song);
                  setRepeatMode(repeatMode, msg);
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  msg = getString(R.string.repeating_all_songs);
                  setRepeatMode(repeatMode, msg);
                  break;
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  msg = getString(R.string.repeat_is_off);
                  setRepeatMode(repeatMode, msg);
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * True whenever the service holds the same playlist as this activity, whether playing, paused
    * or stopped; false without a service or a playlist.
    */
   private boolean isPlayingPlaylist() {
      boolean result = false;
      if (audioService != null) {
         if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
               result = true;
            }
         }
      }
      return result;
   }

}
