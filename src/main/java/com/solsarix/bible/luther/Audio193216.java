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

public class Audio193216 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    // Dialog identifiers
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and
     * DIALOG_FETCHING_TRACK_INFO triggers the fetch itself.
     */
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    // Request code used when opening the system write-settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean playerEnabled = true;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Background tasks
    private CacheSyncTask cacheSyncTask;

    // Dialog variables
    private View trackInfoView;
    /**
     * Track info dialog state is held in fields so onSaveInstanceState can restore an open dialog,
     * its text and its scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html". A live stream whose URI equals it is shown without a fresh
     * fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. Its button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    // Misc. variables
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private PendingTask pendingLoadTask;
    private int controlsBackgroundColor;
    /**
     * Starting icon colors. applyThemeColors, called at the end of onCreate, replaces them.
     */
    private int primaryIconColor = -536870913;
    private int indicatorColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast statusToast = null;
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    private boolean autoStartPending;
    /**
     * A value of -1 means no auto-play request. It is set from the launching intent and cleared
     * after one use.
     */
    private int autoPlayTrackIndex = -1;
    int selectedIndex = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is
     * outstanding, and -1 otherwise. pendingTrackIndex follows the same rule.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Handler variables
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Ad control variables
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // Audio Service connection
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding marks a bind call that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio cache connection
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the visibility. stopBlinking restores VISIBLE, because a stop can
            // land on the hidden phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both service connections are created once per instance. The same object has to be passed to
     * bindService and later to unbindService, so they live in fields rather than being rebuilt on
     * each start.
     */
    public Audio193216()
    {
        cacheConnection = new ServiceConnection()
        {
            // The cache service is used directly while it is bound. Elsewhere, code that finds
            // audioCacheService null falls back to starting the service with an intent instead.
            @Override
            public void onServiceConnected(ComponentName className,
                IBinder binder)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // The shared cache file is selected before the activity's own cache file is merged
                // in. Keep this order if the calls change.
                cacheServiceBound = true;

                // Choose the cache file
                audioCacheService.selectCacheFile("audio_cache.dat");

                // Merge in the entries of the activity's own cache file
                audioCacheService.mergeAndDelete("Audio193216_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                // A lost cache connection also drops any pending load task.
                pendingLoadTask = null;
            }
        };

        audioConnection = new ServiceConnection()
        {
            // Runs on every successful bind. The order matters. The UI is refreshed first, then
            // the service and UI playlists are reconciled, then any pending auto-play is started,
            // and last the shuffle and repeat indicators are redrawn.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // Update the user interface
                updatePlaybackUi();
                // Paused playback of this playlist makes the current time blink. Other states
                // leave it steady.
                if (audioService != null && isPlaybackOfPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

                // If the current playlist is running, get it from the
                // audio service
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // First make sure the service has the UI's
                    // playlist
                    if (servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                    {
                        // A service with no tracks adopts the UI playlist. Its error count is
                        // reset and it is told not to restore a saved position.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // For the same playlist, the UI switches to the service's instance, so
                        // both sides share one current index and one shuffle order. The adapter is
                        // pointed at that instance as well.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // If auto-play was requested, switch to it; if
                    // auto-startup was requested, play the first track
                    if (autoPlayTrackIndex >= 0)
                    {
                        // An explicit track request from the launching intent wins over
                        // auto-start. Both flags are cleared, so the request runs once even if the
                        // service connects again later.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoStartPending = false;
                    }
                    else if (autoStartPending)
                    {
                        playTrackAt(0);
                        autoStartPending = false;
                    }
                }

                // These getters read the stored preferences first, so the indicators show the
                // persisted choice rather than the service's.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files on disk and with the audio service's playback state. The activity field must be set
     * before execute, because doInBackground dereferences it unconditionally. The Boolean result
     * tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio193216 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Activity fields are read from the background thread. Nothing is checked unless both
            // a playlist and a bound cache service exist, and the result is then false.
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            AudioCacheService cacheService;

            if (activityPlaylist != null && activity.audioCacheService != null)
            {
                // Both preferences are read once per pass. A change made while the pass runs takes
                // effect on the next pass.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean queueMode = CachePreferences.isAutoDownloadEnabled();
                int trackCount;

                cacheService = activity.audioCacheService;

                if (activity.audioService != null)
                {
                    // Playback-related cache states are only adjusted for the track the service is
                    // playing, and only when the service is on this same playlist. Otherwise
                    // currentTrack is a placeholder item.
                    boolean isRunning = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isRunning ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty());

                    trackCount = activity.playlist.size();
                    // The cancellation check on every iteration lets onStop end a long pass
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String fromUrl = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            // If file is in the cache, check the status
                            if (cacheService.hasItem(fromUrl))
                            {
                                CacheItem item = cacheService.getItem(
                                    fromUrl);

                                // If the cached file is gone or isn't
                                // kept, mark it as unavailable
                                if (item.downloaded)
                                {
                                    // A file counts as available only while downloads are kept and
                                    // the cached file still exists on disk. Otherwise the flag is
                                    // cleared and the list is marked changed.
                                    if (!keepDownloads || !activity.cachedFileExists(item.fileName))
                                    {
                                        cacheService.setItemDownloaded(fromUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // Check for completed downloads
                                    // that aren't going to be purged
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A finished download whose availability flag is off is
                                        // marked available again if the file is kept and present.
                                        // Otherwise it is reset to NONE.
                                        if (keepDownloads && activity.cachedFileExists(item.fileName))
                                        {
                                            cacheService.setItemDownloaded(fromUrl, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemState(fromUrl,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // If we're in download queue mode, start
                                // the queued download
                                CacheItem.CacheState state = item.state;
                                // In queue mode, a QUEUED track starts downloading here. Tracks
                                // that are not cacheable and live streams are skipped and stay
                                // queued.
                                if (queueMode && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(
                                            track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isRunning || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current track, or on any track while the service
                                    // plays another list, is downgraded to STOPPED.
                                    cacheService.setItemState(fromUrl,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the track is current, update its
                            // cache state
                            if (isRunning && isCurrentTrack)
                            {
                                // The current track's cache state mirrors the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves it as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setItemState(fromUrl,
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemState(fromUrl,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setItemState(fromUrl,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service, only file availability is reconciled.
                    // Queued downloads are not started here and playback marks are left alone.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String fromUrl = track.uri;

                            // If file is in the cache, check the status
                            if (cacheService.hasItem(fromUrl))
                            {
                                CacheItem item = cacheService.getItem(
                                    fromUrl);

                                // If the cached file is gone or isn't
                                // kept, mark it as unavailable; otherwise,
                                // check for other completed downloads that
                                // aren't being purged
                                if (item.downloaded)
                                {
                                    if (keepDownloads &&
                                        activity.cachedFileExists(item.fileName))
                                    {
                                        // A kept file that still exists needs no change, so the
                                        // remaining checks for this track are skipped.
                                        continue;
                                    }
                                    cacheService.setItemDownloaded(fromUrl, false);
                                    changed = true;
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepDownloads &&
                                        activity.cachedFileExists(item.fileName))
                                    {
                                        cacheService.setItemDownloaded(fromUrl, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemState(fromUrl,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                cacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean and unboxed again in onPostExecute.
            return changed;
        }

        /**
         * Runs on the UI thread. It redraws the list only when the pass changed something and the
         * RecyclerView still exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled pass leaves the list as it is.
            if (isCancelled())
            {
                return;
            }

            // Refresh the display, if necessary
            if (changed && activity.recyclerView != null)
            {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu, which may run after a refresh
     * has started. startProgressWhenReady carries the request until then, and it is also saved
     * across recreation.
     */
    private void showRefreshProgress()
    {
        // If we have the refresh menu item, show its progress
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(
                refreshMenuItem);
            startProgressWhenReady = false;
        }

        // Otherwise, remember to do it later
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when the item is missing, so a finished refresh is not
     * shown as running when the menu is created later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(
                refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the audio service. It
     * can be called before the service connects, and it then shows the idle state. It returns at
     * once if the layout has no seek bar. seekBar is looked up on every call because onStop clears
     * it.
     */
    private void updatePlaybackUi()
    {
        // Locate controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Ensure that we have controls
        if (seekBar == null)
        {
            return;
        }

        // Check for the service
        if (audioService == null || !isPlaybackOfPlaylist())
        {
            // The idle state is shown both without a service and when the service plays a
            // different playlist, so these controls never act on another list's playback.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            // Update the list adapter, if we have one, so it can highlight
            // current items
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Update UI based on whether we have a track cued
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            // Update fields
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when none is shown yet or it still reads no_track. A
            // title or error set by a broadcast is kept.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none yet, and the display falls back to 0:00.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                String s = TimeFormatter.format(pos);
                setCurrentTime(s);
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            pos = audioService.getDuration();
            String s = (pos != -1 ?
                TimeFormatter.format(pos) : "0:00");
            setTotalTime(s);

            // If active, start progress updates
            if (audioService.isPlaying())
            {
                // Starts the one-second refresh loop. progressUpdater reposts itself while
                // playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Set fields for no track
            seekBar.setProgress(0);
        }

        // Add a seekbar listener so the user can seek
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
            {
                // Only user drags seek. Progress set by the refresh loop or by broadcasts arrives
                // with fromUser false and must not seek.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        // While another playlist is playing, the time label still follows the
                        // thumb, but no seek is sent.
                        if (isPlaybackOfPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        String s = TimeFormatter.format(progress);
                        setCurrentTime(s);
                    }
                }
            }
        });

        // Update UI based on playing or paused state
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Self-rescheduling tick, one second apart, while the service reports playing. The loop ends
     * once the service reference or the seek bar is cleared, and onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            // Update seek bar
            int pos = audioService.getCurrentPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);

                String s = TimeFormatter.format(pos);
                setCurrentTime(s);
            }
            else
            {
                seekBar.setProgress(pos);

                setCurrentTime("0:00");
            }
            
            // If there is more playing, update again in one second
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent. The file name must match the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist()
    {
        // Save the current playlist.
        Intent intent =
            new Intent("com.solsarix.bible.luther.Audio193216.PlaylistManager.action.SAVE",
                null, this, Audio193216_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            "Audio193216_playlist.json");
        // Set before startService, so the manager finds the playlist when it handles SAVE.
        Audio193216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time visible, since the blinker may have left it INVISIBLE.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item. For example, title "T", artist "A", no album and year "Y"
     * give "T (A, Y)". A stream appends a space and its URI. Without a title, only the URI is
     * used. A non-empty result goes through listening_to; a null item gives "".
     */
    private String describeTrack(AudioItem item)
    {
        String itemText = "";

        if (item != null)
        {
            String title = (item.title);
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtistSet = (artist != null && artist.length() > 0);
                boolean isAlbumSet = (album != null && album.length() > 0);
                boolean isYearSet = (year != null && year.length() > 0);

                // Add details if available
                boolean isDetail = false;
                itemText = title;
                if (isArtistSet || isAlbumSet || isYearSet)
                {
                    // Start the detail string
                    itemText += " (";

                    // Add the artist
                    if (isArtistSet)
                    {
                        itemText += artist;
                        isDetail = true;
                    }

                    // Add the album, if available
                    if (isAlbumSet)
                    {
                        // If we had an artist, add a comma separator
                        if (isDetail)
                        {
                            itemText += ", ";
                        }
                        itemText += album;
                        isDetail = true;
                    }

                    // Add the year, if available
                    if (isYearSet)
                    {
                        // If we had an artist or album, add a comma
                        // separator
                        if (isDetail)
                        {
                            itemText += ", ";
                        }
                        itemText += year;
                    }

                    // Finish the detail string
                    itemText += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (itemText.length() > 0)
                    {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else
            {
                String fromUrl = item.uri;
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    itemText = (item.uri);
                }
            }
        }

        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * maxAge is in milliseconds and is passed to the manager unchanged. The callers pass
     * DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the current playlist.
        Intent intent =
            new Intent("com.solsarix.bible.luther.Audio193216.PlaylistManager.action.LOAD",
                null, this, Audio193216_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            "Audio193216_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a track info task. trackInfoTask and trackInfoItem are cleared first,
     * so onSaveInstanceState no longer records a fetch in progress. The UI work is posted to the
     * handler, which belongs to the thread that constructed the activity.
     */
    private void showTrackInfo(final AudioItem item,
        final TrackMetadata2 metadata)
    {
        // Clear track information members
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the track information on the UI thread
        if (handler != null)
        {
            handler.post(
                new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove fetching dialog
                    Audio193216.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    // Create summary information based on the type of
                    // metadata
                    String summary;
                    // Both null and TrackMetadata2.empty() lead to a title-only dialog.
                    if (metadata != null &&
                        metadata != TrackMetadata2.empty())
                    {
                        String newline =
                            System.getProperty("line.separator");

                        // With a server title, an item titled "A" and a server title "B" give "A",
                        // two line separators, then "B".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                            item.title + newline + newline + metadata.getSongTitle() :
                            item.title);

                        // A non-zero status reads as online and zero as offline. Each following
                        // line is one formatted listener or bitrate field.
                        summary = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Otherwise set the title to just the title
                    else
                    {
                        trackInfoTitle = item.title;
                        summary = "";
                    }

                    // Save the summary generated from the server data
                    trackInfoShoutcast = summary;

                    // Get extra information from the AudioItem
                    trackInfoArtist = "";
                    // Artist, album and year stay empty here, so onPrepareDialog hides those rows.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start with the scroll position at top of the
                    // window
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;

                    // Show dialog
                    Audio193216.this.showDialog(DIALOG_TRACK_INFO);

                    // Tell analytics whether 7.html was valid
                    Analytics.logDetail("Audio",
                        "Show Track Info", (isNewTrackInfo(item.uri) ?
                        "Valid 7.html" : "Invalid 7.html"));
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
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps whatever icon is present and only recolors it. SEQUENTIAL and any other mode
     * set the shuffle icon. Only SHUFFLE uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistShuffleMode)
    {
        // Find the UI indicator
        ImageButton modeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeView != null)
        {
            int color;

            // Update the color based on the selected mode
            switch (playlistShuffleMode)
            {
                case SEQUENTIAL:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            modeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int forType)
    {
        // Convert the type to a string
        String typeName;
        switch (forType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + forType);
        }

        return typeName;
    }

    /**
     * The view is looked up lazily and cached. Nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even without a view. It is saved in the instance state and compared
        // with no_track elsewhere.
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

    /**
     * Selects the index in the UI playlist and asks the service to play it. Nothing is sent
     * without an adapter, a non-null item at that index and a connected service, but the index is
     * still set on the playlist.
     */
    private void playTrackAt(int index)
    {
        // Set current track index
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Tell the audio service to play the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // The service receives this playlist before the PLAY intent, whose TRACK_INDEX refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                index);
            startService(intent);

            // Look the title view up again on the next update
            trackTitleView = null;
            // If not bound, the service is bound with the same intent, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The checks run in this order: mounted external storage, a playlist, a valid index, not a
     * live stream, and, for ringtones only, a telephony radio. Each failure shows a long toast and
     * nothing is written. The write itself is done by SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type)
    {
        // Make sure we can write to the device
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // If there is a playlist, get the selected track
        AudioItem item;
        if (playlist != null)
        {
            item = (playlist.isValidIndex(position) ?
                playlist.getItem(position) : null);

            // If we got the item, set it as the default sound
            if (item != null)
            {
                // Don't try to set the default sound for a live stream
                if (item.type.isLiveStream())
                {
                    Toast.makeText(Audio193216.this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony. Notification and alarm sounds go ahead
                // without it.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio193216.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Launch SetRingtoneService to set the system default
                    // sound to the track
                    Intent intent = new Intent(Audio193216.this,
                        SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
            }

            // Otherwise, tell the user we could not find the track
            else
            {
                Toast.makeText(Audio193216.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }

        // If there is no playlist, say so
        else
        {
            Toast.makeText(Audio193216.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service, the UI playlist and the indicator, then persists it under
     * REPEAT_MODE, which getRepeatMode reads first. A null or empty toastText shows nothing, and
     * menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode in the preferences
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // mode.
                editor.commit();
            }
        }

        // Show the toast if a valid repeat mode was specified.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK has its own icon. OFF and unknown modes use the secondary indicator color, while
     * ONE_TRACK and ALL_TRACKS use the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Update the UI
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // Update image based on mode
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences win. loadRepeatMode returns OFF when nothing is stored, so the playlist and
     * service fallbacks apply only when the store itself is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Get the mode from the preferences, if possible
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // If the preferences aren't available, try the current playlist
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            // If there is no current playlist, get the mode from the audio
            // service; if the audio service isn't available either, fall
            // back to OFF as the default
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * A null value is never new. Any other value is new unless it equals lastBadHtml,
     * which survives recreation through the saved state.
     */
    private boolean isNewTrackInfo(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Only otherwise
     * is the disk checked.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only while the service is playing
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // If playback isn't running or isn't for the current playlist,
        // show the play button; otherwise, show the pause button
        boolean showPause = (playing && isPlaybackOfPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout contentAdLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Make sure it has a position
        if (position < 0)
        {
            return;
        }

        // Start playback of the selected track
        playTrackAt(position);

        getEventCategory();
        getString(R.string.Audio193216_activity_title);

        // Tell Analytics the track was played
        Analytics.trackEvent("Audio", "Play", "Audio193216");
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use. Later calls only swap in the current playlist. The saved
     * scroll position is then restored and any pending auto-play is handled.
     */
    private void refreshPlaylistView()
    {
        // Ensure that the adapter exists
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // Create the adapter
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio193216));
        }

        // Otherwise, tell it the list changed
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Start playback depending on status
        if (playlist != null && audioService != null)
        {
            // An explicit track request starts playback only when the service is stopped, or
            // paused on another playlist, so running or paused playback of this list is not
            // interrupted. The request is discarded after this check either way.
            if (autoPlayTrackIndex >= 0)
            {
                // Auto-play a specific track
                boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isRunning))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With nothing pending, return without touching the flags.
                if (!autoStartPending)
                {
                    return;
                }

                // Automatically start the first track
                boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isRunning))
                {
                    playTrackAt(0);
                }
            }
            // Cleared whether or not a track was started.
            autoStartPending = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named store, opened with mode 0 (MODE_PRIVATE), so
     * every component opening the same name shares them. The list position uses the activity's own
     * getPreferences store instead.
     */
    private SharedPreferences getPreferencesStore()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
            0);
    }

    /**
     * Same order as getRepeatMode: the stored preference first, with SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get the mode from the preferences, if possible
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // If the preferences aren't available, try the current playlist
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            // If there is no current playlist, get the mode from the
            // audio service; if the audio service isn't available
            // either, fall back to SEQUENTIAL as the default
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Get the repeat mode from the preferences store
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null)
        {
            String s = preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant, so renaming a RepeatMode constant breaks stored preferences.
            return Playlist.RepeatMode.valueOf(s);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Get the shuffle mode from the preferences store
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null)
        {
            String s = preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same holds for ShuffleMode names stored under PLAYLIST_MODE.
            return Playlist.ShuffleMode.valueOf(s);
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        // Get the saved index of the selected list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            // Set the list position
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * From API 23 (M), writing system settings needs a grant that the user gives on a settings
     * screen. Earlier versions need no runtime grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without a voice radio, and such devices are not offered a
     * ringtone. A null manager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        // Get an instance of TelephonyManager
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            TELEPHONY_SERVICE);

        return (telephonyManager == null ||
            telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * MEDIA_MOUNTED means readable and writable. Read-only and absent storage both fail.
     */
    private static boolean isExternalStorageMounted()
    {
        // Make sure we can write to the device
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193216_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are rechecked when the activity returns from the stopped state.
     * EXPANDED leads to a new expansion instead of a load. SAVED loads the saved list with a
     * one-day maximum age. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable, see if it needs to be expanded
        // or loaded again
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus expandStatus = Audio193216_PlaylistManager.readStatus(
                this);
            if (expandStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (expandStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(
                    DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is allowed, always show the share action; otherwise
        // remove it
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If necessary, keep the refresh action
        if (needRefreshAction)
        {
            // The item is kept so show and hide can drive it. A refresh begun before the menu
            // existed starts showing its progress now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If a refresh is in progress, show it now that the item
            // is available
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Remove the refresh action and clear the reference
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Add the additional items of the base activity; pass along the
        // return value
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the radio items matching the current shuffle and repeat modes are
     * checked. An unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the shuffle sub-menu and check the current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Select the check based on shuffle mode
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                item = subMenu.findItem(sequential ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    // Select it
                    item.setChecked(true);
                }
            }
        }

        // Do the same for the repeat sub-menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Select the check based on repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    // Select it
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle the menu item selected
        boolean result;

        switch (item.getItemId())
        {
            case R.id.stop:

                // If the player exists, tell the service to stop
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle items return false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // The repeat items take effect only with a playlist. Without one, the base class
            // handles them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // The share text falls back in three steps: the service's now-playing text plus any
            // stream URL, then the playlist's current item, then the label for selectedIndex.
            case R.id.share:
                String listeningTo = "";

                // Create the description
                if (audioService != null && audioService.isPrepared())
                {
                    // Describe the track that's playing
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    // If it is a stream, add the stream URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }

                // Otherwise, describe the current track
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    // Get the current track
                    AudioItem curItem = playlist.getCurrentItem();
                    listeningTo = describeTrack(curItem);
                }

                // Confirm that we have a description
                if (listeningTo.length() == 0)
                {
                    // Fall back in case we didn't get anything
                    String trackTitle = TrackLabels.getLabel(this, selectedIndex);
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                // Create the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(shareIntent);
                result = true;
                break;

            // The position is saved before expanding, so the expanded list scrolls back to it when
            // PLAYLIST_EXPANDED refreshes the view.
            case R.id.refresh:

                // Save the current position in the list view
                saveListPosition();

                // Re-expand the playlist
                expandPlaylist();

                getEventCategory();
                getString(R.string.Audio193216_activity_title);

                // Track the refresh in Analytics
                Analytics.trackEvent("Audio", "Refresh", "Audio193216");
                Analytics.logDetail("Audio", "Refresh", null);
                result = true;
                break;

            default:
                // Pass to the base class to handle
                result = false;
                break;
        }

        // Return the result of the action
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Callers treat BUTTON_POSITIVE as consent, and any other button or a cancel as refusal.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Ask the user for permission
        new AlertDialog.Builder(
            this)
                .setMessage(
                    message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to both the UI playlist and the service's playlist, redraws the indicator
     * and persists the mode under PLAYLIST_MODE. A null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set the mode
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null
            ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is reshuffled only when its order differs from the UI
                // playlist's, so a shared list keeps a single shuffle order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator image
        updateShuffleIndicator(shuffleMode);

        // Save the mode in the preferences
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast if a valid shuffle mode was specified
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The builder
     * goes into the manager's static slot before the service starts. The manager saves the result
     * itself and then broadcasts PLAYLIST_EXPANDED or ERROR, and either one ends the progress
     * shown here.
     */
    private void expandPlaylist()
    {
        // Build the playlist
        Intent intent =
            new Intent("com.solsarix.bible.luther.Audio193216.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio193216_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Yields "Audio193216/playlist_18", the same name as the list built in onCreate.
        playlistBuilder.name = ("Audio193216/playlist_" + 18);
        playlistBuilder.expandMode =
            (Playlist.ExpandMode.AUTOMATIC);
        playlistBuilder.shuffleMode =
            (getShuffleMode());
        playlistBuilder.repeatMode =
            (getRepeatMode());
        playlistBuilder.id =
            getClass().getName();
        Audio193216_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193216_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193216_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193216_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193216_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            "Audio193216_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row, together with the playlist's state and current track, in
     * the activity's own preferences.
     */
    private void saveListPosition()
    {
        // Remember the list position
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The value is -1 when no row is fully visible or the list is empty, and 0 is stored
            // then.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // Set the list position in the preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        AudioService.PlaybackState playlistState =
                            playlist.playerState;
                        editor.putString("playerState",
                            playlistState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this,
            "none");
    }

    /**
     * True only while the service is connected and its playlist is the same as this activity's.
     * The controls, the receivers and the seek listener all check this before acting.
     */
    private boolean isPlaybackOfPlaylist()
    {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with the one the audio service already
     * holds, then hands the new playlist to the service. It does nothing when the service is not
     * connected or newPlaylist is null. A service with no playlist simply receives the new one.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Get current playlist held by service
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service still holds this activity's own playlist object, the current
                // index is already shared. Only the state copy and the hand-over below apply then.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service is playing a different playlist. Returning here leaves the
                        // service's playlist untouched, so loading this list never replaces
                        // unrelated playback.
                        return;
                    }

                    // Prefer the service playlist's current track if it
                    // is the track the service is playing
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when the item at that index is
                    // the one the service is actually playing. An index of -1 means that playlist
                    // has no current track.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        // Otherwise, look up the audio service's
                        // current track
                        AudioItem servicePlayerItem = audioService.getCurrentItem();
                        if (servicePlayerItem != null)
                        {
                            // The playing item is looked up in the new list first by item and then
                            // by URI, since a reloaded list may hold new objects for the same
                            // tracks. When nothing is playing, the result is -1.
                            currentTrack = newPlaylist.indexOf(servicePlayerItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(servicePlayerItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // Apply the current track to the retrieved playlist
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        // An index of -1, or one outside the new list, leaves the new playlist's
                        // own current index as it was.
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state, so the list rows can
                // reflect it.
                newPlaylist.playerState = audioService.getState();
            }

            // Update the audio service
            audioService.setPlaylist(newPlaylist);
            // The error count restarts each time the service receives a playlist from this
            // activity.
            audioService.startPosition = 0;
        }
    }

    /**
     * A type of 1, 2 or 3 selects ringtone, notification or alarm. The same value is used as the
     * permission request code, so onRequestPermissionsResult can map the answer back to the sound
     * type. The pending fields carry the request across the dialog and the system prompt, and they
     * are reset on refusal, cancel or completion.
     */
    private void requestSoundPermission(final int type,
        int trackIndex)
    {
        // Record the type and track index
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        // Make sure we have permission to write to external storage
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(
            this, permission) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Describe our request to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission))
            {
                // Explain to the user why we need to access to the file
                // system
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                        int button)
                    {
                        // If the user clicked OK, present the dialog to
                        // grant permission
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode is read when the user answers, not when
                                // the dialog was built.
                                ActivityCompat.requestPermissions(Audio193216.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset the pending permission flags
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }

            // Otherwise present the dialog to grant permission
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { permission },
                    pendingPermissionCode);
            }
        }

        // If we have permission, write the sound and clear the pending
        // permission fields
        else
        {
            int ringtoneType;
            switch (type)
            {
                case 1:
                {
                    // Write the ringtone
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }
                case 2:
                {
                    // Write the notification sound
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }
                case 3:
                {
                    // Write the alarm sound
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }

                // Other type values write nothing, but the pending fields are still cleared.
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then sends the user to the system screen for this package. The answer
     * comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which cannot collide with
     * the request codes 1 to 3.
     */
    private void requestWriteSettingsPermission(final int type,
        int trackIndex)
    {
        // Record the type and track index
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        // Explain to the user why we need to change system settings
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                int button)
            {
                // If the user clicked OK, open the settings screen to
                // grant permission
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the permission settings activity
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings action expects a package: URI naming this application.
                        intent.setData(Uri.parse(
                            "package:com.solsarix.bible.luther"));
                        startActivityForResult(intent,
                            REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Reset the pending permission flags
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * An empty grantResults array, which Android delivers when a request is interrupted, counts as
     * denied. The pending fields are cleared after every result, including request codes handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        int ringtoneType;
        boolean granted;

        // Handle the request
        switch (requestCode)
        {
            case 1:

                // Each case maps its request code back to the sound type chosen in
                // requestSoundPermission.
                granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            case 2:

                granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            case 3:

                granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(pendingTrackIndex, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // Clear the pending permission fields
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The write-settings screen returns no grant result, so the permission is checked again here
     * and resultCode is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle the request
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Check for WriteSettings permission
            boolean hasWriteSettings = canWriteSettings();
            // On a grant, the original request continues with the storage-permission step. Both
            // pending values must still be set for that to happen.
            if (hasWriteSettings)
            {
                // Continue any pending request we made before asking for
                // system write settings permission
                if (pendingPermissionCode != -1 &&
                    pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }

            // Otherwise, clear the requested permission
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Group ids select the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Each item id carries the list position. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // If there is a playlist, get the selected item
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Allow the user to see the track info
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow the user to set the ringtone, notification, and
            // alarm
            if (ringtoneMenuEnabled && hasTelephony())
            {
                // The ringtone entry is offered only on telephony devices, matching the check in
                // setTrackAsSound.
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Allow the user to share the selected track
            if (shareMenuEnabled)
            {
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One Toast is reused, so rapid messages replace the text instead of queueing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Reuse a single toast
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the message
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * A value of -1 means no color was given. The background is then left as it is, and the
     * foreground is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            // If a valid control background color was passed in, use it
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(
                R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Apply the colors, including the specified foreground color
        applyThemeColors(foregroundColor);
    }

    /**
     * A foregroundColor of -1 resolves the primary color from the toolbar theme. Without a theme,
     * primaryIconColor keeps its previous value.
     */
    private void applyThemeColors(int foregroundColor)
    {
        // Set primary and secondary icon colors
        if (foregroundColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryIconColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            primaryIconColor = foregroundColor;
        }
        // indicatorColor is derived after primaryIconColor is settled, so it follows either path.
        // It equals the primary color when there is no toolbar theme.
        indicatorColor = primaryIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeResId), primaryIconColor);
        }

        // Set the play/pause icon colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track name color
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryIconColor);
        }

        // Set the position color
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryIconColor);
        }

        // Set the previous icon color
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the next icon color
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle icon color
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat icon color
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the total time color
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(primaryIconColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results for this activity. It is registered in onStart and
     * unregistered in onStop, so results that arrive while the activity is stopped are not seen
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Flag whether the old playlist is running
                boolean wasRunning = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember the previous shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are captured before the playlist is replaced, so the loaded list keeps
                // the user's current shuffle and repeat choice. wasRunning was likewise computed
                // against the old list, and it is also true when the service has no playlist at
                // all.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist managed by the playlist manager
                Playlist loadedPlaylist =
                    Audio193216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Apply the previous shuffle and repeat modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the service playlist into the new one
                    mergeServicePlaylist(playlist);

                    // The view is refreshed after the merge, so any pending auto-play sees the
                    // merged current track and playback state.
                    refreshPlaylistView();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the updated playlist
                    savePlaylist();
                    // Only a service that was on the old list, or had none, is switched to the
                    // loaded list. A service playing something else keeps its playlist.
                    if (wasRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the user interface
                    updatePlaybackUi();
                    // After a load, a paused playback of this list resumes the blinking time.
                    if (audioService != null && isPlaybackOfPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is expanded from the track resources
                // instead.
                expandPlaylist();
            }

            else if ("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the playlist is running
                boolean wasRunning =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember the previous shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist managed by the playlist manager
                Playlist expandedPlaylist =
                    Audio193216_PlaylistManager.getCurrentPlaylist();
                // Same steps as a load, but savePlaylist is not called here, because the expand
                // request asked the manager to save after expanding. The refresh progress is
                // hidden even when no playlist came back.
                if (expandedPlaylist != null)
                {
                    // Apply the repeat and shuffle modes
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the service playlist into the new one
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the refresh progress
                hideRefreshProgress();
            }

            else if ("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // STATUS must hold the name of a PlaylistStatus constant, because valueOf
                    // throws for any other value. Only ERROR_EXPANDING needs action here, and that
                    // action ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                        statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects audio service events in the controls. Every event is ignored while the service
     * plays another playlist, so such events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If playback isn't of the current playlist, ignore the
            // broadcast
            if (!isPlaybackOfPlaylist())
            {
                return;
            }

            // Read player event details and update the user interface
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // STATE must be the name of a PlaybackState constant. valueOf throws for null or
                // for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Playing:

                        // updatePlaybackUi also restarts the one-second progress loop when
                        // playback is running.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        // Change pause button to play button
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    case Stopped:

                        // Clear the seek bar and time
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        // On stop, the title is blanked unless it already shows no_track, so the
                        // placeholder survives a stop.
                        setCurrentTime("0:00");

                        // Change pause button to play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track name
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:

                        // Set the track title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Change play button to pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear the seek bar and time until playing
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    default:
                        break;
                }

                // Update the list adapter, if we have one, so it can highlight
                // current items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update position
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            // Update the now playing text
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action))
            {
                String message = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, a new
                // text blanks a title other than no_track, keeping the stopped screen empty.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() ==
                    AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(
                        getString(R.string.no_track)))
                {
                    message = "";
                }

                setTrackTitle(message);
            }

            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Update the view when an error occurs
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // Get the error message
                String message = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id selects the action. Groups 1, 2, 3, 4 and
     * 6 come from onCreateItemContextMenu, and the others are also handled here. An id of -1 and
     * unknown groups go to the base class. Handled groups return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected position
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Handle the item selected
        switch (item.getGroupId())
        {
            case 1:

                // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // A missing write-settings grant is requested first. onActivityResult then
                    // continues with the storage permission for the same type and position.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:

                // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:

                // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:

                // Share the selected track
                if (shareMenuEnabled)
                {
                    int errorText = 0;
                    Intent intent = null;

                    // If there is no playlist, say so
                    if (playlist == null)
                    {
                        errorText = R.string.error_no_playlist;
                    }

                    // If there is a playlist, get the selected track
                    else
                    {
                        AudioItem curItem = playlist.getItem(position);

                        // Tell the user we could not get the track
                        if (curItem == null)
                        {
                            errorText = R.string.error_could_not_get_selected_item;
                        }

                        // If we got the item, share the track
                        else
                        {
                            // Get the track title
                            String listeningTo = describeTrack(curItem);

                            // Confirm that we have a description
                            if (listeningTo.length() == 0)
                            {
                                // Fall back in case we didn't get anything
                                String trackTitle = TrackLabels.getLabel(this, selectedIndex);
                                listeningTo = getString(R.string.listening_to, trackTitle);
                            }

                            // Create the intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                    }

                    // Show the activity chooser
                    if (intent != null)
                    {
                        startActivity(intent);
                    }

                    // Display the error message
                    else
                    {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:

                // If there is no playlist, do nothing
                if (playlist == null)
                {
                    break;
                }

                // Get the selected track
                AudioItem curItem = playlist.getItem(position);
                if (curItem == null)
                {
                    break;
                }

                // Save the item because the playlist could change while
                // we're showing the dialog
                trackInfoItem = curItem;
                // onPrepareDialog for this dialog starts the fetch from trackInfoItem.
                showDialog(DIALOG_FETCHING_TRACK_INFO);
                break;

            case 11:
            {
                // Download the track and play it when done
                if (playlist == null)
                {
                    break;
                }

                // Get the selected track
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null || !downloadItem.isDownloadable() ||
                    downloadItem.type.isLiveStream())
                {
                    break;
                }

                // Create the play intent
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = downloadItem.title;
                Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                    playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                }
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio193216_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                }

                // Attach an intent that loads the playlist
                Intent serviceIntent = Audio193216_PlaylistManager.createLoadIntent(this,
                    "Audio193216_playlist.json");
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this,
                        RequestCodes.next(),
                        serviceIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this,
                    requestCode, playIntent, 0);

                // Start the download
                if (autoplayIntent != null)
                {
                    // Use the running cache service, if any
                    if (audioCacheService != null)
                    {
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the service is started with a DOWNLOAD intent carrying the
                        // same URI and the same autoplay intent.
                        audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                    }

                    // Start caching service
                    else
                    {
                        Intent cacheIntent = new Intent(
                            "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", downloadItem.uri);
                        cacheIntent.putExtra(
                            "com.solsarix.bible.luther.extra.AUTOPLAY", true);
                        cacheIntent.putExtra(
                            "com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                    }

                    getEventCategory();
                    getString(R.string.Audio193216_activity_title);

                    // Tell Analytics the track was played
                    Analytics.trackEvent("Audio", "Play", "Audio193216");
                }

                // Display an error if we couldn't start the service
                else
                {
                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12:
            {
                // Download the track without playing it
                if (playlist == null)
                {
                    break;
                }

                // Get the selected track
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null || !downloadItem.isDownloadable() ||
                    downloadItem.type.isLiveStream())
                {
                    break;
                }

                // Download without autoplay follows the same rule: a direct call while bound,
                // otherwise a start intent with AUTOPLAY false.
                if (audioCacheService == null)
                {
                    Intent cacheIntent = new Intent(
                        "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                    cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", downloadItem.uri);
                    cacheIntent.putExtra(
                        "com.solsarix.bible.luther.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                else
                {
                    audioCacheService.startDownload(downloadItem.uri);
                }
                break;
            }

            case 13:
            {
                // Cancel the download of the selected track
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }

            // Both groups start playback of the selected track.
            case 14:
            case 15:

                // Play the selected track
                playTrackAt(position);

                getEventCategory();
                getString(R.string.Audio193216_activity_title);

                // Tell Analytics the track was played
                Analytics.trackEvent("Audio", "Play", "Audio193216");
                break;

            case 16:

                // Pause playback if the selected track is the current one
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    // Pause and stop act only on the track the service is currently playing from
                    // this list. Any other selection is ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:

                // Stop playback if the selected track is the current one
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:

                // Start over on the selected track
                if (audioService != null && playlist != null)
                {
                    // For the current track, playback seeks to 0 and the saved cache progress is
                    // cleared. For other tracks, only the saved progress is cleared, which needs a
                    // bound cache service. The list is redrawn only if something changed.
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Tell the audio service to start over
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            // Also clear the progress in the cache
                            audioCacheService.setItemProgress(
                                playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Just clear the progress in the cache
                        audioCacheService.setItemProgress(
                            playlist.getItemUri(position), 0);
                        updated = true;
                    }

                    // Let the UI know
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
            {
                // Delete the cached file of the selected track
                if (playlist == null)
                {
                    break;
                }

                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem == null)
                {
                    break;
                }

                if (audioCacheService == null)
                {
                    Intent cacheIntent = new Intent(
                        "com.solsarix.bible.luther.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                    cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", deleteItem.uri);
                    startService(cacheIntent);
                }
                else
                {
                    audioCacheService.deleteItem(deleteItem.uri);
                }
                break;
            }

            default:

                // Pass all other groups along to the base activity
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters here. The controls are inflated before the buttons are looked up, the
     * RecyclerView and its layout manager are set before any refreshPlaylistView, and saved state
     * is read before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set up the Toolbar
        setActivityTitle(R.string.Audio193216_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id defined inside the music_controls layout on the inflated
            // root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the button references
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Get the indicator references
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Get the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The content of the list doesn't change its layout size
        recyclerView.setHasFixedSize(
            true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // R.id.recycler must exist in audio_main. recyclerView is dereferenced here and in many
        // later places without a null check.
        recyclerView.setLayoutManager(layoutManager);

        // If active, restore dialogs
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was running, and that also counts as restoring
            // the dialog.
            if (trackInfoItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // If the user requested auto-play, store it so we can play it once
        // the service connection is established
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack of -1 means no request. A set index is played once, when the service
            // connects or the list is refreshed.
            autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // If the playlist manager isn't running, load the playlist
        if (!Audio193216_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if this activity uses an expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio193216_track_types,
                R.array.Audio193216_track_files);
            // For an expandable list, the saved copy is loaded with a maximum age of one day,
            // DateUtils.DAY_IN_MILLIS or 86,400,000 ms. While a track info dialog is shown or
            // being restored, a maximum age of 0 is passed instead.
            if (playlistExpandable)
            {
                // Request that the list be refreshed
                needRefreshAction = true;
                loadPlaylist(
                    (!showingTrackInfo && !restoringTrackInfo ?
                    DateUtils.DAY_IN_MILLIS : 0L));
            }
            else
            {
                // Build the playlist
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = ("Audio193216/playlist_" + 18);
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                    .addTracks(this,
                        R.array.Audio193216_track_files,
                        R.array.Audio193216_track_titles,
                        R.array.Audio193216_track_descriptions,
                        R.array.Audio193216_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                // A list that is not expandable is built synchronously from the resource arrays.
                playlist = tracksBuilder.build();

                // Set the list adapter
                refreshPlaylistView();
            }
        }

        // Otherwise the playlist manager broadcasts its status when it is
        // finished
        else
        {
            // On recreation these flags came from the saved state, so only a fresh start computes
            // them. A running expansion shows the refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193216_track_types,
                    R.array.Audio193216_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress while the list is expanding
            if (Audio193216_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Set the volume control to music
        setVolumeControlStream(
            AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout contentAdLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Get the rotation value of the default display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * The keys must match the ones read in onCreate. The scroll position is saved only while the
     * track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call the superclass first to save its state
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);

        // Add dialog state information to persisted state
         if (trackInfoItem != null)
         {
             outState.putParcelable("GettingTrackInfo", trackInfoItem);
         }
         outState.putString("LastBad7Html", lastBadHtml);
         outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

         // Get the current scroll position
         if (showingTrackInfo && trackInfoView != null)
         {
             View scrollView = trackInfoView.findViewById(R.id.scrollview);
             if (scrollView != null)
             {
                 // Read from the live view, because the field otherwise holds only the value
                 // restored at creation.
                 trackInfoScrollY = scrollView.getScrollY();
                 outState.putInt("TrackInfoScrollY", trackInfoScrollY);
             }
         }

         // Save other track info members
         outState.putString("TrackInfoTitle", trackInfoTitle);
         outState.putString("TrackInfoAlbum", trackInfoAlbum);
         outState.putString("TrackInfoArtist", trackInfoArtist);
         outState.putString("TrackInfoYear", trackInfoYear);
         outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
         outState.putString("TrackInfoDescription", trackInfoDescription);

         // Save the refresh/progress icon state
         outState.putBoolean("StartProgressWhenActionReady",
             startProgressWhenReady);
         outState.putBoolean("NeedRefreshAction", needRefreshAction);
         outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

         // Remember the current status text
         outState.putString("StatusText", statusText);
    }

    /**
     * The running track info task is cancelled and its item dropped before the base class tears
     * the activity down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any pending tasks
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Flush dialog objects
        trackInfoItem = null;

        // Clear the service
        audioService = null;

        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    /**
     * Handles the control buttons and indicators. A null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();
        int msgId;

        // Play the selected track
        if (viewId == R.id.play)
        {
            // If the audio service exists, send an intent to it
            if (audioService != null)
            {
                // Tell the audio service to use the playlist we've loaded
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // Without a playlist, track index 0 is sent.
                int trackIndex =  (playlist != null ?
                    playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                    trackIndex);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE",
                    0);
                startService(intent);

                getEventCategory();
                getString(R.string.Audio193216_activity_title);

                // Tell Analytics the track was played
                Analytics.trackEvent("Audio", "Play", "Audio193216");
            }
        }

        // Pause the selected track
        else if (viewId == R.id.pause)
        {
            // If the audio service exists, send an intent to it
            if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Stop the selected track
        else if (viewId == R.id.stop)
        {
            // If the audio service exists, send an intent to it
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Move to the previous (selected) track in the list
        else if (viewId == R.id.prev)
        {
            // If playback is running for the current playlist, move to the
            // previous track
            if (isPlaybackOfPlaylist())
            {
                // While the service plays this list, it moves to the previous track. Otherwise
                // only the UI selection moves and nothing starts playing. Next works the same way.
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }

            // Otherwise move to the previous track in the playlist
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Move to the next (selected) track in the list
        else if (viewId == R.id.next)
        {
            // If playback is running for the current playlist, move to the
            // next track
            if (isPlaybackOfPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }

            // Otherwise move to the next track in the playlist
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Handle a click on the shuffle indicator
        else if (viewId == R.id.indicator_shuffle)
        {
            // Switch between shuffle on and off
            Playlist.ShuffleMode listMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (listMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                    R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                    R.string.audio_shuffle_is_off));
            }
        }

        // Handle a click on the repeat indicator
        else if (viewId == R.id.indicator_repeat)
        {
            // Start with the current repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Set the new mode and show an appropriate toast
            switch (repeatMode)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                        R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                        R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                        R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        // Call the base class to resume last activity
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position so we can restore it later
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the audio service and registers the three local receivers. Each step is guarded, so
     * a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Set the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind while the first connection is still pending.
            // Both flags are reset in onStop.
            serviceBinding = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE",
                0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // If necessary, start audio service receiver
        if (audioServiceReceiver == null)
        {
            // Create a broadcast receiver to update the UI when the audio
            // service changes its state
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver
            (
            );
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and nulls the field, so registrations stay paired with starts.
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceFilter);
            }
        }

        // If necessary, start set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Create a broadcast receiver to update the UI when complete
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver
            (
            );
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    setRingtoneFilter);
            }
        }

        // If necessary, start playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Create a broadcast receiver to update the UI when complete
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver
            (
            );
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistManagerFilter);
            }
        }

        // Update the user interface
        updatePlaybackUi();
    }

    /**
     * Saves the list, cancels the cache pass, unbinds and unregisters everything that onStart set
     * up.
     */
    @Override
    public void onStop()
    {
        // Call the base class first
        super.onStop();

        // Save the current playlist if it is expandable and isn't being
        // saved already
        if (playlistExpandable && !Audio193216_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saved only for expandable lists, and not while the manager is already saving.
            savePlaylist();
        }

        // Cancel any tasks running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release service connection
        boolean bindRequested = serviceBinding;
        if (serviceBound || bindRequested)
        {
            // Unbinding needs the same connection object that was passed to bindService.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // If necessary, stop audio service receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // If necessary, stop set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // If necessary, stop playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view controls
        trackTitleView = null;
        // Clearing seekBar also ends progressUpdater's loop at its next tick, and the next
        // updatePlaybackUi looks the views up again.
        seekBar = null;

        // Hide the progress for the refresh menu item
        hideRefreshProgress();
    }

    /**
     * removeDialog drops a cached dialog, so the next showDialog with that id comes back here and
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // If necessary, inflate the track info dialog from the layout
        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Inflate the track info view with the required layout
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build and return an alert dialog with the track info view
                dialog = new AlertDialog.Builder(
                    this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                int which)
                            {
                                // Clear the flag
                                Audio193216.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Clear the flag
                                Audio193216.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case DIALOG_FETCHING_TRACK_INFO:

                // Cancelling the progress dialog while a task runs cancels the task, clears the
                // item and removes the dialog. The next request then builds a fresh dialog and
                // starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(
                    this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio193216.this.trackInfoTask != null)
                        {
                            Audio193216.this.trackInfoTask.cancel(true);
                            Audio193216.this.trackInfoTask = null;

                            // Clear the getting-info item
                            Audio193216.this.trackInfoItem = null;

                            // Remove our dialog
                            Audio193216.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For DIALOG_TRACK_INFO, each section is hidden when its value is null or empty: heading,
        // separator and text together.
        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // If we are still showing the track info, fill it in
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                // Show the main title text
                TextView titleView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (titleView != null)
                {
                    String s = (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                    titleView.setText(s);
                }

                // Show the artist if it is not null or empty
                View artistHeading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                    R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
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

                // Show the album if it is not null or empty
                View albumHeading = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                    R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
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

                // Show the year if it is not null or empty
                View yearHeading = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                    R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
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

                // Show the Shoutcast summary if it is not null or empty
                View shoutcastHeading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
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

                // Show the description if it is not null or empty
                View descriptionHeading = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                    R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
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

                        // Restore the scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scroll != null)
                        {
                            // scrollTo is posted because the ScrollView has not yet laid out its
                            // new text at this point.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                // If there is an item, fetch its information
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // If the item is a live stream, get the stream
                    // metadata; otherwise get the file tags
                    if (item.type.isLiveStream())
                    {
                        // If this isn't new, just show the old info
                        String html = item.uri;
                        // A live stream's URI is fetched only if it differs from
                        // lastBadHtml. Otherwise the dialog opens without server data.
                        if (isNewTrackInfo(html))
                        {
                            trackInfoItem = item;
                            MediaCallbacks.Listener callback = new TrackInfoStreamListener(this, item);
                            StreamInfoTask streamInfoTask =
                                new StreamInfoTask(
                                    callback);
                            Audio193216.this.trackInfoTask =
                                streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        MetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                        
                        // If the item is an asset, read it from the
                        // assets; otherwise read the file
                        if (item.isAsset())
                        {
                            // Create an AssetInfoTask
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                // Start executing the AssetInfoTask
                                String assetName = item.uri;
                                // The playlist folder, when set, prefixes the asset name. For
                                // example, folder "a" and URI "b.mp3" open "a/b.mp3".
                                String assetFolder = (playlist != null ? playlist.folder : null);
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (final IOException e)
                            {
                                // On failure, the task and item are cleared and the track info
                                // dialog shows the item without tags.
                                e.printStackTrace();

                                // Clear the task
                                Audio193216.this.trackInfoTask = null;
                                trackInfoItem = null;

                                // Remove the fetching dialog and show the info without tags
                                if (handler != null)
                                {
                                    // Posted so the removal runs after the current showDialog call
                                    // has finished.
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }

                        // Otherwise, get track information from the file
                        else
                        {
                            // Create a FileInfoTask
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            this.trackInfoTask = fileInfoTask;

                            // Start executing
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }

                // Otherwise, the track info is not available, and the user is told so
                else
                {
                    // Remove the fetching dialog
                    if (handler != null)
                    {
                        // Without an item, the progress dialog is removed the same way, after
                        // showDialog returns.
                        handler.post(new TrackInfoToastRunnable(this));
                    }
                    
                    // Tell Analytics there was no item
                    Analytics.logDetail("Audio",
                        "Show Track Info", "Error (AudioItem null)");

                }
                break;

            default:
                break;
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    static final class TrackInfoStreamListener implements MediaCallbacks.Listener {

        TrackInfoStreamListener(Audio193216 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        final Audio193216 activity;
        final AudioItem track;

        @Override
        public final void onMetadata(TrackMetadata2 metadata) {
            activity.showTrackInfo(track, metadata);
        }

        @Override
        public final void onError(String streamUrl, int errorCode) {
            // Only codes -3 and -1 store the stream URL in lastBadHtml. Other errors are ignored.
            if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
                activity.lastBadHtml = streamUrl;
            }
        }
    }

    static final class TrackInfoMetadataCallback implements MetadataCallback {

        TrackInfoMetadataCallback(Audio193216 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        final Audio193216 activity;
        final AudioItem track;

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {

            // Closes dialog 3, fills the track fields, then opens dialog 2.
            activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            activity.resetTrackInfo();

            // Use the track title from the playlist item
            activity.trackInfoTitle = track.title;

            // Do we have metadata for this track?
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";

            // Add the description from the playlist
            activity.trackInfoDescription = track.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;

            activity.showDialog(DIALOG_TRACK_INFO);

            Analytics.trackEvent(
                    "Audio", 
                    "Show Track Info", 
                    "MediaMetadata");
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Audio193216 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        final Audio193216 activity;
        final AudioItem track;

        /**
         * This is the fallback when the asset can't be opened for its tags. It gives the same display as the
         * metadata path, but artist, album, year and shoutcast are empty.
         */
        @Override
        public final void run() {

            activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            activity.resetTrackInfo();

            // Use the track title from the playlist item
            activity.trackInfoTitle = track.title;

            // Can't grab metadata from the asset so set empty metadata values
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";

            // Add the description from the playlist
            activity.trackInfoDescription = track.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;

            activity.showDialog(DIALOG_TRACK_INFO);


            Analytics.trackEvent(
                    "Audio", 
                    "Show Track Info", 
                    "Error (AssetFileDescriptor)");
        }
    }

    static final class TrackInfoToastRunnable implements Runnable {

        TrackInfoToastRunnable(Audio193216 activity) {
            this.activity = activity;
        }

        final Audio193216 activity;

        /**
         * On failure, dismisses dialog 3 and shows a long toast instead.
         */
        @Override
        public final void run() {
            activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
