/*
 * Plays a playlist of tracks through a bound AudioService and shows it with play, pause, seek,
 * previous, next, shuffle and repeat controls. The playlist is either built straight from resource
 * arrays in onCreate, or loaded or expanded by Audio193274_PlaylistManager; the manager hands it
 * back through its static current-playlist slot and announces it with a local broadcast.
 * PlaylistManagerReceiver then merges the service's play state into it, rebinds the list and
 * refreshes the controls. AudioServiceReceiver turns the service's state, position and title
 * broadcasts into seek bar, time label and title updates, with the time label blinking while
 * paused. Context menu actions download, cancel, delete or share a track, show its info through
 * dialogs 2 and 3, or set it as a system sound after the write-settings and storage permissions
 * are granted.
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

public class Audio193274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{	
    /**
     * Enable logging for this module
     */
    private static boolean loggingEnabled = true;

    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether ads are enabled for
     * this screen, passing the key "none", so the banner decision does not depend on per-instance
     * state.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    /**
     * Background color last passed to applyColors, stored only when it is not -1 and painted at
     * once onto the music_controls layout.
     */
    private int accentColorSet;

    /**
     * Tint for play, pause, previous, next, the title and both time labels, and for the shuffle or
     * repeat icon while that mode is on. applyThemeColors replaces the starting value, either with
     * the selected color or with the toolbar theme's text color.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from accentColor through the toolbar theme, or copies accentColor when no toolbar theme
     * resolves.
     */
    private int dimmedColor = -536870913;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * across recreation under "StatusText", and several checks compare it with the no_track string
     * to tell a real title from the empty state.
     */
    private String statusText;

    /**
     * Set once audioConnection reports the connection and cleared on disconnect or in onStop;
     * playTrack uses it to choose between binding and refreshing the UI straight away.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a connection that is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Taken from the binder in audioConnection; it stays null until connected and is nulled again
     * in onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * The activity's own playlist. After a connection or a manager broadcast it may be replaced by
     * the service's instance or by the freshly loaded one, so code holding an older reference can
     * fall out of step.
     */
    private Playlist playlist;
    
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads a saved file, whether onStop saves the playlist and whether onRestart checks
     * the manager's status.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 starts as soon as both playlist and service exist; refreshPlaylistUi and
     * onServiceConnected clear it after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate; restoreListPosition scrolls it and saveListPosition reads the first
     * fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found and configured in onCreate; its adapter is created lazily by refreshPlaylistUi once a
     * playlist exists.
     */
    protected RecyclerView recyclerView;
    
    /**
     * Content of track info dialog 2, inflated once in onCreateDialog and refilled on every
     * showing by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog restores it through a posted scrollTo.
     */
    int trackInfoScrollY;
    
    /**
     * These four flags decide which sound and share entries the context menu offers and whether
     * onContextItemSelected acts on them; with the values here only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask infoLoadTask;
    
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records that a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is there; it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * The refresh menu item whose action view is expanded as a spinner; null when the menu has not
     * been built or has no refresh entry.
     */
    private MenuItem refreshItem;
    
    private boolean showShareAction = true;
    
    /**
     * The trackInfo fields hold the text for dialog 2. showTrackInfo or the file metadata callback
     * fills them, and they are saved across recreation so a dialog that was open can be rebuilt
     * with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose status page lookup failed with a bad or missing page;
     * isNewTrackInfo skips lookups for that URL. Being volatile, a write from any thread is seen
     * by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 should show; cleared by its OK button or by cancelling, and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop null it so the next call finds the
     * current view again.
     */
    private TextView trackTitleView;
    
    /**
     * Flipped on every blink tick to alternate the current time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The current time label, seek bar and total time label are found lazily by their setters or
     * refreshPlaybackUi; onStop nulls seekBar so the next refresh finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the previous
     * one instead of queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Used for every register and unregister call; the receivers therefore hear only broadcasts
     * sent through the local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) of a request that waits for a permission
     * dialog, the settings screen or the permission callback; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; both are reset together to -1 when the request
     * finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Track to start automatically, read from the launching intent or from saved state. It is
     * played once playlist and service are both ready and then reset to -1, so a recreation does
     * not replay it.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Index passed to TrackLabels.getLabel when a share text would otherwise be empty.
     */
    int listeningIndex = -1;

    /**
     * Cache service reference from cacheConnection; while it is null the context menu actions fall
     * back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Handler used to update the UI on the main thread
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it syncs the UI, restarts blinking for a paused
     * track, decides which playlist the service and the activity share, and starts a pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef is read with get(), so the reference can come back null; the code below
            // checks audioService before relying on it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Update the UI to indicate playback state
            refreshPlaybackUi();

            // Restore blinking if paused
            if (audioService != null)
                if (isPlayingThisPlaylist())
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTask != null)
                            blinkTask.start();

           // Update playlist
           if (playlist != null && audioService != null)
           {
               // Three cases follow: the service has no tracks and takes this playlist from
               // scratch; it already holds the same playlist, so the activity adopts the service's
               // instance and its play state; or it holds another playlist, which is left
               // untouched.
               Playlist servicePlaylist = audioService.getPlaylist();

               if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
               {
                   audioService.setPlaylist(playlist);
                   audioService.startPosition = 0;
                   audioService.setAutoResume(false);
               }
               else if (playlist.isSamePlaylist(servicePlaylist))
               {
                   // Assigning the service's object makes both sides share one instance, so later
                   // index or shuffle changes made through either reference are seen by both.
                   playlist = servicePlaylist;
                   
                   audioService.startPosition = 0;
                   audioService.setAutoResume(false);
                   
                   // Tell playlist to repopulate itself, using its saved data
                   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                   if (adapter != null)
                       adapter.setPlaylist(servicePlaylist);
               }

               // Example: launched with AutoPlayTrack 3 while the service is stopped plays track
               // 3, and so does a service paused on a different playlist; a playing service, or
               // one paused on this playlist, keeps going. The request is cleared either way.
               if (autoPlayTrack >= 0)
               {
                   if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                       playTrack(autoPlayTrack);
                   autoPlayTrack = -1;
                   autoPlayPending = false;
               }
               else if (autoPlayPending)
               {
                   playTrack(0);
                   autoPlayPending = false;
               }
           } // end if

           // Icons follow the saved modes once the layout and service are ready.
           updateShuffleIcon(getShuffleMode());
           updateRepeatIcon(getRepeatMode());
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        } // end onServiceDisconnected()
    };// end audioConnection

    /**
     * Connection to AudioCacheService; the reference it stores lets context menu actions and the
     * sync task talk to the cache directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            // The shared cache file is selected first, then mergeAndDelete is given the file named
            // after this activity, so both calls act on the file just chosen.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // Make sure it knows what file to use
            audioCacheService.selectCacheFile("audio_cache.dat");
            // check for and merge older cache files
            audioCacheService.mergeAndDelete("Audio193274_cache.dat");
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Drops infoLoadTask together with the cache reference.
            infoLoadTask = null;
        } // end onServiceDisconnected()
    };// end cacheConnection

    /**
     * Each tick shows or hides the current time label, making it blink; it is started when
     * playback pauses, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }// end run()
    }); // end blinkTask

    /**
     * Updates the seek bar and time label from the service, then reposts itself after 1000 ms only
     * while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service reports no position; the label then reads 0:00.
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

                    // call update again in 1 second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        } // end run()
    }; // end progressUpdater

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent) {
      } // end onReceive()
    } // end class AudioCacheServiceReceiver

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the service is playing. It returns Boolean true when any record changed,
     * so onPostExecute can redraw the list, and it checks for cancellation between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio193274 activity;

        @Override
        protected final void onCancelled()
        {
        }// end onCancelled()

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            // Nothing is checked without both a playlist and a cache service, so the result stays
            // false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                
                // With a service, the track it plays from this playlist is also marked streaming,
                // playing or paused; without one, only the downloaded flags are reconciled.
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() takes the current item's place when the service plays
                    // another playlist; isCurrent is only acted on together with isServicePlaylist
                    // below.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int numTracks = activity.playlist.size();

                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            
                            // A record flagged downloaded keeps the flag only while caching is
                            // enabled and its file exists; otherwise the flag is cleared and the
                            // row counts as changed.
                            if (cacheItem.downloaded)
                            {
                                // cached file is gone or caching was disabled, so treat item as not cached
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                } // end if
                            } // end if
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in the DOWNLOADED state without the flag either gets
                                // the flag, when its file is present, or is reset to NONE.
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                changed = true;
                            } // end else-if
                          
                            CacheItem.CacheState itemState = cacheItem.state;
                            
                            // Queued records start downloading when auto-download is on, except
                            // items that are not downloadable or are live streams.
                            if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                // start auto-downloads
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.startDownload(item.uri);
                            } // end if
                            else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                            {
                                // make sure this isn't the current track
                                if (!isServicePlaylist || !isCurrent)
                                {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current track from this playlist.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } // end if
                            } // end else-if
                        } // end if

                        // update state of track the service is playing
                        if (isServicePlaylist && isCurrent)
                        {
                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its record
                            // as it is.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } // end if
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            } // end else-if
                        } // end if
                    } // end for
                } // end if
                else
                {
                    // Same reconciliation without play states; continue skips records that already
                    // agree, so changed is set only after an update.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            
                            if (cacheItem.downloaded)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    continue;

                                // cached file is gone or caching was disabled, so treat item as not cached
                                activity.audioCacheService.setItemDownloaded(url, false);
                            } // end if
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            } // end else

                            changed = true;
                        } // end if
                    } // end for
                } // end else
            }// end if
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }// end else-if

            return changed;
        }// end doInBackground()

        @Override
        protected final void onPostExecute(Object data)
        {
            // The list is redrawn only when the task was not cancelled and a record changed.
            Boolean changed = (Boolean)data;
            
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }// end if
        }// end onPostExecute()
    }; // end CacheSyncTask

    /**
     * Collapses the refresh item's action view, which ends the spinner, and clears the pending
     * flag so onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
          MenuItemCompat.collapseActionView(refreshItem);
        
        refreshSpinning = false;
    } // end stopRefreshSpinner()
    
    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists,
     * refreshSpinning is set instead so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
          MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } // end if
        else
            refreshSpinning = true;
    } // end startRefreshSpinner()

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this playlist the controls are enabled and filled from it; otherwise they
     * reset to 0:00 and no_track and the list is redrawn. It returns early when the layout has no
     * seek bar.
     */
    private void refreshPlaybackUi()
    {
        // Make sure UI elements have been initialized
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop nulls it.
        if (seekBar == null)
            return;
        
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            seekBar.setEnabled(true);

            // Is a track ready?
            if (audioService.isPrepared())
            {
                // Seek range equals the service's duration, so progress values and seekTo use the
                // same units as getCurrentPosition.
                seekBar.setMax(audioService.getDuration());

                // The title comes from the service unless a title view already shows a status
                // other than no_track; an error or earlier title set by a broadcast is kept.
                if (!((trackTitleView != null) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
                    setTrackTitle(audioService.getNowPlayingText());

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

                // -1 means no duration is known; the label then reads 0:00.
                int duration = audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // Update position in 1 second if playing something
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } // end if
            else
                seekBar.setProgress(0);

            // Listen for SeekBar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags act; a drag seeks playback when the service holds this playlist,
                // while the label follows the thumb either way.
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        // If the current playlist is playing, change the track position
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    } // end if
                } // end onProgressChanged()

                @Override
                public final void onStartTrackingTouch(SeekBar sb)
                {
                } // end onStartTrackingTouch()

                @Override
                public final void onStopTrackingTouch(SeekBar sb)
                {
                } // end onStopTrackingTouch()
            });// end OnSeekBarChangeListener
            
            // Buttons follow the service's playing state; updatePlayPauseButtons checks the
            // playlist match again.
            updatePlayPauseButtons(audioService.isPlaying());
        } // end if
        else
        {
            // not playing this playlist, so reset UI
            seekBar.setEnabled(false);
            // Not this playlist: every control resets and blinking stops, so nothing suggests that
            // a track from here is playing.
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            // The list is redrawn so its rows match the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        } // end else
    } // end refreshPlaybackUi()
    
    /**
     * Hands the playlist over through the manager's static current-playlist slot, then starts the
     * SAVE action with the file name; the slot must be filled before startService because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193274.PlaylistManager.action.SAVE", null, this, Audio193274_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193274_playlist.json");

        Audio193274_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    } // end savePlaylist()
    
    /**
     * Blinking stops only when a label exists; the label is then left visible, since a tick may
     * have hidden it.
     */
    private void stopBlinking()
    {
        // Stop blinking
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        } // end if
    } // end stopBlinking()
    
    /**
     * Builds the share text. For title T, artist A, no album, year Y and URL U the inner text is
     * "T (A, Y) U", which is then wrapped in listening_to. Without a title only the URL is used,
     * and with neither the result is empty, not wrapped.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        
        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Add additional metadata
                if (hasArtist || hasAlbum || hasYear)
                {
                  // Artist, album and year are joined by ", " in that order inside one pair of
                  // brackets; with only album B and year Y the text is "T (B, Y)".
                  title += " (";

                    if (hasArtist)
                    {
                      title += artist;

                        if (hasAlbum)
                          title += (", " + album);

                        if (hasYear)
                            title += (", " + year);
                    } // end if
                    else if (hasAlbum)
                    {
                      title += album;

                        if (hasYear)
                            title += (", " + year);
                    } // end else-if
                    else if (hasYear)
                        title += year;

                    title += ")";
                } // end if
                                
                // A shareable URL is added after a space, e.g. "T (A, Y) U".
                if (item.hasShareableUrl())
                    title = ((title.length() > 0) ? (title + " ") : title) + item.uri;
                
                description = title;
            }// end if
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    description = item.uri;
            }// end else
        }

        // An empty description stays unwrapped so callers can detect it and fall back to the label
        // for listeningIndex.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    } // end describeTrack()
    
    /**
     * Asks the manager to load the saved playlist file; the result reaches
     * PlaylistManagerReceiver, whose LOADED branch takes the playlist and whose NOT_LOADED branch
     * starts an expansion instead.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the playlist
        Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193274.PlaylistManager.action.LOAD", null, this, Audio193274_PlaylistManager.class);

        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193274_playlist.json");
        // The maximum age is in milliseconds; onCreate passes 86,400,000 (24 × 60 × 60 × 1000, one
        // day) or 0 when track info was showing.
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    } // end loadPlaylist()
    
    /**
     * Clears the pending lookup at once, then closes progress dialog 3, fills the track info
     * fields from the item and stream metadata, and opens dialog 2. The UI work is posted to
     * handler, which was created with the activity, so it runs on the main thread whichever thread
     * calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // With no metadata the title is just the item title and the stream status
                    // block stays empty, which onPrepareDialog hides.
                    if ((metadata == null) || (metadata == TrackMetadata2.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }// end if
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A stream's song title goes below the item title after two line
                        // separators, e.g. item "Radio" and song "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // from its own format string.
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                        lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                        lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                        lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                        lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } // end else

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // live streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the stream URL differs from the one recorded in lastBad7Html.
                    Analytics.logDetail("Audio", "Show Track Info", isNewTrackInfo(item.uri) ?
                    "Valid 7.html" :
                    "Invalid 7.html");
                } // end run()
            }); // end Runnable
    } // end showTrackInfo()
  
    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * saves the mode under PLAYLIST_MODE and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles at once; switching to SEQUENTIAL only changes the
            // mode field.
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        } // end if
        
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            // The service copy is not shuffled a second time when it hasSameOrder as the local
            // playlist. When there is no local playlist it is always shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        } // end if

        updateShuffleIcon(mode);

        // Save shuffle setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // commit stores the value before returning, so the next getShuffleMode reads the new
            // mode.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            } // end if
        } // end if

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    } // end setShuffleMode()
    
    /**
     * SHUFFLE only retints the current drawable with accentColor; the other modes reset the
     * drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        switch (mode)
        {
            case SHUFFLE:
            {
                ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (ibShuffle != null)
                    ibShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }// end case
            break;

            case SEQUENTIAL:
            {
                ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (ibShuffle != null)
                {
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                } // end if
            } // end case
            break;

            default:
            {
                ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (ibShuffle != null)
                {
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                } // end if
            } // end case
            break;
        } // end switch
    } // end updateShuffleIcon()
    
    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * choice is saved under REPEAT_MODE, and the toast shows only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        
        // Save repeat setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            } // end if
        } // end if

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    } //  end setRepeatMode()
    
    /**
     * ALL_TRACKS and ONE_TRACK use accentColor with the plain or single-repeat drawable; OFF and
     * any other value use the plain drawable with dimmedColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        switch (mode)
        {
            case ALL_TRACKS:
            {
                ImageView ivMode = (ImageView)findViewById(R.id.indicator_repeat);
                if (ivMode != null)
                {
                    ivMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter is replaced by the next call, so the icon ends up
                    // tinted with accentColor.
                    ivMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } // end if
            }// end case
            break;

            case ONE_TRACK:
            {
                ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
                if (ivRepeat != null)
                {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } // end if
            } // end case
            break;

            default:
            case OFF:
            {
                ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
                if (ivRepeat != null)
                {
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                } // end if
            } // end default
            break;
        } // end switch
    } // end updateRepeatIcon()
    
    /**
     * False without a cache service or with a null or empty name; otherwise asks the file system
     * whether the path the service gives for that name exists.
     */
    private boolean cacheFileExists(String fileName)
    {
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists());
    } // end cacheFileExists()
    
    /**
     * True for any non-null URL except the last one whose status page failed; a failing stream is
     * looked up again only after another stream has failed.
     */
    private boolean isNewTrackInfo(String url)
    {
        return ((url != null) && (!url.equals(lastBad7Html)));
    } // end isNewTrackInfo()
    
    /**
     * Both buttons report to the same listener, which tells them apart by whichButton; a back
     * press or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    } // end showConfirmDialog()
    
    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Buttons are looked up lazily, so the method works before onCreate has stored them.
        boolean showPause = (playing && isPlayingThisPlaylist());
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(ImageButton.GONE);
            else
                playButton.setVisibility(ImageButton.VISIBLE);
        } // end if
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(ImageButton.VISIBLE);
            else
                pauseButton.setVisibility(ImageButton.GONE);
        } // end if
    } // end updatePlayPauseButtons()
    
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The Toast is created once with empty text and then reused; empty or null messages
            // are ignored.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            } // end if
        } // end if
    } // end showToast()
    
  /**
   * Remembers the request, then asks for storage write access, first through an explanation dialog
   * when the system suggests one; ringtoneType doubles as the request code that
   * onRequestPermissionsResult receives. With access already granted the sound is set at once.
   */
  private void requestStoragePermission(int ringtoneType, int itemIndex)
  {
      pendingRequestCode = ringtoneType;
      pendingTrackIndex = itemIndex;

      // request permission from user
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
          {
              // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
              // response! After the user sees the explanation, try again to request the permission.

              String message = getString(R.string.file_save_permission_request);

              showConfirmDialog(message, new DialogInterface.OnClickListener()
              {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                      switch (whichButton)
                      {
                          default:
                          case DialogInterface.BUTTON_NEGATIVE:
                          {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                          }//end case
                          break;

                          case DialogInterface.BUTTON_POSITIVE:
                          {
                              ActivityCompat.requestPermissions(Audio193274.this, new String[]
                              {
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                              }, pendingRequestCode);
                          } // end case
                          break;
                      } // end switch
                  } // end onClick()
              }, new DialogInterface.OnCancelListener()
              {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                  }// end onCancel()
              });
          } // end if
          else
          {
              // No explanation needed, we can request the permission.
              ActivityCompat.requestPermissions(this, new String[]
              {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, pendingRequestCode);
          } // end else
      } // end if
      else
      {
          // ringtoneType follows the context menu groups: 1 ringtone, 2 notification, 3 alarm,
          // since Menu.FIRST is 1.
          switch (ringtoneType)
          {
              case 1:
                  setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
              break;
              case 2:
                  setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
              case 3:
                  setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
              break;
          } // end switch

          // done
          pendingRequestCode = -1;
          // Both values reset here because no permission callback follows when access was already
          // granted.
          pendingTrackIndex = -1;
      } // end else
  } // end requestStoragePermission()
    
    /**
     * Explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult then continues to requestStoragePermission if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the user straight to this app's entry in the
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, 50);
                    } // end case
                    break;
                } // end switch
            } // end onClick()
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // end onCancel()
        });
    } // end requestWriteSettingsPermission()
  
    private void setTotalTimeText(String text)
    {
        // Make sure UI element has been initialized
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    } // end setTotalTimeText()
    
    /**
     * Derives accentColor from selectedColor or from the toolbar theme's text color, then
     * dimmedColor from accentColor, and tints every control. If no toolbar theme resolves for -1,
     * accentColor keeps its previous value and dimmedColor equals it.
     */
    private void applyThemeColors(int selectedColor)
    {
        // -1 means no color was selected, so derive it from the toolbar theme
        if (selectedColor == -1)
        {
            int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (themeResID != 0)
            {
                int colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
                
                accentColor = colorPrimary;
            } // end if
        } // end if
        else
            accentColor = selectedColor;
        
        // dimmedColor starts equal to accentColor and is replaced by the theme's secondary color
        // whenever a toolbar theme resolves.
        dimmedColor = accentColor;

        int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (themeResID != 0)
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResID), accentColor);
        
        // Play, pause, previous, next, the title and both time labels take accentColor; shuffle
        // and repeat start dimmed until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView ivControlButton = (ImageView)findViewById(R.id.play);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        ivControlButton = (ImageView)findViewById(R.id.pause);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView tvTitle = (TextView)findViewById(R.id.track_title);
        if (tvTitle != null)
            tvTitle.setTextColor(accentColor);
        
        TextView tvTime = (TextView)findViewById(R.id.time_current);
        if (tvTime != null)
            tvTime.setTextColor(accentColor);
        
        ivControlButton = (ImageView)findViewById(R.id.prev);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        ivControlButton = (ImageView)findViewById(R.id.next);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        ivControlButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        
        ivControlButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivControlButton != null)
            ivControlButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        
        tvTime = (TextView)findViewById(R.id.time_total);
        if (tvTime != null)
            tvTime.setTextColor(accentColor);
    } // end applyThemeColors()
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream and,
     * for ringtones, a phone; each failure shows a long toast naming the reason. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int itemIndex, final int type)
    {
        // make sure external storage is available; can't set sounds if not
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // Set the track as the selected sound
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream())
                    {
                        // alert user that Live Streams can't be set as sounds
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } // end if
                    else
                    {
                        // ringtones need telephony capability
                        if ((hasPhone() == false) && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } // end if
                        else
                        {
                            // The work happens in SetRingtoneService; SetRingtoneReceiver listens
                            // for its result broadcasts.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } // end else
                    } // end else
                } // end if
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } // end else
            } // end if
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } // end else
        } // end if
        else
        {
            // alert user that they need storage access to set sounds
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } // end else
    } // end setTrackAsSound()
    
    private void setCurrentTimeText(String text)
    {
        // Make sure UI element has been initialized
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    } // end setCurrentTimeText()

    /**
     * Marks the row current, hands the playlist to the service and starts its play action with the
     * row. If the service is not bound yet the same intent is used to bind and the UI updates in
     * onServiceConnected; otherwise it refreshes at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so nothing plays before refreshPlaylistUi has created
        // it or when the row does not exist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            // Send playlist to service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send play action to service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            
            startService(playIntent);

            // Update the UI
            trackTitleView = null;
            
            // Binding here also sets serviceBinding, so onStart does not bind a second time and
            // onStop unbinds.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } // end if
            else
                refreshPlaybackUi();
        } // end if
    } // end playTrack()
    
    private void setTrackTitle(String title)
    {
        // statusText is stored first, so the text survives even when the view cannot be found yet.
        statusText = title;
        
        // Make sure UI element has been initialized
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
    } // end setTrackTitle()
    
    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name = "";
        
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        } // end switch
        
        return name;
    } // end getSoundTypeName()
    
    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    } // end getAnalyticsEventName()
    
    /**
     * Puts a playlist built without tracks, carrying the name, modes and id, into the manager's
     * slot, then starts EXPAND with the four resource arrays. The manager saves after expanding
     * and answers with PLAYLIST_EXPANDED, whose handler stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193274.PlaylistManager.action.EXPAND", null, 
                                         getApplicationContext(), Audio193274_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio193274/playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The slot must hold the playlist shell before the service starts, because the intent
        // carries only resource ids and flags.
        Audio193274_PlaylistManager.setCurrentPlaylist(builder.build());

        // Files, titles, descriptions and track types come from four parallel resource arrays, the
        // same ones onCreate uses to build a playlist directly.
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193274_track_files);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193274_track_titles);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193274_track_descriptions);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193274_track_types);

        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193274_playlist.json");
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        
        // Update UI
        startRefreshSpinner();
    } // end expandPlaylist()
    
    /**
     * Creates the adapter the first time it runs and refreshes it on later calls, then restores
     * the scroll position. A pending auto-play starts only when the service is stopped, or
     * paused on a different playlist.
     */
    private void refreshPlaylistUi()
    {
        // Make sure the playlist has been created and UI elements initialized
        if (recyclerView == null)
            return;
        
        // Update playlist UI
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193274));
        else
        {
            // Tell playlist to repopulate itself, using its saved data
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        } // end else

        // Restore list scroll
        restoreListPosition();

        boolean playlistsMatch;

        // Start any pending auto-play
        if ((playlist != null) && (audioService != null))
        {
            // A requested track is tried once and cleared whatever the service state.
            if (autoPlayTrack >= 0)
            {
                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                
                autoPlayTrack = -1;
            } // end if
            else
            {
                // With no requested track and no pending flag the method returns here, leaving
                // autoPlayPending untouched.
                if (!autoPlayPending)
                    return;

                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            } // end else
            
            autoPlayPending = false;
        } // end if
    } // end refreshPlaylistUi()
    
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the list scroll position goes to getPreferences
     * instead, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
      return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }//end getPrefs

    /**
     * loadRepeatMode falls back to OFF whenever the preferences exist, so the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
      Playlist.RepeatMode mode = loadRepeatMode();

      // if saved repeat mode isn't found, try getting from playlist or service
      if (mode == null)
      {
        if (playlist != null)
          mode = playlist.repeatMode;
        else if (audioService != null)
          mode = audioService.getRepeatMode();
        else
          mode = Playlist.RepeatMode.OFF;
      }//end if

      return mode;
    }//end getRepeatMode

    /**
     * loadShuffleMode falls back to SEQUENTIAL whenever the preferences exist, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
      Playlist.ShuffleMode mode = loadShuffleMode();

      // if saved shuffle mode isn't found, try getting from playlist or service
      if (mode == null)
      {
        if (playlist != null)
          mode = playlist.shuffleMode;
        else if (audioService != null)
          mode = audioService.getShuffleMode();
        else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }//end if

      return mode;
    }//end getShuffleMode

    private Playlist.RepeatMode loadRepeatMode()
    {
      Playlist.RepeatMode mode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
        String savedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        mode = Playlist.RepeatMode.valueOf(savedMode);
      }//end if

      return mode;
    }//end loadRepeatMode

    private Playlist.ShuffleMode loadShuffleMode()
    {
      Playlist.ShuffleMode mode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
        String savedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        mode = Playlist.ShuffleMode.valueOf(savedMode);
      }//end if

      return mode;
    }//end loadShuffleMode
    
    /**
     * Scrolls to the row saveListPosition stored, or to the top when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        } // end if
    } // end restoreListPosition()

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state and current index. It runs in onPause and before a refresh, so the
     * list can return to the same place.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    
            if (position == -1)
                position = 0;
    
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor settings = preferences.edit();
                
                if (settings != null)
                {
                    settings.putInt("listIndex", position);
    
                    if (playlist != null)
                    {
                        // playerState is stored by enum name.
                        settings.putString("playerState", playlist.playerState.name());
                        settings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
    
                    settings.commit();
                }// end if
            } // end if
        }// end if
    } // end saveListPosition()
    
    /**
     * True only with both a service and a playlist and when the service's playlist counts as the
     * same; most controls and the service receiver key off this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    } // end isPlayingThisPlaylist()
    
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Below API level M the write-settings permission has no runtime grant, so it is treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    } // end canWriteSettings()
    
    private boolean hasPhone()
    {
        TelephonyManager telephone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // A device without a telephony service counts as having a phone; otherwise any phone type
        // except PHONE_TYPE_NONE does.
        return ((telephone == null) || (telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    } // end hasPhone()
    
    /**
     * Copies the play state of the service's playlist into a newly loaded playlist and hands it to the service.
     */
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                // Playlist.prepare runs whenever the service has a playlist, before any
                // comparison.
                Playlist.prepare();

                // If the service's playlist is not identical to the local one, the loaded copy is
                // used only when it is the same playlist; for a different playlist the method
                // returns without handing anything to the service.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();
                
                    // the loaded track list is not necessarily in the same order, so look up the service's current item
                    if ((currentTrack == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false))
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if (serviceCurrentItem != null)
                        {
                            // Lookup is by item first, then by URI; e.g. a service on item X whose
                            // loaded copy holds X at row 5 moves the loaded current index to 5.
                            currentTrack = loadedPlaylist.indexOf(serviceCurrentItem);
                                
                            if (currentTrack == -1)
                                currentTrack = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                        } // end if
                        else
                            currentTrack = -1;
                    } // end if
                    
                    if (loadedPlaylist.isValidIndex(currentTrack))
                        loadedPlaylist.setCurrentIndex(currentTrack);
                } // end if
                
                // The loaded playlist takes the service's playback state whenever the service had
                // a playlist, identical or not.
                loadedPlaylist.playerState = audioService.getState();
            } // end if

            // The service receives the loaded playlist and restarts its start offset at 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        } // end if
    } // end mergeServicePlaylist()
    
    /**
     * Check if the external storage is mounted
     * @return true if external storage is mounted, false otherwise
     */
    private static boolean isExternalStorageMounted() 
    {
        String state = Environment.getExternalStorageState();
        
        return Environment.MEDIA_MOUNTED.equals(state);
    } // end isExternalStorageMounted()
    
    /*
     * Overridden methods
     */
    
    @Override 
    protected final void applyColors(int background, int color)
    {
        // A background of -1 leaves the controls' background alone; color is passed on, where -1
        // means take it from the theme.
        if (background != -1)
        {
            accentColorSet = background;
  
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(accentColorSet);
        }// end if
        
        applyThemeColors(color);
    }// end applyColors
    
    /**
     * Group ids carry the action and item ids carry the row, so onContextItemSelected can tell
     * both apart: FIRST ringtone, +1 notification, +2 alarm, +3 share, +5 track info. A row
     * without an item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(itemIndex))
        {
            // Get context menu info
            AudioItem item = playlist.getItem(itemIndex);
            
            if (item != null)
            {
              menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, itemIndex, 0, R.string.audio_context_menu_track_info);
            }// end if
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasPhone())
                menu.add(Menu.FIRST, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(Menu.FIRST + 1, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(Menu.FIRST + 2, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(Menu.FIRST + 3, itemIndex, 0, R.string.audio_context_menu_share);
        }// end if
    }// end onCreateItemContextMenu

    @Override
    public final String[] getActivityClasses()
    {
     return getResources().getStringArray(R.array.activity_000_classes);
    }// end getActivityClasses()

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }// end getActivityType()

    /**
     * Negative rows are ignored; others play that row and log a Play event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        
        playTrack(index);
        
        getAnalyticsEventName();
        getString(R.string.Audio193274_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193274");
    } // end onItemClick()
    
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193274_activity_title);
    } // end getActivityTitle()

    @Override
    protected final boolean shouldShowAds()
    {
        // The base activity consults this result to decide on ads.
        return activityHelper.isEnabled(this, "none");
    } // end shouldShowAds()
    
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    } // end setContentLayout()

    @Override
    public final void loadAds()
    {
        super.loadAds();
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // end loadAds()
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50)
        {
            // we got the WRITE_SETTINGS permission?
            if (canWriteSettings())
            {
                // With the grant in place the remembered request continues to the storage step;
                // without it the request is dropped.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingRequestCode,  pendingTrackIndex);
            } // end if
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // end else
        } // end if
    
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    @Override
    public void onBackPressed()
    {
        // perform default functionality...
        super.onBackPressed();
    }// end onBackPressed()
    
    /**
     * Dispatches the control buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View view)
    {
      if (view != null)
      {
        int viewID = view.getId();
  
        if (viewID == R.id.play)
        {
            // Play hands the whole local playlist to the service and starts at its current row, or
            // at 0 without a playlist.
            if (audioService != null)
            {
                // Start playback
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                
                startService(playIntent);
                
                getAnalyticsEventName();
                getString(R.string.Audio193274_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193274");
            } // end if
        } // end if
        else if (viewID == R.id.pause)
        {
            // Pause and stop go to the service by action, whichever playlist it holds.
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } // end if
        } // end if
        else if (viewID == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } // end if
        } // end if
        
        // Previous/Next
        else if (viewID == R.id.prev)
        {
            // Previous and next go through the service when it holds this playlist; otherwise they
            // only move the local current row and redraw the list, without playing.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } // end if
            else if (playlist != null)
            {
                playlist.previous();
                
                // Update the adapter to highlight the proper track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // end if
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } // end else
        } // end if
        else if (viewID == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } // end if
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                
                // Update the adapter to highlight the proper track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // end if
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } // end else
        } // end if
        // Shuffle/Repeat
        else if (viewID == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        } // end else-if
        else if (viewID == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
                default:
                break;
            } // end switch
        } // end else-if
      }// end if
    } // end onClick()

    /**
     * The item id is the row and the group id the action. Sound and share actions obey the allowed
     * flags; sound actions ensure write-settings first and storage second. A row of -1 and unknown
     * groups go to the base class, handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem context)
    {
        int itemIndex = context.getItemId();
        
        if (itemIndex != -1)
        {
            int groupId = context.getGroupId();

            switch (groupId)
            {
                case Menu.FIRST: // ringtone
                {
                  if (ringtoneAllowed)
                  {
                    // Storage permission is asked only once write-settings is allowed; otherwise
                    // the settings screen comes first and onActivityResult continues from there.
                    if (canWriteSettings())
                        requestStoragePermission(Menu.FIRST, itemIndex);
                    else
                        requestWriteSettingsPermission(Menu.FIRST, itemIndex);
                  } // end if
                } // end case
                break;

                case Menu.FIRST + 1: // notification
                {
                  if (notificationAllowed)
                  {
                    if (canWriteSettings())
                            requestStoragePermission(Menu.FIRST + 1, itemIndex);
                    else
                            requestWriteSettingsPermission(Menu.FIRST + 1, itemIndex);
                  } // end if
                } // end case
                break;

                case Menu.FIRST + 2: // alarm
                {
                  if (alarmAllowed)
                  {
                    if (canWriteSettings())
                            requestStoragePermission(Menu.FIRST + 2, itemIndex);
                    else
                            requestWriteSettingsPermission(Menu.FIRST + 2, itemIndex);
                  } // end if
                } // end case
                break;

                case Menu.FIRST + 3: // share
                {
                  if (shareAllowed)
                  {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        // Get the audio item
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null)
                        {
                            // Build sharing content
                            String description = describeTrack(item);
                            
                            // An item without title or URL is shared as the label for
                            // listeningIndex.
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, TrackLabels.getLabel(this, listeningIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } // end if
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } // end if
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Begin sharing activity
                    if (intent != null)
                        startActivity(intent);
                  } // end if
                } // end case
                break;
                
                case Menu.FIRST + 5: // get track info
                {
                  if (playlist != null)
                  {
                    // Get the audio item
                    AudioItem item = playlist.getItem(itemIndex);
      
                    if (item != null)
                    {
                      // Storing the item before showDialog(3) matters, because onPrepareDialog(3)
                      // starts the lookup from gettingTrackInfo.
                      gettingTrackInfo = item;
                            showDialog(3);
                    } // end if
                  } // end if
                } // end case
                break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                {
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getString(R.string.Audio193274_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193274");
                } // end case
                break;

                // Download and play: a PendingIntent to the service's PLAY action carrying the
                // row, playlist id, manager prefix, title and a nested playlist-load PendingIntent
                // goes with the download request as its autoplay intent.
                case 11: // download and play
                {
                    // Get the audio item
                    AudioItem item = (playlist != null) ? playlist.getItem(itemIndex) : null;

                    // Only downloadable items that are not live streams qualify; others are
                    // ignored without a message.
                    if ((item != null) && (item.isDownloadable() == true) && (item.type.isLiveStream() == false))
                    {
                        // Every PendingIntent gets its own request code from RequestCodes.next(),
                        // so one made for an earlier track is not matched and reused for this one.
                        int requestCode = RequestCodes.next();
                        String trackTitle = item.title;
    
                        // Initialize autoplay intent
                        Intent autoPlayIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                        // add info to identify playlist
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);

                        // The manager prefix and load intent let the playlist be loaded from its
                        // file when the autoplay intent fires.
                        autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193274_PlaylistManager.getPrefsKeyPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty())
                            autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);

                        // add load intent
                        Intent loadIntent = Audio193274_PlaylistManager.createLoadIntent(this, "Audio193274_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
    
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
    
                          if (autoPlayPendingIntent != null)
                          {
                              // With the cache service bound the download is requested directly;
                              // otherwise a DOWNLOAD intent with the same URI and autoplay intent
                              // starts the service.
                              if (audioCacheService != null)
                                  audioCacheService.download(item.uri, false, true, autoPlayPendingIntent);
                              else
                              {
                                  // Start the cache intent
                                  Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                  serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                  serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                  serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
    
                                  startService(serviceIntent);
                              } // end else

                              getAnalyticsEventName();
                              getString(R.string.Audio193274_activity_title);
                              Analytics.trackEvent("Audio", "Play", "Audio193274");
                          } // end if
                          else
                          {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } // end else
                    } // end if
                } // end case
                break;

                case 12: // cache
                {
                    // Get the audio item
                    AudioItem item = (playlist != null) ? playlist.getItem(itemIndex) : null;
                    
                    if ((item != null) && (item.isDownloadable() == true) && (item.type.isLiveStream() == false))
                    {
                        // Caching alone starts a plain download without autoplay, directly or
                        // through a DOWNLOAD intent.
                        if (audioCacheService == null)
                        {
                          Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                          serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
    
                          startService(serviceIntent);
                        } // end if
                        else
                          audioCacheService.startDownload(item.uri);                          
                    } // end if
                } // end case
                break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    } // end if
                } // end case
                break;

                case 16: // pause
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if ((audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())))
                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        } // end if
                } // end case
                break;

                case 17: // stop
                {
                    if ((audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())))
                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            
                          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        } // end if
                } // end case
                break;

                // Clear progress stores 0 for the row; if it is the service's current track of
                // this playlist, playback also moves to the start. Another row without a cache
                // service changes nothing, and the list is not redrawn.
                case 18: // clear progress
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean itemUpdated = false;
                          
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            // reset the pointer to the audio to the beginning
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            // reset saved progress
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);

                            itemUpdated = true;
                        }// end if
                        else if (audioCacheService != null)
                        {
                            // Rows other than the playing one only lose their saved progress.
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            
                            itemUpdated = true;
                        }// end else-if
                        
                        if (itemUpdated)
                        {
                            // Update UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }// end if
                    } // end if
                } // end case
                break;

                // Deletion goes to the cache service directly or through a DELETE intent.
                case 19: // delete from cache
                {
                  if (playlist != null)
                  {
                    // Get the audio item
                    AudioItem item = playlist.getItem(itemIndex);
      
                    if (item != null)
                    {
                      if (audioCacheService == null)
                      {
                        Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
      
                        startService(serviceIntent);
                      } // end if
                      else
                        audioCacheService.deleteItem(item.uri);
                    } // end if
                  } // end if
                } // end case
                break;

                default:
                    return super.onContextItemSelected(context);
            } // end switch
        } // end if
        else
            return super.onContextItemSelected(context);
        
        return true;
    } // end onContextItemSelected()
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the content view through setContentLayout, so the views found
        // below exist.
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193274_activity_title);
        
        // Get the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        // Inflates the controls layout into the stub; NO_ID keeps whatever id the inflated root
        // already has.
        if (stub != null)
        {
          // set the resource for the ViewStub
          stub.setLayoutResource(R.layout.music_controls);
          
          // set the id for the inflated view
          stub.setInflatedId(View.NO_ID);
          
          // inflate the view; hide the stub if nothing was inflated
          if (stub.inflate() == null)
              stub.setVisibility(View.GONE);
        }// end if
        
        // Every control routes its taps to onClick.
        if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
          playButton.setOnClickListener(this);
        
        if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
          pauseButton.setOnClickListener(this);
        
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
          imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
          imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
          imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
          imageButton.setOnClickListener(this);
        
        // Initialize RecyclerView and LayoutManager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
 
        // Use a linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // true if track info was shown or being retrieved
        boolean trackInfoPending;

        // Restore saved settings
        if (savedInstanceState != null)
        {
            // A recreated activity restores the dialog state, refresh flags and status text;
            // trackInfoPending also counts a lookup that was still running.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // setTrackTitle runs now so the title survives recreation even before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // end if
        else
            trackInfoPending = false;
        
        // Determine action requested by intent
        Intent intent = getIntent();
        
        if (intent != null)
        {
            // AutoPlayTrack comes from the saved state on recreation, where a handled request is
            // already -1, so it is not repeated; on first launch it comes from the intent.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        } // end if
        
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built from the resource arrays. When it is busy, only the flags are set
        // and its coming broadcast supplies the playlist.
        if (!Audio193274_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio193274_track_types, R.array.Audio193274_track_files);
            
            if (playlistIsExpandable)
            {
                // Only offer to refresh the playlist if it can be expanded
                needRefreshAction = true;

                // Don't use a cached playlist age limit if track info was being shown
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? (24L * 60L * 60L * 1000L) : 0L);
            } // end if
            else
            {
                // Create a playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Built with the same name and id that expandPlaylist uses, plus the saved shuffle
                // and repeat modes.
                builder.name = "Audio193274/playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                R.array.Audio193274_track_files,
                R.array.Audio193274_track_titles,
                R.array.Audio193274_track_descriptions,
                R.array.Audio193274_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                
                // The list gets its adapter right away because no broadcast will deliver this
                // playlist.
                refreshPlaylistUi();
            } // end else
        } // end if
        else
        {
            // Saved state already holds both flags, so they are recomputed only on a first launch.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio193274_track_types, R.array.Audio193274_track_files);
                needRefreshAction = playlistIsExpandable;
            } // end if
                
            // A running expansion shows the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status stops it.
            if (Audio193274_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        } // end else
        
        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Display banner ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            displayRotation = display.getRotation();

        // Colors come from the theme here; applyColors can override them later.
        applyThemeColors(-1);
    } // end onCreate()
    
    /**
     * Dialog 2 is the track info view, created once and refilled in onPrepareDialog; dialog 3 is
     * an indeterminate progress dialog whose cancel stops the lookup. They are managed dialogs, so
     * removeDialog(3) makes the next showDialog(3) build a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;

        switch (id)
        {
        // track info
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            // Create the dialog
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    } // end onClick()
                  }
                  )
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                      @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                          showingTrackInfo = false;
                    } // end onCancel()
                  }
                  )
                  .create();
        break;
        case 3:
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            dialog = trackInfoDialog;
            trackInfoDialog.setMessage(getString(R.string.getting_track_info));            
            trackInfoDialog.setIndeterminate(true);

            // Cancelling cancels the running task, drops the pending item and removes the dialog;
            // with no task running nothing beyond the dismissal happens.
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // stop getting track info
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        
                        gettingTrackInfo = null;
                          removeDialog(3);
                    } // end if
                } // end onCancel()
            }); // end OnCancelListener()
        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        } // end switch
        
        return dialog;
    } // end onCreateDialog()

    /**
     * Share is forced into the action bar with its icon when showShareAction is set; refresh is
     * kept only with needRefreshAction and gets its spinner if one was asked for earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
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
                } // end if
            }// end if
        }// end if
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinning)
                startRefreshSpinner();
        } // end if
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } // end else

        // createOptionsMenu in the base class receives the inflater and menu and decides the
        // result.
        return super.createOptionsMenu(inflater, menu);
    } // end onCreateOptionsMenu()

    /**
     * Cancels any track info task, drops the pending item and service reference, and stops
     * blinking before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        // dismiss dialogs
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }// end if

        gettingTrackInfo = null;

        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    } // end onDestroy()
    
    /**
     * Options menu: handled items set processed, and anything unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        
        int idItem = item.getItemId();
        
        switch (idItem)
        {
        case R.id.share:
        {
            String description = "";
            
            // Get the current audio item
            if ((audioService != null) && (audioService.isPrepared()))
            {
                // Is track metadata available?
                String trackTitle = audioService.getNowPlayingText();
                // A title equal to no_track counts as no title.
                boolean gotTrackTitle = ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))));
                
                if (gotTrackTitle)
                    description = getString(R.string.listening_to, trackTitle);
                
                // Is a URL available?
                AudioItem item2 = audioService.getCurrentItem();
                // While the service has a prepared track, the share text is its now playing title
                // plus a shareable URL; otherwise the local current item is described.
                boolean gotUrl = ((item2 != null) && (item2.hasShareableUrl()));

                if (gotUrl)
                    description += ((description.length() > 0) ? " " : "") + item2.uri;
            } // end if
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                description = describeTrack(playlist.getCurrentItem());
            
            // An empty text falls back to the label for listeningIndex, so sharing always sends
            // something.
            if (description.length() == 0)
                description = getString(R.string.listening_to, TrackLabels.getLabel(this, listeningIndex));
            
            // Begin sharing activity
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
   
           intent.putExtra(Intent.EXTRA_TEXT, description);
           
           startActivity(intent);
           
           processed = true;
          } // end case
          break;

          case R.id.stop:
          {
            if (audioService != null)
            {
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } // end if
            
            processed = true;
          } // end case
          break;

          case R.id.goto_current_track:
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            processed = true;
          } // end case
          break;

          case R.id.refresh:
          {
            // The position is saved first so the list can return to it once the expanded playlist
            // arrives.
            saveListPosition();
  
            expandPlaylist();
  
            getAnalyticsEventName();
            getString(R.string.Audio193274_activity_title);
            
            Analytics.trackEvent("Audio", "Refresh", "Audio193274");
            Analytics.logDetail("Audio", "Refresh", null);

            processed = true;
          } // end case
          break;

          // Shuffle items leave processed false, so they also reach the base class; repeat items
          // count as handled only with a playlist.
          case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

          case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

          case R.id.repeat_mode_all:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              processed = true;
            }
            break;

          case R.id.repeat_mode_single:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              processed = true;
            }
            break;

          case R.id.repeat_mode_off:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.OFF, null);
              processed = true;
            }
            break;
        } // end switch

        return processed || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected()
        
    @Override
    public void onPause()
  {
    super.onPause();
    
    // Saving here keeps the scroll position and current row even if the process ends while in the
    // background.
    saveListPosition();
    
    retainingInstance = false;
  }// end onPause()
  
    /**
     * Runs on each showing of a managed dialog. For 2 it fills each section and hides its heading,
     * divider and text when empty; for 3 it starts the metadata lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id,dialog);
        
        switch (id)
        {
        case 2:
            // Show track info dialog
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // Without a stored title the dialog shows track_has_no_title.
                    String title = getString(R.string.track_has_no_title);

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;

                    titleText.setText(title);
                } // end if

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description all follow this pattern:
                // shown with text when non-empty, otherwise heading, divider and text all GONE.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    } // end if
                }// end if
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } // end else

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }// end if
                }// end if
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } // end else

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }// end if
                }// end if
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } // end else

                // Add the Shoutcast Information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }// end if
                }// end if
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } // end else

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // scrollTo is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // end run()
                            });
                        }// end if
                    }// end if
                }// end if
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } // end else
            } // end if
        break;
        case 3:
            if (gettingTrackInfo != null)
            {
                // The item is copied into a final local so the callbacks below keep it after
                // gettingTrackInfo is cleared.
                final AudioItem gettingMetadata = gettingTrackInfo;

                // Live Stream info
                if (gettingMetadata.type.isLiveStream())
                {
                    // is this a new 7.html file?
                    if (isNewTrackInfo(gettingMetadata.uri))
                    {
                          this.gettingTrackInfo = gettingMetadata;

                          // Live streams query the stream's status page unless that URL failed
                          // last time; then the info is shown from the item alone.
                          MediaCallbacks.Listener dispatcher = new MediaCallbacks.Listener()
                          {
                            public void onMetadata(TrackMetadata2 data)
                            {
                                // Display the metadata
                                showTrackInfo(gettingMetadata, data);
                            } // end onMetadata()
                            
                            public void onError(String streamUrl, int code)
                            {
                                // A stream without a usable status page is not asked again.
                                if ((code == StreamInfoTask.ERROR_BAD_PAGE) || (code == StreamInfoTask.ERROR_NO_PAGE))
                                    lastBad7Html = streamUrl;
                            } // end onError()
                          };// end dispatcher
                          
                          // The task is kept in trackInfoTask so cancelling dialog 3 or onDestroy
                          // can cancel it.
                          StreamInfoTask streamTask = new StreamInfoTask(dispatcher);
                          trackInfoTask = streamTask;
                          streamTask.execute(new String[] { gettingMetadata.uri });
                    } // end if
                    else
                    {
                        // don't get new metadata
                        showTrackInfo(gettingMetadata, TrackMetadata2.empty());
                    }// end else
                } // end if
                else
                {
                  this.gettingTrackInfo = gettingMetadata;
                    
                    MetadataCallback dispatcher = new MetadataCallback()
                    {
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog(3);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        trackInfoTitle = gettingMetadata.title;
                        trackInfoArtist = ((metadata != null) ? metadata.artist : "");
                        trackInfoAlbum = ((metadata != null) ? metadata.album : "");
                        trackInfoYear = ((metadata != null) ? metadata.year : "");
                        trackInfoShoutcast = "";
                        trackInfoDescription = gettingMetadata.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    } // end onMetadataLoaded()
                    };// end dispatcher
                    
                    // Bundled assets are opened as file descriptors; any other URI goes to
                    // FileInfoTask as a string.
                    if (gettingMetadata.isAsset() == true)
                    {
                        AssetInfoTask metadataTask = new AssetInfoTask(dispatcher);
                        trackInfoTask = metadataTask;

                        try
                        {
                            // Asset names get the playlist folder as a prefix: folder "f" and URL
                            // "a" open "f/a". A playlist not loaded yet gives no prefix.
                            String resName = gettingMetadata.uri;

                        // An empty folder name counts as no folder.
                        String folderName = (playlist != null) ? playlist.folder : null;
                        if ((folderName != null) && !"".equals(folderName))
                            resName = folderName + "/" + resName;

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(resName);
                            metadataTask.execute(new AssetFileDescriptor[] { fd });
                        } // end try
                        catch (IOException e)
                        {
                            // On failure the pending lookup is cleared, and on the main thread the
                            // progress dialog closes and a toast names the URI.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                                  
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    
                                    // Display an error
                                    String errorMessage = getString(R.string.error_unable_to_extract_metadata, gettingMetadata.uri);
                                    Toast.makeText(Audio193274.this, errorMessage, Toast.LENGTH_LONG).show();
                                } // end run()
                                }); // end Runnable
                        } // end catch
                    } // end if
                    else
                    {
                        FileInfoTask metadataTask = new FileInfoTask(dispatcher);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { gettingMetadata.uri });
                    }// end else
                } // end else
            } // end if
            else
            {
                // With no item to look up, the progress dialog is closed, the user is told so and
                // the case is logged.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio193274.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    } // end run()
                    }); // end Runnable

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            } // end else
        break;
        default:
        break;
        } // end switch
    } // end onPrepareDialog()
    
    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update shuffle mode setting
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleItem != null)
        {
          SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkedID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                
                MenuItem checkedItem = subMenu.findItem(checkedID);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            } // end if
        } // end if
        
        // update repeat mode setting
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatItem != null)
        {
          SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                // OFF is checked unless the mode is ALL_TRACKS or ONE_TRACK.
                int checkedID = R.id.repeat_mode_off;
                
              switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        checkedID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedID = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                } // end switch
                
                MenuItem checkedItem = subMenu.findItem(checkedID);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            } // end if
        } // end if
        
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the sound types requestStoragePermission passed on; a
        // grant sets the remembered row as that sound, while a refusal or an empty result does
        // nothing.
        switch (requestCode)
        {
            case 1: // ringtone
            {
                // If request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            } // end case
            break;

            case 2: // notification
            {
                // If request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } // end case
            break;

            case 3: // alarm
            {
                // If request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            } // end case
                        break;

          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        } // end switch
        
        // reset
        pendingRequestCode = -1;
        // Pending values reset whatever the outcome, so a late callback cannot act on an old
        // request.
        pendingTrackIndex = -1;
    } // end onRequestPermissionsResult()
    
  @Override
  protected void onRestart()
    {
        super.onRestart();
        
        // For an expandable playlist the manager's status decides: EXPANDED triggers a fresh
        // expansion, SAVED a reload of the file with a one-day age limit, and any other status
        // does nothing.
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            // check if we need to expand now...
            PlaylistStatus status = Audio193274_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            } // end if

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
        } // end if
    } // end onRestart()
    
    @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState()
    
    @Override
  public void onResume()
  {
      super.onResume();
  } // end onResume()

    @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is handing over an instance; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // AutoPlayTrack is saved even at -1, so a recreated activity does not fall back to the
        // launching intent's value.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        
        // Save track info task's data
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is left out and onCreate reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // end if
        } // end if

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // refreshSpinning is stored under StartProgressWhenActionReady and read back into the same
        // field in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // end onSaveInstanceState()
    
    /**
     * Binds both services once, registers the three local receivers and refreshes the playback UI;
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // The player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceBinding blocks a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            // Connect to audio service
            Intent audioIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

            // The audio service is bound with a START action intent and BIND_AUTO_CREATE, so
            // binding creates it if it is not running.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        } // end if

        // Prepare for updates
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, now playing text, position, track change and error go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        } // end if
        
        // SetRingtoneService reports success or error on these two actions.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
                        
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        } // end if
        
        // The manager's loaded, not loaded, saved, expanded and error broadcasts for this playlist
        // go to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.ERROR");
                        
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        } // end if
        
        // Update the UI
        refreshPlaybackUi();
    } // end onStart()
    
    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels cache
     * syncing, unbinds, unregisters every receiver and drops cached views and the spinner.
     */
    @Override
  public void onStop()
  {
    super.onStop();
    
    // A save is skipped while the manager is busy, since an expansion saves its own result.
    if (playlistIsExpandable && !Audio193274_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // end if
        
        // bindPending is read before the flags are cleared, because the cache bind was issued
        // together with the audio bind and may not have connected yet.
        boolean bindPending = serviceBinding;
        if (serviceBound || serviceBinding)
        {
            // Release the service connection
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        } // end if
        // The cache connection is released if it is bound or was requested by the pending bind.
        if (cacheBound || bindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        } // end if
        
        // Stop listening for broadcasts
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // end if
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // end if
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // end if
        
        // Clear extraneous pointers
        trackTitleView = null;
        // Dropping the seek bar and title view makes refreshPlaybackUi and setTrackTitle look them
        // up again after restart.
        seekBar = null;
        stopRefreshSpinner();

  }// end onStop
  
    @Override
    protected void onUserLeaveHint()
  {
  }// end onUserLeaveHint()

  /*
   * Broadcast receivers
   */
  
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service is not holding this playlist, then updates the
         * controls by action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist() == false)
            {
                // received an intent for another playlist or podcast
                return;
            } // end if

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new title, shows pause, stops blinking and resets the
                // position to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    // Update play/pause buttons
                    updatePlayPauseButtons(true);
                    
                    // Stop blinking
                    stopBlinking();
                    
                    // Reset UI
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");
                    
                break;

                // Stopped resets the position and buttons and stops blinking; the seek bar is
                // looked up if onStop had dropped it.
                case Stopped:
                    // Reset UI
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");

                    // Update play/pause buttons
                    updatePlayPauseButtons(false);
                    
                    // Stop blinking
                    stopBlinking();
                    
                    // A real title is cleared to empty, but the no_track text stays.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                      setTrackTitle("");

                break;
                
                // Playing runs a full refresh, which also restarts the progress loop.
                case Playing:
                    // Update the UI to indicate playback state
                    refreshPlaybackUi();
                    
                    // Update play/pause buttons
                    updatePlayPauseButtons(true);
                    
                    // Stop blinking
                    stopBlinking();
                break;
                
                // Paused shows play and starts the blinking time label.
                case Paused:
                    // Update play/pause buttons
                    updatePlayPauseButtons(false);
                    
                    // Start blinking
                    if (blinkTask != null)
                        blinkTask.start();
                break;

                default:
                break;
                } // end switch

                // Update the display of the currently playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the rows show the current play state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // end if
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts update the bar and label only when the seek bar exists.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    
                    setCurrentTimeText(TimeFormatter.format(progress));
                } // end if
            } // end else-if
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = null;
                
                // Handle now playing info
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                
                // Non-empty text becomes the title, except while the service is stopped and a
                // title other than no_track is showing, which is cleared instead; empty or missing
                // text shows no_track.
                if ((text != null) && (text.length() != 0))
                {
                    // use the text provided by the service
                    trackTitle = text;
                    
                    // if playback is stopped, reset title
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                } // end if
                else
                    trackTitle = getString(R.string.no_track);
                
                setTrackTitle(trackTitle);
            } // end else-if
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            } // end else-if
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                
                // Display error
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            } // end else-if
        } // end onReceive()
    } // end class AudioServiceReceiver
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
        } // end onReceive()
    } // end class SetRingtoneReceiver

    /**
     * Takes playlists from the manager's static slot after LOADED or EXPANDED broadcasts, applies
     * the saved modes, merges the service's play state and redraws; NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // setPlaylist is worked out before playlist is replaced: a service with no playlist
            // gives true, one holding a different playlist gives false, and no service gives
            // false.
            if ("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to a service that has none or the same one
                boolean setPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // get shuffle mode setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get current playlist
                Playlist loadedPlaylist = Audio193274_PlaylistManager.getCurrentPlaylist();

                // A missing playlist in the slot leaves everything as it was.
                if (loadedPlaylist != null)
                {
                    // The saved modes overwrite whatever the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // merge in the current playlist state
                    mergeServicePlaylist(playlist);
                    
                    // Update playlist controls
                    refreshPlaylistUi();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Save the new playlist
                    savePlaylist();
                    
                    // The service receives the merged playlist only when setPlaylist allows it.
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // end if

                    // Update the UI to indicate playback state
                    refreshPlaybackUi();

                    // A paused track from this playlist blinks again after the reload.
                    if (audioService != null)
                        if (isPlayingThisPlaylist())
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (blinkTask != null)
                                    blinkTask.start();
                } // end if
            } // end if
            else if ("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Should expand it
                expandPlaylist();
            } // end else-if
            else if ("com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the playlist to a service that has none or the same one
                boolean setPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // get settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same steps as the loaded branch but without saving, since the manager already
                // saved after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get current playlist
                Playlist loadedPlaylist = Audio193274_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge in the current playlist state
                    mergeServicePlaylist(playlist);

                    // Update playlist controls
                    refreshPlaylistUi();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Set service playlist to the newly expanded playlist, if necessary
                    if (setPlaylist)
                    {
                        // The service receives the newly expanded playlist only when setPlaylist
                        // allows it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // end if
                } // end if

                // Update UI
                stopRefreshSpinner();
            } // end else-if
            else if (!"com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193274.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED is skipped by the condition
                // above.
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    
                    switch (state)
                    {
                    // A failed expansion stops the spinner; other errors change nothing.
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                    break;
                    default:
                    break;
                    } // end switch
                } // end if
            } // end else-if
        } // end onReceive()
    } // end class PlaylistManagerReceiver

} // end class Audio193274
