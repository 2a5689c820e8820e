/*
 * Runs a screen that shows a list of audio tracks and controls their playback through a bound
 * AudioService. Its playlist is either built straight from resource arrays or loaded, expanded and
 * saved by Audio193323_PlaylistManager, which answers with local broadcasts. Those broadcasts
 * replace the playlist field and push it into the service. AudioServiceReceiver turns service
 * broadcasts into seek bar, time label, title and button updates. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service-driven UI updates only arrive between those two calls. Per-track context menu entries
 * start ringtone setting, sharing, a track info dialog filled by background tasks, and cache
 * downloads, progress resets, deletions and pause or stop requests.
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

public class Audio193323 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so every instance of this screen shares one ad gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate adSettings = new AndromoActivity.AdGate();
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
     * calls startRefreshAnimation again once refreshMenuItem is found. The flag is also saved in
     * the instance state under StartProgressWhenActionReady, so a pending animation survives
     * rotation.
     */
    private boolean refreshAnimating;
    /**
     * The screen's current playlist. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace
     * it, and onCreate replaces it for non-expandable lists. When the service already holds the
     * same playlist, onServiceConnected swaps in the service's own instance, so both then refer to
     * one object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is raised before each bindService call and serviceBound once the connection
     * arrives. onStart checks both so it never starts a second bind while one is in flight, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Kept so that shuffle and repeat messages reuse one Toast, and a new message replaces the old
     * text instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created while the activity object is built, so it is tied to the main looper. Runnables
     * posted from track info callbacks therefore run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * True from the moment dialog 2 is about to show until its OK button or cancel clears it. The
     * value is saved across recreation, and when true at creation onCreate loads the playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * These fields hold the content of track info dialog 2. showTrackInfo, AssetInfoListener and
     * TrackInfoErrorRunnable write them, onPrepareDialog reads them, and onSaveInstanceState
     * persists them so a rotated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3) and cleared when a result, error or cancel arrives. It is saved as a
     * Parcelable, and if it is restored non-null, onCreate treats the configuration as in progress
     * and loads with max age 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last value reported as failing by StreamInfoListener.onError. isNewTrackInfoHtml compares an
     * item's uri against it. Volatile so that a write from the callback's thread is seen by the
     * main thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the refresh menu item is kept or removed in onCreateOptionsMenu. It is set
     * for expandable playlists and restored from the instance state.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resource arrays call for expansion, per Playlist.isExpandable. It
     * chooses the manager load path in onCreate over building in place, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service are ready, in whichever
     * of onServiceConnected or updatePlaylistAdapter sees both first.
     */
    private boolean pendingFirstTrack;
    private boolean retainingConfig;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Request codes 1 to 3 tag a storage permission request with the sound type it is for, and
     * they are mapped back to a RingtoneManager type in onRequestPermissionsResult and in the
     * already-granted branch. Code 50 identifies the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int STORAGE_REQUEST_RINGTONE = 1;
    private static final int STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_REQUEST_ALARM = 3;
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingRequest;
    /**
     * Passed to TrackLabels.getLabel as the fallback label when share text comes out empty.
     */
    int currentIndex = -1;
    /**
     * These remember which sound type and which list position a permission flow is for, across the
     * confirm dialog, the settings screen and the permission result. -1 means no flow is pending,
     * and every exit path of the flow puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // The flag flips after each toggle, so the view alternates. Because it starts false, the
        // first tick after start() hides the time and the second shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private String statusText;

    /**
     * Placeholder values. applyThemeColors, called at the end of onCreate, always overwrites
     * inactiveColor, and overwrites accentColor when a color is passed in or the toolbar theme
     * attribute resolves.
     */
    private int accentColor = ~(1 << 29);
    private int inactiveColor = ~(1 << 29);
    /**
     * Last toolbar color passed to applyColors; it becomes the music controls' background.
     */
    private int backgroundColor;

    /**
     * These flags gate both adding the ringtone, notification and alarm entries to a row's context
     * menu and acting on those entries in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean titleBlinkVisible = false;
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or from the saved state
     * on recreation. It is consumed once, when both the playlist and the service exist, and then
     * reset to -1 so a later connection does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the playlist held by the service with
     * the screen's own, replays any pending autoplay, and redraws controls and mode icons. On
     * disconnect only the bound flag drops, and audioService keeps its last reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast requires AudioService's binder to be a ServiceBinder. The reference it
            // holds can yield null, which is why later steps check audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Update UI to reflect play state, etc.
            updateControls();

            // The blink timer lives in the activity, not the service. Reconnecting to a paused
            // track of this playlist must therefore restart it, or the time would stay steadily
            // visible.
            if (audioService != null && isServicePlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the service already holds this playlist, adopt the service's instance so
                    // the current index, shuffle order and player state match what is playing.
                    // startPosition 0 and autoResume false keep the service from jumping to a
                    // remembered offset.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it is given the screen's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending autoplay starts only when the service is stopped, or paused on a
                // different playlist; && binds tighter than ||, so being paused on this playlist
                // does not restart the track. In every case the request is consumed here.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if (pendingFirstTrack)
                {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }

            // Icons are redrawn after the connection because the mode getters can now fall back to
            // the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag drops here. audioService keeps its last reference until onDestroy
        // clears it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once it is connected, cache downloads, deletions and
     * progress resets in onContextItemSelected call the service directly instead of sending
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the per-screen file name is handed to
            // mergeAndDelete, so the merge runs with the shared file already chosen.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193323_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnect abandons any pending cache request.
            pendingRequest = null;
        }
    };

    /**
     * Redraws the transport controls from the service. The seek bar is looked up again on each
     * call because onStop nulls the cached reference. If the service holds another playlist, or no
     * service is bound, every control is reset to the idle look with the no_track title.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration and position are only read once the service reports the track prepared.
                // A position of -1 is shown as progress 0 and "0:00".
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when no title view is cached,
                    // no status text exists, or no_track is showing. playTrack nulls
                    // trackTitleView for exactly this reason, so a new track's title replaces the
                    // old one, while an error text set by the receiver otherwise stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();

                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        String seekTime = TimeFormatter.format(seekPos);
                        setCurrentTime(seekTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-a-second progress loop. progressUpdater reposts itself only
                    // while playing, so a pause ends the loop and the next Playing broadcast
                    // restarts it through this method.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on each call. Only user drags seek,
                // and only while the service plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String duration = TimeFormatter.format(progress);
                            setCurrentTime(duration);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle look: seek bar disabled at 0, Play shown, both times "0:00", title
                // no_track, blinking stopped. The adapter is notified so rows redraw against the
                // idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks once a second while the service is playing. It reads the position, moves the seek bar
     * and writes the formatted time, then reposts itself only if playback continues.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPos = audioService.getCurrentPosition();

                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    String seekTime = TimeFormatter.format(seekPos);
                    setCurrentTime(seekTime);
                }
                else
                {
                    // seekPos is -1 here, and the SeekBar clamps progress to its minimum, so the
                    // bar shows 0 alongside "0:00".
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the total time view lazily, keeps it for later calls, and writes nothing if the
     * layout has no such view.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The blink may have stopped in its hidden phase, so the time view is forced visible again.
     * Nothing happens if the time view was never looked up.
     */
    private void stopTitleBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so service broadcasts reach this screen
     * only while it is started.
     */
    private AudioServiceReceiver receiver;

    /**
     * Turns AudioService broadcasts into UI updates. A STATE_CHANGED carries the state name and is
     * switched on; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback never drives these controls.
            if (!isServicePlayingPlaylist())
            {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the service must send one of
                // PlaybackState's constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // Stopped: the seek bar and time go to zero, Play is shown, blinking stops. A real
                // track title is blanked, but an already shown no_track text is left as it is.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // Playing: updateControls re-reads the duration, refreshes the title and restarts
                // the progress loop; the explicit button update and blink stop follow.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                // Paused: Pause becomes Play, and the current time starts blinking until a
                // Playing, Preparing or Stopped state stops it.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }

                    break;

                // Preparing: the new title is shown and the Pause button appears before audio
                // starts, with the position reset to zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                }

                // Every state change redraws the list, so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int seekPos = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String seekTime = TimeFormatter.format(seekPos);
                    setCurrentTime(seekTime);
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Chooses the title text. Empty or null text shows no_track. While the service is
                // stopped and a real title is showing, the title is blanked; otherwise the sent
                // text is shown. For example, a stopped service sending "Track A" while "Track A"
                // is displayed yields "".
                final String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                String trackTitle;

                if (text == null || text.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                trackTitle = "";
                            }
                            else
                            {
                                trackTitle = text;
                            }
                        }
                        else
                        {
                            trackTitle = text;
                        }
                    }
                    else
                    {
                        trackTitle = text;
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. Because statusText is then neither null nor
                // no_track, updateControls leaves it in place until the next state change.
                String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers, listening for
     * SetRingtoneService results.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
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
     * Hands newPlaylist to the service while keeping the service's current track. Callers assign
     * the playlist field to newPlaylist first, so the identity check compares the service's list
     * against the new one. If the service holds a different playlist, it returns without touching
     * the service. Otherwise the current index is carried over, and if the service had no playlist
     * at all the new one is simply handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Identical lists need no index work. Lists that are not even the same playlist
                // stop here, so a load for this screen never overrides another playlist that is
                // playing.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by uri. For example, a reload that moved the playing item from
                    // index 3 to 5 finds it at 5 by either lookup.
                    int currentPlayingIndex = servicePlaylist.getCurrentIndex();

                    if (currentPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlayingIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentPlayingIndex = newPlaylist.indexOf(currentItem);

                            if (currentPlayingIndex == -1)
                            {
                                currentPlayingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentPlayingIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was built.
                    if (newPlaylist.isValidIndex(currentPlayingIndex))
                    {
                        newPlaylist.setCurrentIndex(currentPlayingIndex);
                    }
                }

                // The new list takes over the service's playback state, so saving it later records
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or holds an identical or same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; receives the outcome of every load,
     * expand, save and error from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist in the
     * same way, but only LOADED saves it back and refreshes the controls, and only EXPANDED stops
     * the refresh animation. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old playlist before it is replaced: if the service holds no
                // playlist or the old one, the service should follow the newly loaded list.
                boolean isCurrentPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null)
                    {
                        isCurrentPlaylist = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        isCurrentPlaylist = true;
                    }
                }

                // The modes are read before the field changes. The loaded list then takes on the
                // screen's current shuffle and repeat choice rather than whatever was stored with
                // it.
                Playlist.RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffleMode = getShuffleMode();
                Playlist playlist = Audio193323_PlaylistManager.getLoadedPlaylist();

                if (playlist != null)
                {
                    Audio193323.this.playlist = playlist;
                    Audio193323.this.playlist.repeatMode = servicePlaylistRepeatMode;
                    Audio193323.this.playlist.shuffleMode = servicePlaylistShuffleMode;
                    // The field is already the new list when syncServicePlaylist runs, which its
                    // identity check relies on.
                    syncServicePlaylist(Audio193323.this.playlist);

                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged list, with its carried-over modes and index, back through
                    // the manager.
                    savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was non-null above, so
                    // this call has a service to reach. It hands over the list even where
                    // syncServicePlaylist returned early.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio193323.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as PLAYLIST_LOADED, without the save, because the expand
                // request already asked for SAVE_AFTER_EXPANDING, and without a controls refresh.
                boolean isCurrentPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null)
                    {
                        isCurrentPlaylist = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffleMode = getShuffleMode();
                Playlist playlist = Audio193323_PlaylistManager.getLoadedPlaylist();

                if (playlist != null)
                {
                    Audio193323.this.playlist = playlist;
                    Audio193323.this.playlist.repeatMode = servicePlaylistRepeatMode;
                    Audio193323.this.playlist.shuffleMode = servicePlaylistShuffleMode;
                    syncServicePlaylist(Audio193323.this.playlist);

                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio193323.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name. valueOf throws on
                // anything else, and an absent extra is ignored.
                String statusCode = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        }
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", then the suffix is appended.
     */
    private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored. Any other position
     * starts that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        String event = getEventName();

        String activity = getString(R.string.Audio193323_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193323");
    }

    /**
     * Starts a rebuild of the playlist from resources. A playlist with only a name, modes and id
     * is set as the loaded one before the intent is sent. The intent carries the ids of the four
     * track arrays, the file name and SAVE_AFTER_EXPANDING, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio193323_PlaylistManager.class);
        // No tracks are added here; the track data travels as resource ids in the intent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio193323/playlist_51";

        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // Both build paths, here and in onCreate, use the activity's class name as the playlist
        // id.
        playlistBuilder.id = getClass().getName();

        Audio193323_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193323_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193323_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio193323_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193323_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193323_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps only its playlist, then restores the
     * saved scroll position. The autoplay step mirrors onServiceConnected, so a pending autoplay
     * fires in whichever of the two sees both the playlist and the service first.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created with this activity as click listener and context menu creator, so
        // row clicks reach onItemClick and long presses reach onCreateItemContextMenu.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193323));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay starts a track only if the service is stopped, or paused on a different
        // playlist; either way the request is consumed.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingFirstTrack = false;
            }
            else if (pendingFirstTrack)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }

                pendingFirstTrack = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored under this fixed preferences name. The list position
     * uses getPreferences, which Android scopes to this activity class.
     */
    private final static String PREFS_KEY = "com.solsarix.bible.luther.AudioActivity";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Stored preference, then playlist, then service, then OFF. Because the stored value defaults
     * to OFF's name, the stored branch answers whenever preferences are available; the later
     * fallbacks only apply if getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode != null)
        {
            return repeatMode;
        }

        if (playlist != null)
        {
            return playlist.repeatMode;
        }

        if (audioService != null)
        {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode != null)
        {
            return shuffleMode;
        }

        if (playlist != null)
        {
            return playlist.shuffleMode;
        }

        if (audioService != null)
        {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a RepeatMode constant name. setRepeatMode
        // only ever writes name() values.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
            Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row along with the playlist's player state and current
     * index. A synchronous commit keeps the values in place before the screen goes away.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, so position 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends SAVE with
     * the playlist file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.SAVE", null, this,
            Audio193323_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193323_playlist.json");

        Audio193323_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With a menu item present, expanding its action view is the animation, and nothing is left
     * pending. Without one the request is kept in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and clears any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state; callers test the
     * state separately.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the title view is missing. It is saved across recreation
     * and read by the receiver and by updateControls to decide whether to overwrite the title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of Play and Pause is visible. The flag is ANDed with isServicePlayingPlaylist,
     * so a service busy with another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean played)
    {
        final boolean playing = played && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the track at index through the service. The playlist's cursor moves first, and the
     * adapter's item confirms the index. Without an item or a service only the cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside the displayed list makes the call a
        // no-op apart from the cursor move.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The service gets the playlist first and then a play intent naming the index, so the
            // index refers to the list it now holds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes the next updateControls fetch the title again from the
            // service.
            trackTitleView = null;

            // serviceBound can be false while audioService is still set, after
            // onServiceDisconnected. Binding with the play intent then reconnects, and
            // onServiceConnected redraws the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dlg.show();
    }

    /**
     * Records the flow, then takes one of three paths. If permission is already granted, the sound
     * is set at once; for example, code 1 at position 4 calls setAsRingtone(4, TYPE_RINGTONE).
     * Otherwise a rationale dialog or a direct request runs, and the result lands in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android asks for a rationale after an earlier denial, so the user confirms first; OK
            // issues the real request, and Cancel or a dismiss clears the pending flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionRequest still equals requestCode at this point,
                            // since the method stored it before showing the dialog.
                            ActivityCompat.requestPermissions(Audio193323.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: the system dialog is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Already granted: the code maps straight to a RingtoneManager type, and the pending
            // flow is cleared afterwards since no result callback will come.
            switch (requestCode)
            {
            case STORAGE_REQUEST_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_REQUEST_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_REQUEST_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package. The
     * answer comes back to onActivityResult under SETTINGS_REQUEST_CODE, which then continues with
     * the storage step.
     */
    private void requestSettingsPermission(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                    startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Asks the manager to load the stored playlist file, passing the age limit through unchanged.
     * onCreate passes 0 when a dialog is being restored, otherwise DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms). The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.LOAD", null, this,
            Audio193323_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193323_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Picks the accent color: -1 means resolve it from the toolbar theme attribute, any other
     * value is the color itself. If the attribute is missing, the previous accentColor stays. The
     * accent tints the transport buttons and the texts; inactiveColor, defaulting to the accent,
     * tints shuffle and repeat.
     */
    private void applyThemeColors(int toolbarTheme)
    {
        if (toolbarTheme == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                toolbarTheme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = toolbarTheme;
            }
        }
        else
        {
            accentColor = toolbarTheme;
        }

        // The shuffle and repeat indicators are reset to inactiveColor below, so calling this
        // after a mode change drops their active tint until updateShuffleIcon or updateRepeatIcon
        // runs again.
        inactiveColor = accentColor;
        int toolbarPopupTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarPopupTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme), accentColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);

        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }

        TextView timeTextView = (TextView)findViewById(R.id.time_current);

        if (timeTextView != null)
        {
            timeTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the music controls' background untouched; the theme colors are
     * applied either way.
     */
    @Override
    protected final void applyColors(int toolbarColor, int toolbarTheme)
    {
        if (toolbarColor != -1)
        {
            this.backgroundColor = toolbarColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(toolbarTheme);
    }

    /**
     * On Android 6.0 and later without write-settings permission, the flow ends. Otherwise, if a
     * request and position are both pending, the storage step continues with them. super always
     * runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_REQUEST_CODE)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
            else
            {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for MEDIA_MOUNTED. Read-only or missing storage gives false, and setAsRingtone
     * then shows an error toast.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on devices without
     * telephony, gives false, which hides the ringtone entry and blocks setting ringtones.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display string, and throws for any type other than
     * notification, ringtone and alarm.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
        {
            return false;
        }

        return true;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid position, a non-live item and, for
     * ringtones only, a phone. The first failed check shows its toast and stops. Passing all of
     * them sends SetRingtoneService the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone; only
                    // TYPE_RINGTONE needs one.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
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
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null value is never new, and a value equal to the last failing one is not new either. For
     * example, once onError stored "u", a later check for "u" returns false and the fetch is
     * skipped.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills dialog 2 from stream metadata and shows it. The pending fetch is cleared at once, and
     * the dialog work is posted to handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";

                    // The empty sentinel is compared by reference, so only that exact object
                    // counts as no data; null is treated the same way.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // With item title "T" and song title "S", the dialog title is "T", two
                        // line breaks, then "S"; an empty song title leaves just "T".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, joined by the platform line separator.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from the last
                    // failing value.
                    Analytics.logDetail("Audio", "Show Track Info",
                        isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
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
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * OFF shows the plain repeat drawable in inactiveColor. ONE_TRACK shows the repeat-one
     * drawable in accentColor. ALL_TRACKS shows the plain drawable and, since the last color
     * filter set is the one kept, ends in accentColor too.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in inactiveColor. SHUFFLE only changes the tint to
     * accentColor and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on both the screen's list and the service's list, and reorders each when
     * shuffling. The mode is then stored and the icon and optional toast updated. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        {
            // The service list is only shuffled again if its order differs from the freshly
            // shuffled screen list. When both are one object, as after onServiceConnected adopts
            // the service's instance, the first shuffle already reordered it.
            boolean isCurrentPlaylist = playlist != null && servicePlaylist != null && servicePlaylist.hasSameOrder(playlist) ? true : false;

            if (!isCurrentPlaylist && servicePlaylist != null)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // The choice is stored, so getShuffleMode returns it on later calls and in later sessions.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the screen's list field is set directly.
     * The mode is stored for getRepeatMode, and the icon and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty messages are skipped. Otherwise the shared Toast is created once with empty text, then
     * relabelled and shown, so quick toggles update one toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * Example: title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)"; with only a year
     * it is "T (Y)". Without a title, the uri alone is used. Remote items get a space and the uri
     * appended. A non-empty result is wrapped in R.string.listening_to; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if (item.title == null || item.title.length() <= 0)
            {
                nowPlaying = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
            }
            else
            {
                String trackTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                nowPlaying = trackTitle;

                if (albumPresent || artistPresent || yearPresent)
                {
                    nowPlaying = trackTitle + " (";

                    if (albumPresent)
                    {
                        nowPlaying += album;

                        if (artistPresent)
                        {
                            nowPlaying += ", " + artist;
                        }

                        if (yearPresent)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (artistPresent)
                    {
                        nowPlaying += artist;

                        if (yearPresent)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (yearPresent)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.hasShareableUrl())
                {
                    nowPlaying = (nowPlaying.length() > 0) ? (nowPlaying + " ") : nowPlaying;
                    nowPlaying += item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193323_activity_title);
    }

    /**
     * The ad gate decides with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adSettings.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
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
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches the music control buttons by view id. Play hands over the playlist and starts at
     * its current index, or 0 without a playlist. Pause and stop send the service's actions.
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move this list's cursor, so the next Play starts from there.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a playlist whose cursor sits at 2, the play intent carries TRACK_INDEX
                    // 2.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();
                    String activityName = getString(R.string.Audio193323_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193323");
                }
                return;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service holds this playlist, the service moves and broadcasts the change;
            // the other branches only touch the local list or report that there is none.
            case R.id.prev:
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            // Next uses a MANUAL advance reason when moving the local cursor without the service.
            case R.id.next:
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            // Toggles between the two shuffle modes and announces the new one.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat:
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
                }

                return;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists autoplay, the pending fetch, the last failing value and the dialog state. The
     * dialog's scroll offset is read from the live view only while it is showing; otherwise the
     * field keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", this.autoPlayTrack);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only when the dialog's scroll view exists; onCreate then
        // defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
     * is kept only when needRefreshAction is set; a deferred animation starts once the item
     * exists, otherwise the item is dropped and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu decides the final return value, using the same
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null)
            {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(modeId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;

                switch (repeatMode)
                {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                default:
                    modeId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = modeMenu.findItem(modeId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding. The shuffle
     * entries leave handled false, so the base class also sees them. Repeat entries act only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent shareIntent;
        String text;
        int itemId = item.getItemId();

        switch (itemId)
        {
        // Only shows a toast that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(Audio193323.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Share text comes from the service when it has a prepared track: its now-playing text
        // wrapped in listening_to, then the uri if shareable. Otherwise it comes from this list's
        // current item.
        case R.id.share:
            text = "";

            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem trackItem = audioService.getCurrentItem();

                if (trackItem != null && trackItem.hasShareableUrl())
                {
                    text = (text.length() > 0) ? text + " " : text;
                    text += trackItem.uri;
                }
            }
            else
            {
                // buildNowPlayingText returns "" for a null item or a blank title and uri, which
                // leads to the fallback below.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // An empty text falls back to a label from TrackLabels for currentIndex, so a share
            // never goes out blank.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;

        // The list position is saved before expanding, so restoreListPosition can return to it
        // once the rebuilt list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            String event = getEventName();
            String activityName = getString(R.string.Audio193323_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193323");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills track info dialog 2 each time it is shown. Each of the artist, album, year, stream
     * statistics and description sections is shown only when its text is non-empty; its heading,
     * divider line and text are hidden otherwise. Dialog 3 instead starts the info fetch when it
     * is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled if the dialog is not meant to be showing or its view was never
        // inflated.
        if (id == 2)
        {
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null)
            {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }

            // These three lookups are reused for each section below, pointed at the next heading,
            // line and text view.
            View infoSeparator = trackInfoView.findViewById(R.id.artist_heading);
            View infoLine = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.VISIBLE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.GONE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            infoSeparator = trackInfoView.findViewById(R.id.album_heading);
            infoLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.VISIBLE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.GONE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            infoSeparator = trackInfoView.findViewById(R.id.year_heading);
            infoLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.VISIBLE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.GONE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            infoSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.VISIBLE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.GONE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            infoSeparator = trackInfoView.findViewById(R.id.description_heading);
            infoLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.VISIBLE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is only applied when the description section is
                    // shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old content height.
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
                if (infoSeparator != null)
                {
                    infoSeparator.setVisibility(View.GONE);
                }

                if (infoLine != null)
                {
                    infoLine.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Starts the background fetch for the pending item. Live streams use StreamInfoTask on
            // the uri, asset items use AssetInfoTask on an opened file descriptor, and other items
            // use FileInfoTask on the uri. Each task is kept in trackInfoTask so cancelling dialog
            // 3 can stop it.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri that already failed is not fetched again; the dialog opens with only
                    // the item's own text.
                    if (!isNewTrackInfoHtml(item.uri))
                    {
                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    StreamInfoListener streamInfoListener = new StreamInfoListener(this, item);

                    StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    pendingTrackInfoItem = item;
                    AssetInfoListener assetInfoListener = new AssetInfoListener(this, item);

                    // Assets are opened relative to the playlist folder when one is set. For
                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; without a folder
                    // "a.mp3" is opened as is.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(assetInfoListener);
                        trackInfoTask = task;

                        try
                        {
                            String assetPath = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;

                            if (assetDirectory != null && !"".equals(assetDirectory))
                            {
                                assetPath = assetDirectory + '/' + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // dialog still opens, through TrackInfoErrorRunnable, with the item's
                            // title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(assetInfoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for instance after the item was lost, dialog 3 is closed
                // and a toast tells the user.
                if (handler != null)
                {
                    handler.post(new MissingTrackInfoRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, an indeterminate progress dialog.
     * Android caches a created dialog until removeDialog, which is why the info callbacks call
     * removeDialog(3) before showing dialog 2.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // The layout inflated here is kept in trackInfoView, which onPrepareDialog and
        // onSaveInstanceState read. Both OK and cancel clear showingTrackInfo.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and clears the pending item.
            // Without a task nothing is reset.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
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
     * The menu item id carries the list position, and the group id selects the action. Groups 1 to
     * 3 set a sound type through the settings and storage permission steps, 4 shares, 6 opens
     * track info, and 11 to 19 are cache and playback actions. Unknown groups go to the base
     * class; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no position and is left to the base class.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Each sound type runs only if its menu flag is on. Write-settings permission is needed
        // first; once it is granted the storage permission step runs.
        switch (item.getGroupId())
        {
        case 1:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(STORAGE_REQUEST_RINGTONE, position);
                }
                else
                {
                    requestSettingsPermission(STORAGE_REQUEST_RINGTONE, position);
                }
            }

            break;

        case 2:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(STORAGE_REQUEST_NOTIFICATION, position);
                }
                else
                {
                    requestSettingsPermission(STORAGE_REQUEST_NOTIFICATION, position);
                }
            }

            break;

        case 3:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(STORAGE_REQUEST_ALARM, position);
                }
                else
                {
                    requestSettingsPermission(STORAGE_REQUEST_ALARM, position);
                }
            }

            break;

        // Shares the selected row's own text, falling back to a TrackLabels label when that text
        // is empty.
        case 4:
            if (shareMenuEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        String message = buildNowPlayingText(audioItem);
                        message = (message.length() == 0) ? getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex)) : message;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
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
                {
                    startActivity(intent);
                }
            }

            break;

        // Opening dialog 3 triggers the fetch in onPrepareDialog for the item stored here.
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            break;

        // These groups may leave an intent in cacheIntent, which is sent to its service after the
        // switch.
        default:
            Intent cacheIntent = null;

            switch (item.getGroupId())
            {
            // For the track currently loaded in the service, the service seeks to 0 too; for any
            // other track only the cached progress is zeroed, which needs a bound cache service.
            // The list is redrawn only when something was reset.
            case 18: // Reset progress
                boolean resetProgress = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        resetProgress = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            resetProgress = true;
                        }
                    }

                    if (resetProgress)
                    {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                        if (recyclerViewAdapter != null)
                        {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Without a bound cache service, the deletion is sent to it as a DELETE
                        // intent.
                        if (cacheService == null)
                        {
                            cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }

                break;

            // Downloads a non-live track and has the cache service start playback when it
            // finishes. The play intent names the index, playlist id, manager prefix and title,
            // and carries a pending intent that reloads the playlist file.
            case 11: // Listen after caching
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code. Android matches pending
                        // intents without looking at extras, so a reused code could hand back an
                        // earlier intent with another track's extras.
                        int pendingRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Play the selected track
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        String playlistPrefsKey = Audio193323_PlaylistManager.getPrefsKeyPrefix();
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefsKey);

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }

                        // Load the playlist after caching completes
                        Intent loadIntent = Audio193323_PlaylistManager.createLoadIntent(this, "Audio193323_playlist.json");
                        // The reload intent is wrapped under its own new code, separate from the
                        // play intent's code.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service receives the pending play intent directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries it.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            String event = getEventName();
                            String activityName = getString(R.string.Audio193323_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193323");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Without a bound cache service, the DOWNLOAD intent is only built here and sent after
            // the switch, with AUTOPLAY false.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                        }
                        else
                        {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; otherwise the entry does nothing.
            case 13: // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both listen groups start the track through playTrack and log a Play event.
            case 14: // Listen
            case 15:
                playTrack(position);
                String event = getEventName();
                String activityName = getString(R.string.Audio193323_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193323");
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds, and they clear the start position and auto-resume first.
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    boolean pauseRequested = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        pauseRequested = true;
                    }

                    if (pauseRequested)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }

                break;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean stopRequested = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        stopRequested = true;
                    }

                    if (stopRequested)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }

            // Sends whatever intent the cache or playback groups above prepared.
            if (cacheIntent != null)
            {
                startService(cacheIntent);
            }

            break;
        }

        return true;
    }

    /**
     * Only the first grant result is checked, since each request asks for the single storage
     * permission. The position saved when the flow started is used, and the pending flow is
     * cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case STORAGE_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case STORAGE_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case STORAGE_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Sets up the controls, restores state and starts getting a playlist. If the manager is idle,
     * an expandable list is loaded through it while a plain list is built at once from the four
     * resource arrays. If the manager is busy, its result will arrive by broadcast after onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193323_activity_title);
        // The music controls come from a ViewStub. If nothing is inflated, the stub is hidden.
        ViewStub musicControlViewStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlViewStub != null)
        {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // applyThemeColor looks it up by R.id.music_controls.
            musicControlViewStub.setInflatedId(View.NO_ID);
            View musicControlView = musicControlViewStub.inflate();

            if (musicControlView == null)
            {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The RecyclerView is required; the calls that follow assume the layout provides it.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean configExists = false;

        // Restores track info text, the pending fetch, the status text and the menu flags. A
        // restored pending item marks a configuration in progress, which shortens the load age
        // limit below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                configExists = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // On recreation the saved value wins over the launching intent's extra, so an already
            // consumed autoplay (-1) does not fire again.
            this.autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // While the manager is already loading or expanding, no second request is sent.
        if (!Audio193323_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193323_track_types, R.array.Audio193323_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Zero when a dialog or fetch is being restored, otherwise one day in milliseconds
                // (86,400,000).
                long maxAge = showingTrackInfo || configExists ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built immediately with every track from the resource
                // arrays, the stored modes and the class name as id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio193323/playlist_51";

                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio193323_track_files,
                    R.array.Audio193323_track_titles, R.array.Audio193323_track_descriptions,
                    R.array.Audio193323_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; on recreation the restored values stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193323_track_types,
                    R.array.Audio193323_track_files);
            }

            if (Audio193323_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // Theme colors are resolved once the controls exist, since applyThemeColors tints views
        // found by id.
        applyThemeColors(-1);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for expandable lists, decided by the manager's last status: EXPANDED rebuilds again and
     * SAVED reloads with a one-day limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio193323_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services once per start and registers the three local receivers. Each receiver is
     * created only when its field is null, pairing with onStop, which unregisters and nulls them.
     * The closing updateControls shows the idle look until the connection callback redraws.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on every start, so a preference change applies on the next
        // return to this screen.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with PLAYER_TYPE 0 is used for binding, and the audio connection
        // handles the result.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, text, position, track and error broadcasts all reach
        // AudioServiceReceiver.
        if (receiver == null)
        {
            // Set up a filter so this receiver can respond to updates from the AudioService class
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();

            if (receiver != null)
            {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Every playlist manager outcome reaches PlaylistManagerReceiver, including saves and
        // errors.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is busy saving or expanding, cancels the cache sync,
     * unbinds, unregisters the receivers, forgets cached views and stops the refresh animation.
     * Clearing the bound flags and receiver fields lets the next onStart bind and register afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio193323_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is unbound too. The cache service is unbound on the same
        // condition because onStart binds both services together.
        boolean bindPending = serviceBinding;
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || bindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (receiver != null)
        {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are fetched again on the next updateControls.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The list position is saved each time the screen loses focus, before any possible recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Stops blinking, cancels any info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds a row's context menu. Group ids match the cases in onContextItemSelected, and the
     * item id is the row position. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && isPhoneAvailable())
            {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state, off the
     * UI thread, then redraws the list if anything changed. The activity field must be set before
     * execute, since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio193323 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needUI = false;

            // Nothing is done without both a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadIfPlayed = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service holds another playlist, every item is compared against
                    // AudioItem.empty(), so no row is treated as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        boolean itemIsCurrentItem = item.isSameAs(currentItem);
                        String uri = item.uri;

                        // A downloaded flag is cleared when caching is off or the file is missing.
                        // A DOWNLOADED state without the flag becomes NONE when the file is
                        // missing, or gains the flag when the file exists.
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                // Clear the flag if caching is disabled or the cached file is missing
                                if (!cachingEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists())
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    needUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If caching is disabled or the downloaded file is missing, reset the download state to NONE
                                if (!cachingEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }

                                needUI = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued downloadable non-live items start
                            // downloading.
                            if (downloadIfPlayed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING state on any item other than the
                                // service's current one is set back to STOPPED.
                                if (!isCurrentPlaylist || !itemIsCurrentItem)
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needUI = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged while stopped.
                        if (isCurrentPlaylist && itemIsCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    needUI = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    needUI = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                needUI = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback states are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                if (!cachingEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists())
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    needUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!cachingEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }

                                needUI = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            return needUI;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean notifyAdapter = (Boolean)result;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && (boolean)notifyAdapter)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives StreamInfoTask results. Metadata goes to showTrackInfo, which opens dialog 2.
     */
    static final class StreamInfoListener implements MediaCallbacks.Listener
    {
        final Audio193323 audio;
        final AudioItem item;

        StreamInfoListener(Audio193323 audio, AudioItem item)
        {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override  // com.solsarix.bible.luther.MediaCallbacks$Listener
        public final void onMetadata(TrackMetadata2 metadata)
        {
            this.audio.showTrackInfo(this.item, metadata);
        }

        /**
         * Only the no-page and bad-page codes record the failing value, so the same uri is not
         * fetched again; other codes leave lastBadHtml as it was.
         */
        @Override  // com.solsarix.bible.luther.MediaCallbacks$Listener
        public final void onError(String html, int code)
        {
            if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
            {
                this.audio.lastBadHtml = html;
            }
        }
    }

    /**
     * Receives metadata from AssetInfoTask or FileInfoTask. It closes the progress dialog, clears
     * the fetch state, fills the dialog fields from the item and metadata, resets the scroll and
     * shows dialog 2.
     */
    static final class AssetInfoListener implements MetadataCallback
    {
        final Audio193323 audio;
        final AudioItem item;

        AssetInfoListener(Audio193323 audio, AudioItem item)
        {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override  // com.solsarix.bible.luther.MetadataCallback
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // Null metadata leaves artist, album and year empty, so onPrepareDialog hides those
            // sections.
            if (metadata != null)
            {
                this.audio.trackInfoArtist = metadata.artist;
                this.audio.trackInfoAlbum = metadata.album;
                this.audio.trackInfoYear = metadata.year;
            }
            else
            {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Used when an asset can't be opened. It opens dialog 2 with the item's title and description
     * and blank metadata, and logs the error label.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio193323 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio193323 audio, AudioItem item)
        {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when the dialog 3 request has no item: it closes the progress dialog and shows a
     * toast instead of dialog 2.
     */
    static final class MissingTrackInfoRunnable implements Runnable
    {
        final Audio193323 audio;

        MissingTrackInfoRunnable(Audio193323 audio)
        {
            super();
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
