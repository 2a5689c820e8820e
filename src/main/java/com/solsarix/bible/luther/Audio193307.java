/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives a bound AudioService and AudioCacheService. The playlist is either built at once from
 * the Audio193307 resource arrays or requested from the Audio193307_PlaylistManager service. That
 * service answers with local broadcasts, which PlaylistManagerReceiver turns into the playlist
 * field, the list adapter's playlist and the service's playlist. onStart binds both services and
 * registers the broadcast receivers, and onStop unbinds and unregisters them, so playback updates
 * reach the screen only between those calls. Shuffle and repeat modes persist in
 * SharedPreferences, and per-track context menu entries show track info, share text, set system
 * sounds and manage cached downloads.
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

public class Audio193307 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
   private static boolean firstStart = true;
   /**
    * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
    * key "none".
    */
   private static AndromoActivity.AdGate adLoader = new AndromoActivity.AdGate();
   
   /**
    * Background color of the music controls bar, stored by applyColors only when it is given a
    * value other than -1.
    */
   private int musicControlsColor;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   private boolean refreshAnimating;
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   private boolean autoPlayFirst;
   /**
    * Starts at -1 and is passed to TrackLabels.getLabel to make the share text when no other text
    * could be built.
    */
   int currentIndex = -1;

   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * serviceBound turns true once playbackConnection connects, while bindRequested turns true as
    * soon as bindService is called. Because of this, onStart does not bind twice while a
    * connection is pending, and onStop still unbinds a binding whose callback has not arrived yet.
    * onStop resets both flags.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   private AudioCacheService audioCacheService;
   /**
    * Set true and false by cacheConnection and cleared in onStop; the context menu actions test
    * audioCacheService itself for null, not this flag.
    */
   private boolean cacheBound;

   private PlaylistManagerReceiver playlistManagerReceiver;
   private Playlist playlist;

   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Gates for the ringtone, notification-sound, alarm-sound and share context entries; each is
    * tested both when the menu is built and again when an entry is chosen. As initialized, the
    * three sound entries are off and share is on.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;

   /**
    * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
    * removed from the menu.
    */
   private boolean showShareAction = true;

   private LocalBroadcastManager broadcastManager;

   private CacheSyncTask cacheSyncTask;

   /**
    * Track info dialog state. showTrackInfo and the metadata callback in onPrepareDialog fill the
    * text fields, and onPrepareDialog copies them into the dialog. onSaveInstanceState and
    * onCreate carry them across recreation, so dialog 2 can be rebuilt with the same content and
    * scroll offset.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
    * to start the lookup, and cleared when a result arrives or the progress dialog is cancelled.
    * It is saved as a Parcelable so it survives recreation.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it with
    * interruption allowed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Stream URL whose metadata page last came back as ERROR_BAD_PAGE or ERROR_NO_PAGE.
    * isNewTrackInfoHtml returns false for it, so that stream's info dialog opens with empty
    * metadata instead of fetching again. volatile makes a write from the listener visible to other
    * threads.
    */
   volatile String lastBad7Html;

   private PendingTask playlistLoader;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Toast toast = null;

   /**
    * Track to start once both the playlist and the service exist; -1 means none. onCreate takes it
    * from saved state after recreation, otherwise from the launching intent's "AutoPlayTrack"
    * extra. The code that acts on it resets it to -1, so it is consumed once.
    */
   private int autoPlayTrack = -1;

   /**
    * Sound assignment waiting on a permission: type 1, 2 or 3 (ringtone, notification, alarm,
    * matching the context menu group ids) and the track position; -1 marks nothing pending. The
    * type doubles as the permission request code, so onRequestPermissionsResult can map it back.
    */
   private int pendingRequestType = -1;
   private int pendingRequestTrack = -1;
   /**
    * Read from PodcastPreferences in onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    */
   private boolean retainingInstance;

   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Tint for enabled controls and for shuffle/repeat when on, and the tint for them when off;
    * applyThemeColor replaces both.
    */
   private int activeIconColor = 0xdfffffff;
   private int inactiveIconColor = 0xdfffffff;

   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it with
    * the no_track string tells refreshPlaybackUi and the receiver whether a real title or status
    * message is on screen. It is saved and restored with the instance state.
    */
   private String statusText;

   /**
    * Which visibility the next blink tick applies; it flips on every tick.
    */
   private boolean blinkVisible = false;

   /**
    * Created with the activity, so it is tied to the main thread's looper; lookup results are
    * posted through it before they touch dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Receives the playback service. On connect it refreshes the controls, adopts or supplies a
    * playlist, plays any pending auto-play track and redraws the shuffle and repeat indicators.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established.
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;

         // Runs before the playlist reconciliation below, so the seek bar and buttons reflect the
         // service's current state right away.
         refreshPlaybackUi();

         // A paused track of this playlist makes the elapsed time blink, the same as a Paused
         // state broadcast does.
         if (audioService != null && isPlaylistActive()
             && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (timeBlinker != null)
               timeBlinker.start();
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given the activity's playlist with
            // startPosition 0 and auto-resume off, without starting playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               // When isSamePlaylist matches, the activity switches to the service's own instance.
               // Index and state changes made here are then seen by the service, and the adapter
               // is pointed at that same instance.
               playlist = servicePlaylist; 
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }
            
            if (autoPlayTrack >= 0)
            {
               // && binds tighter than ||, so this reads: stopped, or paused on a different
               // playlist. A track that is playing, or paused in this same playlist, is left
               // alone, and the request is consumed either way.
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
               // Without a specific track, autoPlayFirst starts index 0 and is then cleared.
               playTrack(0);
               autoPlayFirst = false;
            }            
         }
         
         // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
         // show the stored modes rather than the service's.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Called when the connection with the service is disconnected.
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its reference, which onDestroy sets to
         // null.
         serviceBound = false;
      }
   };

   /**
    * Receives the cache service. On connect it calls selectCacheFile with audio_cache.dat, then
    * mergeAndDelete with this activity's own cache file name, in that order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // We've bound to our service, cast the IBinder and get our service object.
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;

         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio193307_cache.dat");
      }

      // Called when the connection with the service is disconnected
      public void onServiceDisconnected(ComponentName className)
      {
         // Disconnect clears cacheBound and playlistLoader but keeps audioCacheService, which the
         // menu actions test for null.
         cacheBound = false;
         playlistLoader = null;
      }
   };

   /**
    * Each tick shows or hides currentTimeView according to blinkVisible and then flips the flag,
    * so successive ticks alternate; nothing happens until the time view has been found. BlinkTimer
    * sets the timing. start is called on a Paused state, and stopTimeBlink ends it.
    */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
   {
      public void run()
      {
         if (currentTimeView == null)
            return;

         if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
         else
            currentTimeView.setVisibility(View.INVISIBLE);

         blinkVisible = !blinkVisible;
      }
   });

   /**
    * Repaints the seek bar and elapsed time from the service, then reposts itself one second later
    * on the seek bar while the service reports playing. The loop therefore ends by itself on pause
    * or stop. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Expands the refresh item's action view when the menu already exists. Otherwise it sets
    * refreshAnimating so onCreateOptionsMenu starts the animation once the item is created. The
    * flag is saved as StartProgressWhenActionReady, so a pending animation also survives
    * recreation.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      }
      else
      {
         // Start the animation once the menu item exists.
         refreshAnimating = true;
      }
   }

   /**
    * Collapses the action view if the item exists, and clears the pending flag either way so a
    * later menu creation does not restart it.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);

      refreshAnimating = false;
   }

   /**
    * Brings the controls in line with the service, looking the seek bar up again each time because
    * onStop drops it. With no service, or a service holding another playlist, everything resets to
    * zero and no_track. Otherwise the bar is enabled, sized to the duration and positioned, it
    * gets the title if none is showing, and the progress loop starts while playing.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar == null)
         return;

      if (audioService == null || !isPlaylistActive())
      {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopTimeBlink();

         // The rows are redrawn for the inactive state.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();

         return;
      }

      seekBar.setEnabled(true);
      if (audioService.isPrepared())
      {
         seekBar.setMax(audioService.getDuration());
         // The service's now-playing text replaces the title only when the view has not been
         // looked up yet, no text was set, or no_track is shown; a status or error message already
         // on screen stays. playTrack nulls trackTitleView to force the replacement.
         if (trackTitleView == null || statusText == null ||
             statusText.equals(getString(R.string.no_track)))
         {
            setTrackTitle(audioService.getNowPlayingText());
         }
         int position = audioService.getCurrentPosition();
         if (position != -1)
         {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
         }
         else
         {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }
         // A duration of -1 shows "0:00" for the total.
         int millis = audioService.getDuration();
         if (millis != -1)
            setTotalTimeText(TimeFormatter.format(millis));
         else
            setTotalTimeText("0:00");

         // Starts the one-second progress loop, which stops by itself when playing ends.
         if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
      }
      else
      {
         // Not prepared yet: the bar is reset, but its max is left from before.
         seekBar.setProgress(0); 
      }

      // A fresh listener replaces the previous one on each refresh. Only drags by the user seek,
      // and only while this playlist is the service's; the elapsed text follows the thumb either
      // way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
         {
            if (fromUser && audioService != null)
            {
               if (isPlaylistActive())
                  audioService.seekTo(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         public void onStopTrackingTouch(SeekBar seekBar)
         {
         }
      });

      boolean playing = audioService.isPlaying();
      updatePlayPauseButtons(playing);
   }

   /**
    * The playlist is handed over through setCurrentPlaylist before the SAVE intent is started,
    * since the intent carries only the target file name.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193307.PlaylistManager.action.SAVE", null, this, Audio193307_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193307_playlist.json");

      Audio193307_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Ends the blink and forces the time visible again, so stopping mid-blink does not leave it
    * hidden.
    */
   private void stopTimeBlink()
   {
      if (timeBlinker == null || currentTimeView == null)
         return;

      timeBlinker.stop();

      currentTimeView.setVisibility(View.VISIBLE);
   }

   /**
    * Builds the share text. Example: title "T", artist "A", year "Y" gives "T (A, Y)", and title
    * "T" with album "B" alone gives "T (B)". A shareable item appends its URI after a space. With
    * no title the URI is used alone, and with neither an empty string is returned, not the listening_to
    * text.
    */
   private String buildListeningToText(AudioItem item)
   {
      final String delimiter = ", ";

      String audioText = "";
      String title;
      String artist;
      String album;
      String year;

      // The title is captured inside the condition; a null or empty title falls through to the
      // URI-only branch.
      if (item != null && (title = item.title) != null && title.length() > 0)
      {
         artist = item.artist;
         album = item.album;
         year = item.year;

         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;

         audioText = title;
         // More examples: artist "A", album "B", year "Y" gives "T (A, B, Y)"; album "B" and year
         // "Y" give "T (B, Y)"; year "Y" alone gives "T (Y)".
         if (hasArtist || hasAlbum || hasYear)
         {
            audioText = title + " (";
            if (hasArtist)
            {
               audioText += artist;
               if (hasAlbum)
                  audioText += delimiter + album;
               if (hasYear)
                  audioText += delimiter + year;
            }
            else if (hasAlbum)
            {
               audioText += album;
               if (hasYear)
                  audioText += delimiter + year;
            }
            else // assume hasYear
            {
               audioText += year;
            }
            audioText += ")";
         }

         // hasShareableUrl decides whether the URI joins the text; for example "T (A)" with URI U
         // becomes "T (A) U".
         if (item.hasShareableUrl())
         {
            if (audioText.length() > 0)
               audioText += " ";
            audioText += item.uri;
         }
      }
      else if (item != null && item.uri != null && item.uri.length() > 0)
      {
         audioText = item.uri;
      }

      // Non-empty text is wrapped by the listening_to format string with audioText as its
      // argument. Empty text is returned as is, and both callers then fall back to a TrackLabels
      // label.
      String listeningToText = audioText.length() > 0 ? getString(R.string.listening_to, audioText) : audioText;

      return listeningToText;
   }

   /**
    * Asks the playlist manager to LOAD the saved JSON playlist, passing maxAgeMillis through as
    * MAX_AGE_MILLISECS. Callers pass 1000*60*60*24 = 86,400,000 ms (one day) or 0.
    * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and
    * NOT_LOADED starts an expansion.
    */
   private void requestPlaylistLoad(long maxAgeMillis)
   {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193307.PlaylistManager.action.LOAD", null, this, Audio193307_PlaylistManager.class);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193307_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Called with a lookup result. It clears the task and pending item at once, then posts the
    * dialog work to the handler, where the progress dialog 3 is removed, the info fields are
    * filled and dialog 2 is shown. Artist, album and year are set empty here, so onPrepareDialog
    * hides those sections for streams.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler == null)
         return;

      handler.post(new Runnable()
      {
         public void run()
         {
            removeDialog(3);

            String title = "";
            String artist = "";
            String album = "";
            String year = "";
            String shoutcast = "";
            String description = item.description;

            // No metadata, or the object TrackMetadata2.empty() returns, leaves just the item
            // title and no stream section.
            if (metadata == null || metadata == TrackMetadata2.empty())
            {
               title = item.title;
            }
            else
            {
               String newline = System.getProperty("line.separator");
               String text = metadata.getSongTitle();
               // With a song title, the dialog title becomes the item title, a blank line, then
               // the song, joined with the platform line separator. With an empty song title, the
               // item title stands alone.
               if (text.length() > 0)
                  title = item.title + newline + newline + text;
               else
                  title = item.title;

               // A status of 0 reads as offline and any other value as online. The lines after it
               // fill the current and unique, peak and maximum listener counts and the bitrate
               // into their format strings, one per line.
               String status = metadata.status != 0 ? getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline);

               shoutcast = status + newline +
                  getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                  getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                  getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                  getString(R.string.metadata_bitrate, metadata.bitrate);
            }

            trackInfoTitle = title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = shoutcast;
            trackInfoDescription = description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            // showingTrackInfo is set before showDialog so that onPrepareDialog fills the view
            // instead of returning early.
            showDialog(2);

            // Logs whether this stream URL is still treated as new, meaning it is not the one
            // stored in lastBad7Html.
            Analytics.logDetail("Audio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
         }
      });
   }

   /**
    * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL sets the shuffle icon
    * with the inactive tint, and any other mode sets the icon and inactive tint and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         int color;

         switch (shuffleMode)
         {
            case SHUFFLE:
               color = activeIconColor;
               break;
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveIconColor;
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
    * stores the mode and shows the optional toast. The activity's playlist is shuffled whenever
    * SHUFFLE is chosen. The service's copy is shuffled only when hasSameOrder reports an order
    * different from the activity's, or when the activity has no playlist.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
             !servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored by enum name so that loadShuffleModePref can read it back with valueOf;
            // commit writes synchronously.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // The options menu passes null, so no toast appears; the indicator button passes the on or
      // off text.
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
    * active tint, and ALL_TRACKS the repeat icon with the active tint. The SRC_IN filter at the
    * end sets the final tint for these three.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         int color;

         switch (repeatMode)
         {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveIconColor;
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeIconColor;
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeIconColor;
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service gets the new mode first, then the activity's playlist, then the indicator and the
    * REPEAT_MODE preference, which getRepeatMode reads back before either object.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument;
    * dismissing with back goes to the cancel listener instead.
    */
   private void showMessageDialog(String message,
      DialogInterface.OnClickListener dialogClickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).
         setMessage(message).
         setPositiveButton(android.R.string.ok, dialogClickListener).
         setNegativeButton(android.R.string.cancel, dialogClickListener).
         setOnCancelListener(cancelListener).
         create().
         show();
   }

   /**
    * Play and pause swap visibility, one GONE and the other VISIBLE. playing is forced false
    * unless this playlist is the service's, so this screen offers play while the service plays
    * another playlist. The buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      playing = playing && isPlaylistActive();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Returns false for a null URL or the URL stored in lastBad7Html, and true for anything else.
    * For example, with lastBad7Html set to U, a stream at U gets no new lookup while a stream at V
    * does.
    */
   private boolean isNewTrackInfoHtml(String html)
   {
      if (html == null)
         return false;

      if (html.equals(lastBad7Html))
         return false;

      return true;
   }

   /**
    * Records the request first so the permission callbacks can finish it. With
    * WRITE_EXTERNAL_STORAGE granted, it maps type 1, 2 or 3 to the ringtone, notification or alarm
    * type and clears the pending values; another type only clears them. Without the permission, a
    * rationale dialog comes first when the platform asks for one, and the permission request uses
    * the type as its request code.
    */
   private void setSoundWithPermission(int type, int index)
   {
      pendingRequestType = type;
      pendingRequestTrack = index;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         switch (type)
         {
            case 1:
               setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestType = -1;
         pendingRequestTrack = -1;
         return;
      }

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
         DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Requests with pendingRequestType as the request code;
                     // onRequestPermissionsResult treats codes 1 to 3 as the sound types.
                     ActivityCompat.requestPermissions(Audio193307.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // Cancel, or any other button, drops the pending request.
                     pendingRequestType = -1;
                     pendingRequestTrack = -1;
                     break;
               }
            }
         };

         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestType = -1;
               pendingRequestTrack = -1;
            }
         };

         showMessageDialog(getString(R.string.file_save_permission_request),
            dialogClickListener, cancelListener);
      }
      else
      {
         ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
   }

   /**
    * Reuses a single Toast, so each call replaces the text on it; null or empty text is ignored.
    */
   private void showToast(String text)
   {
      if (text == null || text.length() == 0)
         return;

      if (toast == null)
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
         toast.setText(text);
         toast.show();
      }
   }

   /**
    * Records the pending request, then offers to open the system screen for changing system
    * settings for this package. That screen is started with request code 50. onActivityResult
    * checks canWriteSettings for that code and, if granted, resumes with the stored type and
    * track.
    */
   private void requestWriteSettingsPermission(int requestType, int trackIndex)
   {
      pendingRequestType = requestType;
      pendingRequestTrack = trackIndex;

      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestType = -1;
                  pendingRequestTrack = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestType = -1;
            pendingRequestTrack = -1;
         }
      };

      showMessageDialog(getString(R.string.write_settings_permission_request),
         dialogClickListener, cancelListener);
   }

   /**
    * Finds the total-time view on first use and caches it; without the view the call has no
    * effect.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * A color of -1 means taking the tint from the toolbar_theme text color; if that attribute does
    * not resolve, activeIconColor keeps its earlier value. The inactive tint starts as the active
    * one and becomes ThemeUtils.getSecondaryColor of it when the theme resolves. Play, pause,
    * prev, next, the title and both times get the active tint, and the shuffle and repeat
    * indicators get the inactive one.
    */
   private void applyThemeColor(int color)
   {
      if (color == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            color = activeIconColor;
         }
      }
      else
      {
         activeIconColor = color;
      }
      
      inactiveIconColor = activeIconColor;
      
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
         inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeIconColor);
      
      ImageView p = (ImageView)findViewById(R.id.play);
      if (p != null)
         p.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      p = (ImageView)findViewById(R.id.pause);
      if (p != null)
         p.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      TextView t = (TextView)findViewById(R.id.track_title);
      if (t != null)
         t.setTextColor(activeIconColor);

      t = (TextView)findViewById(R.id.time_current);
      if (t != null)
         t.setTextColor(activeIconColor);

      p = (ImageView)findViewById(R.id.prev);
      if (p != null)
         p.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      p = (ImageView)findViewById(R.id.next);
      if (p != null)
         p.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      p = (ImageView)findViewById(R.id.indicator_shuffle);
      if (p != null)
         p.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

      p = (ImageView)findViewById(R.id.indicator_repeat);
      if (p != null)
         p.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

      t = (TextView)findViewById(R.id.time_total);
      if (t != null)
         t.setTextColor(activeIconColor);
   }

   /**
    * Checks, in order, for mounted external storage, a playlist, a valid item, a non-stream item
    * and, for ringtones, a phone radio; each failure shows a long toast and stops. A track that
    * passes is sent to SetRingtoneService with the item, the playlist folder and the
    * RingtoneManager type. onStart registers a receiver for that service's RINGTONE_SET and ERROR
    * broadcasts.
    */
   private void setTrackAsSound(int trackIndex, int type)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;

      // An out-of-range index leaves item null and gives the same toast as a missing item.
      if (playlist.isValidIndex(trackIndex))
         item = playlist.getItem(trackIndex);

      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.type.isLiveStream())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      // Only ringtones are refused on a device with no phone radio; notification and alarm sounds
      // pass.
      if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Selects the index in the playlist, then plays it. The item is taken from the adapter, not the
    * playlist, and with no such item or no service the call stops after selecting the index.
    * Otherwise the service receives this playlist with startPosition 0 and auto-resume off, and a
    * play intent with TRACK_INDEX is started.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      RecyclerView rv = recyclerView;
      PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item == null || audioService == null)
         return;

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent just = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      just.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
      startService(just);

      // Dropping the cached title view makes refreshPlaybackUi take the service's now-playing text
      // as the title. If the service is not bound yet, the same play intent is used to bind and
      // onServiceConnected refreshes; otherwise the refresh happens now.
      trackTitleView = null;
      if (!serviceBound)
      {
         bindRequested = true;
         bindService(just, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         refreshPlaybackUi();
      }
   }

   /**
    * statusText is updated even when the view is missing, so the text can be saved and compared
    * later; the view is looked up lazily and cached.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Maps a RingtoneManager type to its display name for the toasts, and any other value throws
    * IllegalArgumentException. setSoundWithPermission and onRequestPermissionsResult hand
    * setTrackAsSound one of the three handled types.
    */
   private String getSoundTypeName(int type)
   {
      int messageId;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            messageId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            messageId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            messageId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      String name = getString(messageId);

      return name;
   }

   /**
    * Gives "audio_event": the lowercase form of "Audio" followed by "_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds a playlist with this activity's name, the saved modes and the class-name id but no
    * tracks added, and publishes it through setCurrentPlaylist. It then asks the manager to EXPAND
    * it. The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
    * status arrives, and either one stops it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.solsarix.bible.luther.Audio193307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193307_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio193307/playlist_45";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Playlist p = builder.build();

      Audio193307_PlaylistManager.setCurrentPlaylist(p);

      // The four resource ids give the manager the files, titles, descriptions and types arrays;
      // SAVE_AFTER_EXPANDING is set true along with the JSON file name.
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193307_track_files);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193307_track_titles);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193307_track_descriptions);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193307_track_types);
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193307_playlist.json");
      intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call, with this activity as click listener and context menu
    * creator, and afterwards just hands the adapter the current playlist. The saved scroll
    * position is restored either way.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio193307);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      // Start the requested track once both the playlist and the service are available.
      if (playlist != null && audioService != null)
      {
         // The auto-play rule matches onServiceConnected: play when the service is stopped, or
         // paused on a different playlist. A specific autoPlayTrack wins over autoPlayFirst, and
         // both are cleared once a decision is made. With no service yet, the request waits for
         // the connection.
         boolean sameAsService;
         if (autoPlayTrack >= 0)
         {
            sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (autoPlayFirst)
         {
            sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
               playTrack(0);
         }
         else
         {
            return;
         }

         autoPlayFirst = false;
      }
   }

   /**
    * Named preference file used by the shuffle and repeat getters and setters; it is separate from
    * the per-activity file that holds the list position.
    */
   private SharedPreferences getPrefs()
   {
      SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }

   /**
    * Looks first at the stored preference, then the playlist, then the service, then OFF.
    * loadRepeatModePref returns OFF when nothing was stored, so the later fallbacks run only when
    * getSharedPreferences returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadRepeatModePref();

      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same order as getRepeatMode, with SEQUENTIAL as the default; a missing PLAYLIST_MODE already
    * reads as SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
    * the key must hold names written by setRepeatMode.
    */
   private Playlist.RepeatMode loadRepeatModePref()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      return repeatMode;
   }

   /**
    * The same rule holds for PLAYLIST_MODE, which setShuffleMode writes.
    */
   private Playlist.ShuffleMode loadShuffleModePref()
   {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      return shuffleMode;
   }

   /**
    * getPreferences(Context.MODE_PRIVATE) is the activity's own private file. The list scrolls to the saved index, or
    * to 0 when none was saved.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs == null)
         return;

      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
         layoutManager.scrollToPosition(listIndex);
   }

   /**
    * Stores the first fully visible row under listIndex in the activity's own preferences, or 0
    * when no row is fully visible and the layout manager reports -1. With a playlist, it also
    * stores the player state name and the current track index. It runs from onPause and before a
    * manual refresh.
    */
   private void saveListPosition()
   {
      if (layoutManager == null)
         return;

      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
         position = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs == null)
         return;
      
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null)
         return;

      editor.putInt("listIndex", position);

      if (playlist != null)
      {
         AudioService.PlaybackState state = playlist.playerState;
         editor.putString("playerState", state.name());

         position = playlist.getCurrentIndex();
         editor.putInt("currentTrack", position);
      }

      editor.commit();
   }

   /**
    * True only when both the service and a playlist exist and isSamePlaylist matches them. Button
    * states, seeking, prev and next, and state broadcasts are gated on it, so a service playing
    * another playlist leaves this screen idle.
    */
   private boolean isPlaylistActive()
   {
      if (audioService == null || playlist == null)
         return false;

      boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

      return active;
   }

   /**
    * From API 23, writing system settings needs a grant checked with Settings.System.canWrite;
    * earlier versions return true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);

      return true;
   }

   /**
    * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means there is
    * no phone radio.
    */
   private boolean hasCellularPhone()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (tm == null)
         return true;

      int type = tm.getPhoneType();

      return type != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Read-only or absent storage counts as not mounted; only MEDIA_MOUNTED passes.
    */
   private static boolean isExternalStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
    * activity's, a failed load starts an expansion, and an expansion error stops the refresh
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist is replaced, so it compares the service against the old
            // playlist. The same goes for the modes, whose fallback reads the old playlist.
            boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio193307_PlaylistManager.getCurrentPlaylist();
            // A load broadcast with no published playlist leaves everything as it was.
            if (p == null)
               return;
            playlist = p;
            // The saved modes override whatever the loaded file carried.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // applyPlaylistToService may carry the service's current track into the new playlist;
            // it returns early when the service holds a different playlist.
            applyPlaylistToService(Audio193307.this, playlist);

            refreshPlaylistView();

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // The loaded playlist is written back through savePlaylist.
            savePlaylist();

            // When the service had no playlist or this one, it is handed the new instance again
            // with startPosition 0.
            if (wasPlaying)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
            }

            refreshPlaybackUi();

            // A paused track of this playlist resumes the time blink.
            if (audioService != null && isPlaylistActive() && audioService.getState() ==
                AudioService.PlaybackState.Paused)
            {
               if (timeBlinker != null)
                  timeBlinker.start();
            }
         }
         else if ("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same comparison as in the loaded case, taken against the playlist from before
            // expansion.
            boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio193307_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyPlaylistToService(Audio193307.this, playlist);

               refreshPlaylistView();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (autoPlay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Stopped even when no playlist was published, so the spinner does not stay on.
            stopRefreshAnimation();
         }
         else if (!"com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws IllegalArgumentException for a status string that is not a
               // PlaylistStatus name.
               PlaylistStatus state = PlaylistStatus.valueOf(status);
               switch (state)
               {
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
    * Mirrors the playback service's broadcasts onto the controls. Everything is ignored unless
    * this playlist is the service's, so another playlist's playback does not change this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlaylistActive())
            return;

         if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
            intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

            // Enum.valueOf needs the STATE extra to be a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               // Stopped: the bar and time go to zero, play is shown, the blink ends, and the
               // title is cleared unless it is the no_track text.
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();

                  // Clear the status text unless it is the "no track" message.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");

                  break;
               // Playing: a full refresh, which also restarts the progress loop.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               // Paused: play is shown and the elapsed time blinks.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null)
                     timeBlinker.start();
                  break;
               // Preparing: the now-playing text and the pause button are shown, and the time is
               // reset.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               default:
                  break;
            }

            // Rows are redrawn after any state change.
            RecyclerView rv = recyclerView;
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();

            return;
         }
         else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar == null)
               return;

            // The position comes in the SEEK_POSITION extra and defaults to 0.
            int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));

            return;
         }
         else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While the service is stopped and a real title is showing,
            // new text becomes an empty title, so status messages do not appear after stopping.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else
            {
               // Don't display status messages while stopped.
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }

            setTrackTitle(text);

            return;
         }
         else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                  && "com.solsarix.bible.luther.broadcast.ERROR".equals(action))
         {
            // The service's error message, if any, takes the title's place.
            String error = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         // Cache broadcasts need no handling here.
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Reads the activity class list from the activity_000_classes string array.
    */
   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio193307_activity_title);
   }

   /**
    * Decided by the static AdGate with the key "none".
    */
   @Override
   protected final boolean shouldShowAds()
   {
      boolean showAds = adLoader.isEnabled(this, "none");
      return showAds;
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * After the base class, a banner is placed in contentAdLayout; onCreate also loads a banner
    * there directly.
    */
   @Override
   public final void loadAds()
   {
      super.loadAds();

      LinearLayout layout  = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, layout);
   }

   /**
    * A background of -1 leaves the controls bar color alone. The icon color goes to
    * applyThemeColor, where -1 means taking it from the theme.
    */
   @Override
   protected final void applyColors(int musicControlsBgColor, int iconColor)
   {
      if (musicControlsBgColor != -1)
      {
         musicControlsColor = musicControlsBgColor;
         LinearLayout view  = (LinearLayout)findViewById(R.id.music_controls);
         if (view != null)
            view.setBackgroundColor(musicControlsColor);
      }
      applyThemeColor(iconColor);
   }

   /**
    * Builds the row menu. The group id selects the action and the item id carries the row
    * position, which onContextItemSelected reads back. An invalid position adds nothing. Track
    * info (group 6) is added only for a real item, and the ringtone entry also needs a phone
    * radio.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasCellularPhone())
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
         menu.add(4, position, 0, R.string.audio_context_menu_share);
   }

   /**
    * Negative indices are ignored; otherwise the row is played and a Play event is logged.
    */
   @Override
   public final void onItemClick(int index)
   {
      if (index < 0)
         return;
      
      playTrack(index);
      
      String eventName = getEventName();
      String audioStreamName = getString(R.string.Audio193307_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio193307");
   }

   /**
    * Request code 50 returns from the write-settings screen. If the permission is now held and
    * both pending values are set, the sound assignment resumes through setSoundWithPermission;
    * without the permission, the request is dropped. The base class sees every result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestType != -1 && pendingRequestTrack != -1)
               setSoundWithPermission(pendingRequestType, pendingRequestTrack);
         }
         else
         {
            // We're obviously not going to be able to assign the ringtone, so cancel the operation.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play gives the service this playlist and starts the playlist's current index, or 0 without a
    * playlist, so a row chosen with prev or next while idle is the one that plays. Pause and stop
    * just send the service's action.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent just = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            just.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            just.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            startService(just);

            String eventName = getEventName();
            String audioStreamName = getString(R.string.Audio193307_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193307");
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent just = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(just);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent just = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(just);
         }
      }
      else if (id == R.id.prev)
      {
         // While this playlist is the service's, prev and next go to the service. Otherwise only
         // the playlist's current index moves and the list redraws, with nothing played.
         if (isPlaylistActive())
         {
            Intent just = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(just);
         }
         else if (playlist != null)
         {
            playlist.previous();

            RecyclerView rv = recyclerView;
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlaylistActive())
         {
            Intent just = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(just);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView rv = recyclerView;
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The button toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
         // SEQUENTIAL turns into SEQUENTIAL.
         Playlist.ShuffleMode shuffleMode = getShuffleMode();

         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
         Playlist.RepeatMode repeatMode = getRepeatMode();

         switch (repeatMode)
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
    * The item id is the row position and the group id the action. Groups 1 to 3 assign a sound
    * when allowed, asking first for write-settings and then for storage access; 4 shares; 6 opens
    * track info. 11 to 13 download and play, download only, or cancel a download; 14 and 15 play;
    * 16 and 17 pause or stop the row if it is the service's current track. 18 resets progress, and
    * 19 has the cache delete the item.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);

      int type = item.getGroupId();
      switch (type)
      {
         case 1:
            // Without write-settings access, the user is sent to grant it first; onActivityResult
            // then resumes from here.
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
                  setSoundWithPermission(type, position);
               else
                  requestWriteSettingsPermission(type, position);
            }
            break;
         case 2:
            if (notificationAllowed)
            {
               if (canWriteSettings())
                  setSoundWithPermission(type, position);
               else
                  requestWriteSettingsPermission(type, position);
            }
            break;
         case 3:
            if (alarmAllowed)
            {
               if (canWriteSettings())
                  setSoundWithPermission(type, position);
               else
                  requestWriteSettingsPermission(type, position);
            }
            break;
         case 4:
            if (shareAllowed)
            {
               String listeningToText = "";
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // An empty share text falls back to listening_to with a TrackLabels label.
                     listeningToText = buildListeningToText(audioItem);
                     if (listeningToText.length() == 0)
                        listeningToText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
                  startActivity(intent);
            }
            break;

         case 6:
            AudioItem audioItem = null;

            if (playlist != null)
            {
               audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // Showing dialog 3 makes onPrepareDialog start the info lookup for this item.
                  pendingTrackInfoItem = audioItem;
                  showDialog(3);
               }
            }

            break;
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem1 = playlist.getItem(position);
               if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream())
               {
                  // Two separate request codes from RequestCodes.next keep the play PendingIntent
                  // and the nested load PendingIntent apart, since PendingIntents with the same
                  // request code and equal intents resolve to one.
                  int requestCode = RequestCodes.next();
                  Playlist p = playlist;

                  String trackTitle = audioItem1.title;
                  // The play intent carries the position, player type 0, the playlist id, the
                  // manager key prefix and the title, plus a PendingIntent that reloads the saved
                  // JSON playlist. It is wrapped in a PendingIntent that goes to the cache service
                  // as the download's autoplay intent.
                  Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, Audio193307.this, AudioService.class);
                  playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                  if (p != null)
                     playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
                  playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193307_PlaylistManager.getKeyPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty())
                     playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);

                  Intent loadIntent = Audio193307_PlaylistManager.createLoadIntent(this, "Audio193307_playlist.json");
                  playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pis = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pis != null)
                  {
                     // A bound cache service takes the request directly; otherwise a DOWNLOAD
                     // intent with AUTOPLAY true and the same PendingIntent starts it.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem1.uri, false, true, pis);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem1.uri);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pis);
                        startService(cacheIntent);
                     }

                     String eventName = getEventName();
                     String audioStreamName = getString(R.string.Audio193307_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio193307");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }

            break;
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem1 = playlist.getItem(position);
               if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream())
               {
                  // Same split between a direct call and a DOWNLOAD intent, here with AUTOPLAY
                  // false.
                  if (audioCacheService != null)
                  {
                     audioCacheService.startDownload(audioItem1.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem1.uri);
                     cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem1 = playlist.getItem(position);
               if (audioItem1 != null)
                  audioCacheService.cancelDownload(audioItem1.uri);
            }
            break;
            
         case 14:
         case 15:
         {
            playTrack(position);

            String eventName = getEventName();
            String audioStreamName = getString(R.string.Audio193307_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193307");
            break;
         }
         case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               Intent just = new Intent(audioService.getPauseAction(), null, Audio193307.this, audioService.getClass());
               startService(just);
            }

            break;

         case 17:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               Intent just = new Intent(audioService.getStopAction(), null, Audio193307.this, audioService.getClass());
               startService(just);
            }

            break;

         case 18:
            if (audioService != null && playlist != null)
            {
               boolean changed = false;

               // For the service's current track, playback also seeks to 0. In both cases the
               // cache's stored progress for the item is set to 0, and the list redraws when
               // something changed.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                  changed = true;
               }

               // Update the UI if we've done something that changes cache state.
               if (changed)
               {
                  RecyclerView rv = recyclerView;
                  RecyclerView.Adapter adapter = rv.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }

            break;

         case 19:
            if (playlist != null)
            {
               AudioItem audioItem1 = playlist.getItem(position);
               if (audioItem1 != null)
               {
                  // A delete goes to the bound cache service, or as a DELETE intent when the
                  // service is not bound.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteItem(audioItem1.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem1.uri);
                     startService(cacheIntent);
                  }
               }
            }

            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Builds the screen, restores saved dialog and menu state, and starts getting a playlist. It
    * comes from the manager when the track list is expandable, and straight from the resource
    * arrays otherwise. No service is bound here; onStart binds them.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      boolean okInfo = false;

      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio193307_activity_title);

      // The music controls are inflated from a ViewStub, and NO_ID as inflated id leaves the
      // inflated root with the id from the music_controls layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // recyclerView must be present in the layout, as the calls just below and later list updates
      // dereference it.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // improve performance if you know that changes in content
      // do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Restores the track-info fields, the last bad metadata URL and the menu refresh flags;
      // okInfo records that an info lookup was in progress.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         lastBad7Html = savedInstanceState.getString("LastBad7Html");

         pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
            okInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // After recreation the saved value wins, so the launching intent's auto-play is not
         // replayed after rotation; a first start reads the intent extra.
         autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
               : intent.getIntExtra("AutoPlayTrack", -1));
         boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // When the manager is not already loading, an expandable track list is requested from the
      // manager. A plain one is built at once from the four resource arrays with the saved modes,
      // and then displayed.
      if (!Audio193307_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio193307_track_types, R.array.Audio193307_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // The max age is one day, 1000*60*60*24 = 86,400,000 ms, but 0 when a track info
            // dialog or lookup is being restored.
            long maxAge = !showingTrackInfo && !okInfo ? 1000l * 60l * 60l * 24l : 0;
            requestPlaylistLoad(maxAge);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio193307/playlist_45";
            builder = builder.addTracks(this, R.array.Audio193307_track_files, R.array.Audio193307_track_titles, R.array.Audio193307_track_descriptions, R.array.Audio193307_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // A load is already running here. On a fresh start the expandable flags are computed
         // again, since no saved state supplies them; after recreation they came from the bundle.
         // A running expansion restarts the spinner.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193307_track_types, R.array.Audio193307_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio193307_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
      // -1 takes the icon tint from the toolbar theme.
      applyThemeColor(-1);
   }

   /**
    * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog and
    * onSaveInstanceState can reach it, and closing it with OK or cancel clears showingTrackInfo so
    * it is not rebuilt after recreation. Dialog 3 is an indeterminate progress dialog whose cancel
    * aborts a running lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
            LayoutInflater specInflater = LayoutInflater.from(this);
            trackInfoView = specInflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Dialog trackInfoDlg = builder.
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingTrackInfo = false;
                     }
                  }).
               setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dlg)
                     {
                        showingTrackInfo = false;
                     }
                  }).
               create();

            return trackInfoDlg;
         case 3:
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(Audio193307.this);
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);

            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  // Cancel has no effect when no lookup task is stored.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });

            return gettingTrackInfoDialog;
      }

      return super.onCreateDialog(id);
   }

   /**
    * The share item is pinned as an action with its icon, or removed. The refresh item is kept
    * only when the playlist is expandable, and a spinner requested before the menu existed starts
    * now. Otherwise the item is removed and refreshItem is cleared, so the animation helpers skip
    * it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshAnimating)
            startRefreshAnimation();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Cancels any info lookup, drops the service reference and stops the blinker before the base
    * teardown.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      audioService = null;

      timeBlinker.stop();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;

      int id = item.getItemId();
      switch (id)
      {
         case R.id.stop:
            if (audioService != null)
            {
               Intent just = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(just);
            }
            result = true;
            break;
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         }
         case R.id.share:
         {
            String desc = "";
            String title = "";

            // The share text prefers what the service reports, then the current playlist item,
            // then TrackLabels for currentIndex.
            if (audioService != null && audioService.isPrepared())
            {
               title = audioService.getNowPlayingText();
               // no_track is not shared as a title; a shareable current item adds its URI after a
               // space.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  desc = getString(R.string.listening_to, title);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUrl())
               {
                  if (desc.length() > 0)
                     desc += " ";
                  desc += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem currentItem = playlist.getCurrentItem();
               desc = buildListeningToText(currentItem);
            }
            else
            {
               desc = "";
            }

            // When every source gave empty text, the share falls back to a TrackLabels label.
            if (desc.length() == 0)
               desc = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);

            result = true;
            break;
         }
         case R.id.refresh:
         {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            String eventName = getEventName();
            String audioStreamName = getString(R.string.Audio193307_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193307");
            Analytics.logDetail("Audio", "Refresh", null);

            result = true;
            break;
         }
         // The shuffle entries leave result false, so the base class is asked as well.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            // The repeat entries act only when a playlist is present.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
      }

      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position on every pause and resets retainingInstance.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         // Fills the info view from the stored fields. Artist, album, year, stream info and
         // description each have a heading, a divider and a text that are shown only when the
         // value is non-empty. An empty title shows track_has_no_title.
         case 2:
            if (!showingTrackInfo || trackInfoView == null)
               return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  titleText.setText(trackInfoTitle);
               else
                  titleText.setText(getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
            TextView t = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
               if (t != null)
               {
                  t.setText(trackInfoArtist);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null) heading.setVisibility(View.GONE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
               if (t != null) t.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            horizontalLine = trackInfoView.findViewById(R.id.album_line);
            t = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
               if (t != null)
               {
                  t.setText(trackInfoAlbum);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null) heading.setVisibility(View.GONE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
               if (t != null) t.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            horizontalLine = trackInfoView.findViewById(R.id.year_line);
            t = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
               if (t != null)
               {
                  t.setText(trackInfoYear);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null) heading.setVisibility(View.GONE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
               if (t != null) t.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
               if (t != null)
               {
                  t.setText(trackInfoShoutcast);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null) heading.setVisibility(View.GONE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
               if (t != null) t.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            horizontalLine = trackInfoView.findViewById(R.id.description_line);
            t = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
               if (t != null)
               {
                  t.setText(trackInfoDescription);
                  t.setVisibility(View.VISIBLE);

                  // The scroll is posted so it happens after the text is laid out, restoring the
                  // trackInfoScrollY saved before recreation.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
               if (heading != null) heading.setVisibility(View.GONE);
               if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
               if (t != null) t.setVisibility(View.GONE);
            }

            break;

         case 3:
            // With no item to look up, the progress dialog is removed, posted rather than done
            // inside onPrepareDialog, and the user is told so.
            if (pendingTrackInfoItem == null)
            {
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        removeDialog(3);
                        Toast.makeText(Audio193307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
                  });
               }

               Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");

               return;
            }

            // For streams, a URL not stored as bad starts a StreamInfoTask. A bad-page or
            // missing-page error stores the URL in lastBad7Html, and metadata goes to
            // showTrackInfo. A URL already stored skips the fetch and shows the dialog with empty
            // metadata.
            if (pendingTrackInfoItem.type.isLiveStream())
            {
               if (isNewTrackInfoHtml(pendingTrackInfoItem.uri))
               {
                  final AudioItem item = pendingTrackInfoItem;

                  pendingTrackInfoItem = item;

                  MediaCallbacks.Listener trackInfoListener = new MediaCallbacks.Listener()
                  {
                     public void onError(String streamUrl, int code)
                     {
                        // Remember a stream whose metadata page gave nothing usable.
                        if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                           lastBad7Html = streamUrl;
                     }

                     public void onMetadata(TrackMetadata2 metadata)
                     {
                        showTrackInfo(item, metadata);
                     }
                  };

                  StreamInfoTask metadataTask = new StreamInfoTask(trackInfoListener);
                  trackInfoTask = metadataTask;
                  metadataTask.execute(item.uri);
               }
               else
               {
                  showTrackInfo(pendingTrackInfoItem, TrackMetadata2.empty());
               }
            }
            else
            {
               // For other tracks, the callback posts the result to the handler, closes the
               // progress dialog and shows dialog 2. A non-empty remote title replaces the item
               // title. Artist, album and year come from the remote info, and any that are null or
               // empty stay hidden.
               final AudioItem itemCopy = pendingTrackInfoItem;
               pendingTrackInfoItem = itemCopy;
               MetadataCallback trackInfoListener = new MetadataCallback()
               {
                  public void onMetadataLoaded(final TrackMetadata remoteInfo)
                  {
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler == null)
                        return;

                     handler.post(new Runnable()
                     {
                        public void run()
                        {
                           removeDialog(3);

                           trackInfoTitle = itemCopy.title;
                           trackInfoArtist = "";
                           trackInfoAlbum = "";
                           trackInfoYear = "";
                           if (remoteInfo != null)
                           {
                              if (remoteInfo.title != null && remoteInfo.title.length() > 0)
                                 trackInfoTitle = remoteInfo.title;
                              trackInfoArtist = remoteInfo.artist;
                              trackInfoAlbum = remoteInfo.album;
                              trackInfoYear = remoteInfo.year;
                           }
                           trackInfoShoutcast = "";
                           trackInfoDescription = itemCopy.description;
                           trackInfoScrollY = 0;

                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               };

               // Assets are opened as a file descriptor through the AssetManager, prefixed with
               // the playlist folder when one is set; for example folder "f" and uri "a.mp3" open
               // "f/a.mp3".
               if (itemCopy.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                  trackInfoTask = assetTask;
                  try
                  {
                     String fname = itemCopy.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder))
                        fname = folder + "/" + fname;
                     assetTask.execute(getAssets().openFd(fname));
                  }
                  catch (IOException e)
                  {
                     // An asset that cannot be opened ends the lookup, closes the progress
                     // dialog and tells the user.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           public void run()
                           {
                              removeDialog(3);
                              Toast.makeText(Audio193307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Any other track is read from its URI by FileInfoTask.
                  FileInfoTask remoteTask = new FileInfoTask(trackInfoListener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(itemCopy.uri);
               }
            }
            break;
      }
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes, which come from
    * the saved preferences first.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int i = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem active = subMenu.findItem(i);

            if (active != null)
               active.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Starts at repeat_mode_off, so an unlisted mode checks that entry.
            int i = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case OFF:
                  i = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  i = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  i = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem active = subMenu.findItem(i);
            if (active != null)
               active.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the sound type from setSoundWithPermission: 1 ringtone, 2 notification, 3
    * alarm. A denied or cancelled request, which gives an empty result array, does nothing. The
    * pending values are cleared after any result, including codes passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestType = -1;
      pendingRequestTrack = -1;
   }

   /**
    * Acts only for an expandable playlist: ads are refreshed, and the manager status decides the
    * next step. EXPANDED expands again, SAVED reloads with a one-day max age (86,400,000 ms), and
    * other statuses do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio193307_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAge = 1000l * 60l * 60l * 24l;
            requestPlaylistLoad(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that state is being retained across a configuration change; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the fields that onCreate restores, under the same keys. The info dialog's scroll offset
    * is read from the live view only while the dialog is showing; otherwise no offset is written,
    * and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putInt("AutoPlayTrack", autoPlayTrack);

      if (pendingTrackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the playback and cache services once per start, guarded by serviceBound and
    * bindRequested, and registers the three local receivers that are not already registered. The
    * START intent carries player type 0. refreshPlaybackUi runs at the end, and with audioService
    * null it shows the idle state until onServiceConnected refreshes again.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      streamMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;

         Intent playbackIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
         playbackIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
         bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound beside it, so downloads and deletions go to it directly.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         // LocalBroadcastManager delivers only broadcasts sent within this process through the
         // same manager.
         IntentFilter audioServiceIntentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
         audioServiceIntentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceIntentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
         audioServiceIntentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
         audioServiceIntentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
         audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneSetReceiverFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
         ringtoneSetReceiverFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
         ringtoneSetReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetReceiverFilter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter playlistManagerFilter = new IntentFilter("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193307.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }

      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
    * sync, unbinds both connections, unregisters the receivers and drops the cached views, so the
    * next start finds them again.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio193307_PlaylistManager.isSaving(this))
         savePlaylist();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A binding still pending is undone here too.
      if (serviceBound || bindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
      }
      if (cacheBound || bindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      bindRequested = false;

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // seekBar and trackTitleView are looked up again on the next refresh.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Background pass that reconciles the cache service's records with the files on disk and with
    * the service's playback, returning true if anything changed. It reads the playlist and both
    * services through its activity field.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      Audio193307 activity;

      @Override
      protected Boolean doInBackground(Void... params)
      {
         boolean modified = false;

         if (activity.playlist == null || activity.audioCacheService == null)
            return modified;

         boolean enabled = CachePreferences.isCacheEnabled();
         boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

         // With a service, the item it is playing from this playlist becomes the comparison item;
         // for another playlist, AudioItem.empty() is used.
         if (activity.audioService != null)
         {
            boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem context = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            // isCancelled is checked for each item, so cancel(true) from onStop ends the loop
            // early.
            for (int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem item = activity.playlist.getItem(i);
               if (item == null)
                  continue;

               String url = item.uri;
               boolean sameItem = item.isSameAs(context);

               if (activity.audioCacheService.hasItem(url))
               {
                  CacheItem cacheItem = activity.audioCacheService.getItem(url);
                  // A record marked downloaded whose file is gone, or with caching disabled, is
                  // marked not downloaded. A record in state DOWNLOADED but not marked is marked
                  // downloaded if its file exists, and set to NONE otherwise. Example: with
                  // caching enabled, downloaded true and the file missing, it gets
                  // setItemDownloaded(url, false) and the list redraws.
                  if (cacheItem.downloaded)
                  {
                     boolean downloaded = enabled && isFileCached(activity, cacheItem.fileName);
                     if (!downloaded)
                     {
                        activity.audioCacheService.setItemDownloaded(url, false);
                        modified = true;
                     }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                     boolean downloaded = enabled && isFileCached(activity, cacheItem.fileName);
                     if (downloaded)
                        activity.audioCacheService.setItemDownloaded(url, true);
                     else
                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                     modified = true;
                  }

                  CacheItem.CacheState state = cacheItem.state;
                  // QUEUED items start downloading when auto-download is on and the item is
                  // downloadable and not a stream. PLAYING or STREAMING records of tracks that are
                  // not the current one become STOPPED.
                  if (autoDownload && state == CacheItem.CacheState.QUEUED)
                  {
                     if (item.isDownloadable() && !item.type.isLiveStream())
                         activity.audioCacheService.startDownload(item.uri);
                  }
                  else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING)
                  {
                     if (!nowPlaying || !sameItem)
                     {
                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                        modified = true;
                     }
                  }
               }

               // The current item gets STREAMING or PLAYING while playing and PAUSED while paused;
               // in other states it is left alone.
               if (nowPlaying && sameItem)
               {
                  CacheItem.CacheState state;

                  if (activity.audioService.isPlaying())
                  {
                     state = activity.audioService.isStreaming() ?
                        CacheItem.CacheState.STREAMING :
                        CacheItem.CacheState.PLAYING;
                  }
                  else if (activity.audioService.isPaused())
                  {
                     state = CacheItem.CacheState.PAUSED;
                  }
                  else
                  {
                     continue;
                  }

                  activity.audioCacheService.setItemState(url, state);
                  modified = true;
               }
            }
         }
         else
         {
            // Without a service, only the download bookkeeping is reconciled, and only for items
            // the cache knows.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem item = activity.playlist.getItem(i);
               if (item == null)
                  continue;

               String url = item.uri;
               if (!activity.audioCacheService.hasItem(url))
                  continue;

               CacheItem cacheItem = activity.audioCacheService.getItem(url);
               if (cacheItem.downloaded)
               {
                  if (enabled && isFileCached(activity, cacheItem.fileName))
                     continue;

                  activity.audioCacheService.setItemDownloaded(url, false);
               }
               else
               {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                     continue;

                  if (enabled && isFileCached(activity, cacheItem.fileName))
                     activity.audioCacheService.setItemDownloaded(url, true);
                  else
                     activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
               }

               modified = true;
            }
         }

         return modified;
      }

      /**
       * A true result redraws the list unless the task was cancelled or the list or its adapter is
       * missing.
       */
      @Override
      protected void onPostExecute(Boolean result)
      {
         if (isCancelled())
            return;

         if (!result)
            return;

         if (activity.recyclerView == null)
            return;
         RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
         if (adapter == null)
            return;

         adapter.notifyDataSetChanged();
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   /**
    * Hands p to the service, carrying over the service's position when it holds the same playlist.
    * If the service's playlist is not identical to the activity's and isSamePlaylist rejects p,
    * the method returns and the service keeps its own. Otherwise the track index is the service
    * playlist's current index. When that index is -1 or its item differs from the service's
    * current item, it is the current item's position in p instead, found by equality and then by
    * URI.
    */
   static void applyPlaylistToService(Audio193307 activity, Playlist p)
   {
      if (activity.audioService == null || p == null)
         return;

      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         // Keep the service's current track when the new playlist matches the one it is playing.
         Playlist.prepare();
         if (!servicePlaylist.isIdentical(activity.playlist))
         {
            if (!servicePlaylist.isSamePlaylist(p))
               return;

            int track = servicePlaylist.getCurrentIndex();

            // Example: the service playlist says index 4, but the service plays another item,
            // which p holds at 6; indexOf gives 6, and p's current index becomes 6. An index that
            // is not valid in p is not applied.
            if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), activity.audioService.getCurrentItem()))
            {
               AudioItem item = activity.audioService.getCurrentItem();
               track = item != null ? p.indexOf(item) : -1;
               if (track == -1 && item != null)
                  track = p.indexOfUri(item.uri);
            }

            if (p.isValidIndex(track))
            {
               p.setCurrentIndex(track);
            }
         }

         // p takes over the service's playback state whenever the service has a playlist.
         p.playerState = activity.audioService.getState();
      }

      activity.audioService.setPlaylist(p);
      activity.audioService.startPosition = 0;
   }

   /**
    * Resolves the cache name to a path through the cache service and checks that the file exists.
    * It returns false without a cache service or with a null or empty name.
    */
   static boolean isFileCached(Audio193307 activity, String url)
   {
      if (activity.audioCacheService == null || url == null || url.length() <= 0)
         return false;

      String filename = activity.audioCacheService.getItemPath(url);
      return new File(filename).exists();
   }
}
