/*
 * Shows one audio playlist in a list, binds to the playback service and to the audio cache
 * service, and keeps the on-screen player (seek bar, times, title, play and pause, shuffle and
 * repeat) in step with local broadcasts from the player. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service; the manager answers
 * through broadcasts that replace the playlist and hand it to the player. Bindings and receivers
 * are set up in onStart and torn down in onStop, so UI updates from the service arrive only while
 * the activity is started. The context menu leads to a track info dialog filled by background
 * tasks, to ringtone, notification and alarm setting behind a chain of permission checks, to
 * sharing and to cache download or playback. Shuffle and repeat choices are stored in shared
 * preferences and win over the modes a loaded playlist carries.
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
 * The activity is its own click listener for the player buttons and receives row clicks and
 * context menu requests from PlaylistAdapter, which passes each row position through as the item
 * id.
 */
public class Audio193343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;
    /**
     * One gate is shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Starts at -1 and is not reassigned in this class; it is only passed to TrackLabels.getLabel
     * when the share text would otherwise be empty.
     */
    int trackIndex;
    /**
     * Last background colour given to applyColors, applied to the music controls bar.
     */
    private int musicControlsColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is
     * compared with the no_track string to decide whether a newer status may overwrite it, and it
     * survives recreation through the instance state.
     */
    private String statusText;
    /**
     * Set from the binder when the playback service connects and cleared only in onDestroy, so it
     * can remain non-null after a disconnect; most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks, or until onStop
     * unbinds.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service reached directly once bound; menu actions fall back to starting the service
     * with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background run never refreshes a stopped activity's
     * list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; saved while the dialog shows and
     * posted back after the next prepare.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the info dialog shows; a section whose string is null or
     * empty is hidden, and all six travel through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
     * load, and saved as a parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it; both
     * completion callbacks clear it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last stream whose info page reported no page or a bad page; isNewTrackInfo
     * compares against it so the same stream is not fetched again.
     */
    volatile String lastInvalidTrackHtml;
    /**
     * True when the resource arrays call for expanding, which routes the playlist through the
     * manager's load, expand and save cycle.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready; the
     * consumers reset it after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null when the menu is not built yet or has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show the refresh animation; set when expansion starts before the menu
     * exists and honoured in onCreateOptionsMenu. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel callbacks
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request waiting on a permission: 1, 2 or 3 for ringtone, notification and alarm,
     * with pendingItemId the row position; -1 in both means nothing is waiting.
     */
    private int pendingType;
    private int pendingItemId;
    /**
     * Starts as STREAM and is read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Single toast reused by showToast so a new message replaces the one on screen instead of
     * queuing.
     */
    private Toast toast;
    /**
     * Tint for play, pause, skip and the time labels, and for shuffle and repeat when on;
     * inactiveColor tints them when off.
     */
    private int activeColor;
    private int inactiveColor;
    private ServiceConnection audioConnection;
    /**
     * serviceBound means connected; bindRequested means bindService was called and not yet undone.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm entries of the context menu and
     * their handlers; the constructor sets them false and nothing else in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Gate for the share entry of the context menu; shareMenuEnabled gates the share entry of the
     * options menu.
     */
    private boolean contextShareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the paused-time blink, flipped on each titleBlinker tick.
     */
    private boolean titleVisible;
    /**
     * Created with the activity and so bound to the main looper; background results are posted
     * through it to touch dialogs and views.
     */
    private final Handler handler;
    /**
     * Screen rotation captured at the end of onCreate.
     */
    private int displayRotation;
    /**
     * Track to play on start, from the launch extra or saved state; -1 means none, and it is reset
     * to -1 after one attempt so recreation does not replay it.
     */
    private int autoPlayTrack;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time label while playback is paused; started on pause and stopped by
     * resetTitleBlink.
     */
    private BlinkTimer titleBlinker;
    /**
     * Updates the seek bar and time once per second while playing.
     */
    private Runnable progressUpdater;

    /**
     * Reconciles the cache service's record for each playlist item with the cached files on disk
     * and, when the player holds this playlist, with its playback state; it returns whether any
     * record changed so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio193343 audioActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            boolean cacheEnabled;
            boolean autoDownloadEnabled;
            boolean playlistMatches;
            int count;
            Playlist currentPlaylist = audioActivity.playlist;
            if (currentPlaylist != null && audioActivity.audioCacheService != null) {
                // Both preferences are read once per run, so a change during the loop takes effect
                // on the next run.
                cacheEnabled = CachePreferences.isCacheEnabled();
                autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioActivity.audioService != null) {
                    // With no matching playlist, no item is current and playback states below are
                    // only cleared, never set.
                    playlistMatches = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(). Every later check on the current track also requires
                    // playlistMatches, so no track of this list is handled as current.
                    AudioItem currentItem = playlistMatches ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                    count = audioActivity.playlist.size();

                    // The loop also checks isCancelled so a cancel from onStop ends the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioActivity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is gone; for example a cached file removed from
                                // storage clears the mark and reports a change.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && audioActivity.isCachedFilePresent(cacheItem.fileName))) {
                                        audioActivity.audioCacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audioActivity.isCachedFilePresent(cacheItem.fileName)) {
                                        audioActivity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with auto download on, and only for
                                // downloadable items that are not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioActivity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatches || !isCurrent) {
                                        audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while it plays and PAUSED
                            // while paused; a stopped player leaves its record as it is.
                            if (playlistMatches && isCurrent) {
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    count = audioActivity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioActivity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && audioActivity.isCachedFilePresent(cacheItem.fileName))) {
                                        audioActivity.audioCacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audioActivity.isCachedFilePresent(cacheItem.fileName)) {
                                        audioActivity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioActivity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is raw-typed; onPostExecute casts it back.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The adapter is notified only for a run that was not cancelled, changed something and
            // still has a list to redraw.
            if (!isCancelled() && cacheChanged.booleanValue() && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The -1 values mark no track, no pending permission request, no rotation and no autoplay; the
     * two colours are placeholders until applyColorTheme runs in onCreate.
     */
    public Audio193343() {
        trackIndex = -1;
        pendingType = -1;
        pendingItemId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        // On connect the player controls are refreshed, playlists are reconciled and any pending
        // autoplay is carried out; on disconnect only the bound flag drops.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service, which is dereferenced here.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateMusicControls();
                // Rebinding to a player that is paused on this playlist restarts the blinking time
                // right away.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // When the player already holds a non-empty list that is the same playlist,
                    // its instance is adopted here and in the adapter so both sides share one
                    // current index; otherwise the player is given this list.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            // Resetting the start position and turning auto-resume off keeps a
                            // later play from the start of a track instead of resuming a stored
                            // position.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // The requested track is played only when the player is stopped, or paused on
                    // another playlist, and the request is cleared either way; for example,
                    // launching with AutoPlayTrack 3 while this same playlist is paused plays
                    // nothing and keeps the paused track.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Icons follow the stored modes, which may differ from what the adopted playlist
                // carries.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // audioService is left set, so later calls still reach the last instance until
                // onDestroy.
                serviceBound = false;
            }
        };
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        contextShareEnabled = true;
        shareMenuEnabled = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Once connected, the cache service selects the shared cache file and is then given the
        // activity-specific file to mergeAndDelete, in that order.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio193343_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                // Dropped on disconnect so nothing waits on a service that is gone.
                loadingTask = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible; resetTitleBlink
        // stops it and leaves the label visible.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
        // Reschedules itself every 1000 ms only while the player is playing, so the loop ends by
        // itself on pause or stop; a null seek bar after onStop also ends it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar == null) {
                        return;
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00.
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
        };
    }

    /**
     * Shows the refresh animation by expanding the action view when the menu item exists;
     * otherwise it records the request so onCreateOptionsMenu can show it once the item is found.
     */
    private void toggleRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }

    }

    /**
     * Collapses the action view when present and always clears the deferred request, so a later
     * menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Brings the player controls in line with the service. When the player holds this playlist,
     * the seek bar, times, title and play or pause button are filled from it; otherwise every
     * control is reset to the no-track state.
     */
    private void updateMusicControls() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null) {
            AudioService service = audioService;
            if (isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read from a prepared player; before that the bar
                // stays at zero.
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The title is refreshed only when no title view is cached, no status is set
                    // or the status is the no_track text, so a message set by a broadcast is not
                    // overwritten; playTrack and onStop clear the cached view to force a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop while playing.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes with fromUser true reach the player, so the loop's own setProgress
                // calls never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The playlist check runs again at drag time because the player may
                            // have switched playlists since the listener was set.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(service.isPlaying());
                return;
            }
        }

        // Reached when there is no service or it holds another playlist: controls are disabled,
        // times zeroed, the no_track title shown and blinking stopped.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        // Rows are redrawn so none keeps a playing marker.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager to write the playlist to its JSON file; the list itself goes
     * through the manager's static setter before the service starts, and only the file name
     * travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.SAVE", null, this, Audio193343_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193343_playlist.json");
        Audio193343_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the ringtone type values 1, 2 and 4 used by setRingtone to a display name; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return name;
    }

    /**
     * Ends blinking and makes the time label visible again, since the blink may have stopped on
     * the hidden phase.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this one by
     * isSamePlaylist; gates broadcast handling, seeking and skip actions.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks that the path
     * the cache service reports exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds share text for a track. Artist, album and year follow the title in parentheses,
     * separated by commas. For example, title "T", artist "A" and year "Y" give "T (A, Y)". Remote
     * items append a space and their URI. Without a title the URI alone is used, and with neither
     * the label is empty. A non-empty label is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String trackLabel = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The bare title is used when no details exist; otherwise details are joined after
                // " (" and closed with ")", as in title "T" with album "B" and year "Y" giving "T
                // (B, Y)".
                String artistInfo = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    artistInfo = trackTitle + ")";
                }

                // Shareable items append the URI even without details, as in "T" plus a space and
                // its URI.
                if (track.hasShareableUrl()) {
                    if (artistInfo.length() > 0) {
                        artistInfo = artistInfo + " ";
                    }

                    artistInfo = artistInfo + track.uri;
                }

                trackLabel = artistInfo;
            } else {
                // Without a title only a non-empty URI is used, and no details are appended.
                String trackName = track.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackLabel = track.uri;
                }
            }
        }

        // An empty label stays empty so callers can detect it and fall back to TrackLabels.
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis goes along as the
     * allowed age, and onCreate passes 0 to force a reload while restoring the info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.LOAD", null, this, Audio193343_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193343_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog from stream metadata. Loader state is cleared at once, and the dialog
     * work is posted to the main looper's handler because the callback may arrive from the task.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    String metadataNew;
                    String separator;
                    // The empty metadata instance is compared by identity; it and null both give a
                    // dialog with only title and description.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        separator = System.getProperty("line.separator");
                        // A current song title is placed two line separators below the item title,
                        // as in "Radio", a blank line, then "S".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status reads online when status is non-zero, followed on separate lines
                        // by current and unique listeners, peak, maximum and bitrate.
                        metadataNew = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataNew = "";
                    }

                    trackInfoShoutcast = metadataNew;
                    // Artist, album and year are cleared so no values from an earlier track
                    // linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the stream's URL has recorded a
                    // failed info page.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
     * restore.
     */
    void resetTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with the inactive tint; SHUFFLE keeps
     * the current drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the shuffle mode on this playlist and on the player's list, updates the icon and stores
     * the mode under PLAYLIST_MODE, then shows toastText when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL does not
            // restore the earlier order here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activeList = null;
        if (audioService != null) {
            activeList = audioService.getPlaylist();
        }

        if (activeList != null) {
            activeList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchesLocal;
                // The player's list is shuffled only when its order differs from this list; when
                // onServiceConnected adopted the service's instance both are one object, so it is
                // shuffled once, not twice.
                if (playlist != null) {
                    matchesLocal = activeList.hasSameOrder(playlist);
                } else {
                    matchesLocal = false;
                }

                if (!matchesLocal) {
                    activeList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int filterColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The player gets the mode first, then this playlist, then the icon, and the mode is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this activity's playlist; in every other case play shows.
     * Both buttons are looked up lazily.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Callers pass a stream's URI; true when it is non-null and differs from the last URL whose
     * info page failed.
     */
    private boolean isNewTrackInfo(String htmlText) {
        return htmlText != null && !htmlText.equals(lastInvalidTrackHtml);
    }

    /**
     * Stores the request first, since the rationale dialog and the permission result handler
     * finish it later. Type is 1, 2 or 3 and doubles as the permission request code.
     */
    private void requestStoragePermission(final int type, final int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read at click time and sent as the request code,
                                // which onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio193343.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the request so a later result
                                // cannot act on it.
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already held, types 1, 2 and 3 go straight to setRingtone as
            // ringtone types 1, 2 and 4.
            switch (type) {
                case 1:
                    setRingtone(itemId, 1);
                    break;
                case 2:
                    setRingtone(itemId, 2);
                    break;
                case 3:
                    setRingtone(itemId, 4);
            }

            pendingType = -1;
            pendingItemId = -1;
        }

    }

    /**
     * Hands a newly loaded list to the player while keeping its current track. If the player holds
     * another playlist, this returns and the player keeps its list; otherwise the new list gets
     * the player's track index and state and replaces the player's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // Callers assign newPlaylist to playlist first, so this checks whether the player
                // already holds the very same instance; index recovery is needed only when it does
                // not.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = serviceList.getCurrentIndex();
                    // The player list's index is trusted only when its item matches the player's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI, so a reordered reload still finds it.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player's state is copied so the new list reports the same playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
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

    /**
     * Records the request and offers the system screen for modifying system settings; on confirm,
     * onActivityResult with code 50 picks the request up again.
     */
    private void requestSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for that one package.
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), settingsListener, cancelListener);
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }

    }

    /**
     * Sets the active colour to the given colour, or with -1 to the text colour of the toolbar
     * theme when the theme attribute resolves, and derives the inactive colour from that theme's
     * secondary colour. Playback buttons and labels get the active tint, shuffle and repeat the
     * inactive one until their icons are updated.
     */
    private void applyColorTheme(int color) {
        if (color != -1) {
            this.activeColor = color;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        // Without a toolbar theme the inactive colour equals the active one, so on and off states
        // look alike.
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtone type 1, that the device has a phone; the first
     * failed check shows a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }

    }

    /**
     * Moves this playlist's cursor and, when the adapter has an item there and the service is
     * known, makes the player play that index from the start. Without a service only the cursor
     * moves.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(itemId) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service itself, and the index travels as TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
            startService(intent);
            // Clearing the cached title view makes the next updateMusicControls rewrite the title.
            trackTitleView = null;
            // An unbound activity binds with the same intent; the connection callback then
            // refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }

    }

    /**
     * The text is stored even when no view exists, so it survives recreation and later no_track
     * checks.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Starts a background read of the item's embedded metadata: AssetInfoTask for assets,
     * FileInfoTask for other items, both reporting to TrackInfoCallback. The loader field is set
     * before execute so a cancel can reach it.
     */
    private void loadTrackInfo(AudioItem item) {
        pendingTrackItem = item;
        TrackInfoCallback callback = new TrackInfoCallback(this, item);
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoLoader = assetTask;

            try {
                String assetFile = item.uri;
                String folderPath = playlist != null ? playlist.folder : null;
                // Assets in a playlist folder are opened at folder/uri.
                if (folderPath != null && !"".equals(folderPath)) {
                    assetFile = folderPath + "/" + assetFile;
                }

                AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                assetTask.execute(new AssetFileDescriptor[]{descriptor});
            } catch (IOException fileTask) {
                fileTask.printStackTrace();
                trackInfoLoader = null;
                pendingTrackItem = null;
                if (handler != null) {
                    handler.post(new AssetErrorCallback(this, item));
                }
            }
        } else {
            FileInfoTask fileTask = new FileInfoTask(callback);
            trackInfoLoader = fileTask;
            fileTask.execute(new String[]{item.uri});
        }

    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. The empty shell carries name, modes and id, and the refresh animation starts
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193343_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193343/playlist_66";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same class-name id is used when onCreate builds the list directly.
        builder.id = getClass().getName();
        Audio193343_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193343_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193343_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193343_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193343_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193343_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and carries out any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193343));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playPending = false;
            if (autoPlayTrack >= 0) {
                // True when the player already holds this playlist; the rule matches
                // onServiceConnected: play when stopped, or when paused on another playlist.
                boolean playlistLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistLoading) {
                    playPending = true;
                }

                if (playPending) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when nothing played, so a later refresh will not
                // start playback unasked.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistLoading) {
                    playPending = true;
                }

                if (playPending) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * This file name is shared rather than per activity, unlike getPreferences used for the list
     * position, so shuffle and repeat settings read here are the ones stored under that name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are used only when preferences are
     * null. Since loadRepeatMode defaults a missing entry to OFF, an unset preference gives OFF
     * even for a playlist set to ALL_TRACKS.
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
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
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are stored along with the list position when
                    // a playlist exists.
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
     * Before Android 6.0 there is no separate write-settings grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Reflects player broadcasts in the controls; every broadcast is ignored unless the player
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button already shows and the bar and time reset,
                    // so the new track starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        updateMusicControls();
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        break;
                    // Paused starts the blink and leaves the bar where it stopped.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped zeroes the bar and time and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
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
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces this one, a
     * missing saved list triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced: the player has no list or holds this same
                // playlist, and only then is it given the new one.
                boolean audioPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    audioPlaying = true;
                }

                // Stored modes are read before the swap and override whatever modes the loaded
                // file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio193343_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the player's current track over before the
                    // adapter and icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back right away, keeping the modes just applied.
                    savePlaylist();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After a load the controls and blink are refreshed, since the list instance
                    // changed.
                    updateMusicControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused &&
                            titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list means the list is built afresh from resources.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, without the save, which the expand request already
                // asked for, and without refreshing the controls.
                boolean audioPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    audioPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio193343_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if (!"com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                String status;
                PlaylistStatus playlistStatus;
                if ("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.ERROR".equals(
                        action) && (status = intent.getStringExtra(
                        "com.solsarix.bible.luther.PlaylistManager.extra.STATUS")) != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        // -1 leaves the bar background unchanged; the control colour goes to applyColorTheme,
        // where -1 means the theme decides.
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }

        this.applyColorTheme(controlColor);
    }

    /**
     * Builds the row menu. Each entry uses the row position as item id and a group id naming the
     * action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
     * position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventKey();
            this.getString(R.string.Audio193343_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193343");
        }

    }

    /**
     * TelephonyManager is asked for its phone type; 0 is PHONE_TYPE_NONE, and a missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio193343_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen: with the grant and an intact request,
        // the flow continues to the storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItemId != -1) {
                    this.requestStoragePermission(this.pendingType, this.pendingItemId);
                }
            } else {
                this.pendingType = -1;
                this.pendingItemId = -1;
            }
        }

        // super still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar: play, pause and stop go to the player; previous and next go to the
     * player only when it holds this playlist, and otherwise move this list's cursor without
     * playing; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the player and starts at its current index, or 0
                    // without a playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getString(R.string.Audio193343_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193343");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Moving the cursor of an idle list only marks another row, so the rows are
                    // redrawn.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode repeatMode;
                if (viewId == R.id.indicator_shuffle) {
                    // Shuffle flips between SEQUENTIAL and SHUFFLE, judged by the stored mode.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a
                    // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 is not a row position and goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog for dialog 3
        // then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent intent;
        switch (groupId) {
            // The three sound actions first need the write-settings grant, then the storage
            // permission; each step may finish later through a callback that reads pendingType and
            // pendingItemId.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.contextShareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = this.describeTrack(audioItem);
                            // An empty description falls back to a label from TrackLabels for
                            // trackIndex.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download and then play: the play request is wrapped in a PendingIntent that the
            // cache service fires after the download, along with a PendingIntent for reloading the
            // playlist.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents with equal intents and the same request code are
                        // matched to one existing instance.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193343_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio193343_PlaylistManager.createLoadIntent(this, "Audio193343_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventKey();
                            this.getString(R.string.Audio193343_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193343");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing; live streams and non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventKey();
                this.getString(R.string.Audio193343_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193343");
                break;
            // Pause and stop act only when the row is the current track of the playlist the player
            // holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: the current track of the playing list seeks to 0 and its stored cache
            // progress is zeroed; for any other row only the stored progress is zeroed, which
            // needs the cache service. Rows are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean listChanged = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        listChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service or, without it, is sent as a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved dialog and title state, then gets the playlist from the
     * manager or builds it from resources. The controls stub is inflated before the buttons are
     * looked up, since they live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio193343_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // Track info fields are restored before the playlist is requested, because a pending info
        // fetch changes how fresh the reloaded list must be.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastInvalidTrackHtml = savedState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // Saved state takes priority over the launch extra, so an autoplay already used, saved
            // as -1, is not replayed after recreation.
            this.autoPlayTrack = (savedState != null ? savedState.getInt("AutoPlayTrack", -1)
                    : launchIntent.getIntExtra("AutoPlayTrack", -1));
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is already loading, the activity waits for its broadcast and only
        // recomputes expandability on a fresh start; otherwise an expandable list is loaded and a
        // fixed one is built here directly.
        if (!Audio193343_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193343_track_types, R.array.Audio193343_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // max age of the saved playlist: one day, or reload at once while restoring track info
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193343/playlist_66";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio193343_track_files, R.array.Audio193343_track_titles, R.array.Audio193343_track_descriptions, R.array.Audio193343_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193343_track_types, R.array.Audio193343_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the refresh animation again.
            if (Audio193343_PlaylistManager.isExpanding(this)) {
                this.toggleRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume here.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 lets the toolbar theme choose the control colours.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog while it loads;
     * their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing either way clears the flag, so recreation does not reopen the
                        // dialog.
                        Audio193343.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio193343.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request gets a new one; with no loader running, cancel does
                        // nothing here.
                        if (Audio193343.this.trackInfoLoader != null) {
                            Audio193343.this.trackInfoLoader.cancel(true);
                            Audio193343.this.trackInfoLoader = null;
                            Audio193343.this.pendingTrackItem = null;
                            Audio193343.this.removeDialog(3);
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
     * Keeps the share entry as an always-shown action (value 2) or removes it, and keeps the
     * refresh entry only for expandable playlists, showing any animation requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.toggleRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops blinking and cancels any info fetch so no callback reaches a destroyed activity.
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries set handled to false after acting, so super also receives them; repeat
     * entries do nothing without a playlist and fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio193343.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                String nowPlaying;
                // A prepared player supplies the share text: its now-playing text unless that
                // reads no_track, plus the current item's URI when shareable; otherwise the
                // current row of this list is described; an empty result falls back to
                // TrackLabels.
                if (Audio193343.this.audioService != null && Audio193343.this.audioService.isPrepared()) {
                    nowPlaying = Audio193343.this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Audio193343.this.getString(R.string.no_track))) {
                        shareText = Audio193343.this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = Audio193343.this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (Audio193343.this.playlist != null && Audio193343.this.playlist.getCurrentIndex() != -1) {
                    shareText = Audio193343.this.describeTrack(Audio193343.this.playlist.getCurrentItem());
                }

                nowPlaying = shareText;
                if (shareText.length() == 0) {
                    nowPlaying = Audio193343.this.getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(Audio193343.this, Audio193343.this.trackIndex)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                Audio193343.this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                Audio193343.this.saveListPosition();
                Audio193343.this.expandPlaylist();
                getEventKey();
                Audio193343.this.getString(R.string.Audio193343_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193343");
                Analytics.logDetail("Audio", "Refresh", null);
                break;
            case R.id.stop:
                if (Audio193343.this.audioService != null) {
                    Audio193343.this.startService(new Intent(Audio193343.this.audioService.getStopAction(), null, Audio193343.this, Audio193343.this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Audio193343.this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Audio193343.this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (Audio193343.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    Audio193343.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (Audio193343.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    Audio193343.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (Audio193343.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    Audio193343.this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground.
        this.saveListPosition();
        this.configurationChanging = false;
    }

    /**
     * Dialog 2 gets its texts each time it shows; dialog 3 starts the fetch of the item set before
     * showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream metadata and description sections follow one rule: a
                // non-empty value shows heading, divider and text, an empty value hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio193343.this.trackInfoScrollY);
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

                return;
            }
        } else if (dialogId == 3) {
            AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Files and assets read embedded tags through loadTrackInfo; only live streams
                // take the stream path below.
                if (!trackItem.type.isLiveStream()) {
                    this.loadTrackInfo(trackItem);
                    return;
                }

                // A stream whose info page failed before is not fetched again; the dialog shows at
                // once with empty metadata.
                if (this.isNewTrackInfo(trackItem.uri)) {
                    this.pendingTrackItem = trackItem;
                    StreamInfoCallback streamCallback = new StreamInfoCallback(this, trackItem);
                    StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                    this.trackInfoLoader = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                } else {
                    this.showTrackInfo(trackItem, TrackMetadata2.empty());
                }
            } else {
                // With no item the progress dialog is removed through a posted callback and a
                // toast reports the failure.
                if (this.handler != null) {
                    this.handler.post(new NullItemCallback(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; the action runs only when the
        // first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared in every case, including codes passed to super.
        this.pendingType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is rebuilt when the manager's last status is EXPANDED,
        // or reloaded when SAVED with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Autoplay is saved even when -1, so recreation reads the consumed value instead of the
        // launch extra.
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastInvalidTrackHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds the player and cache services once per start, registers the three local receivers
        // when absent, then refreshes the controls.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind when onStart runs again before the connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Receivers go through the local broadcast manager, so only broadcasts sent inside
            // this app reach them.
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193343.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Controls are refreshed even before the service connects; with no service this shows the
        // no-track state.
        this.updateMusicControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio193343_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled first so it cannot refresh the list after the views are
        // released.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The request flag is read before the audio branch clears it, so the cache unbind below
        // still sees it.
        boolean bindPending = this.bindRequested;
        if (this.serviceBound || bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound || bindPending) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh animation is stopped and its deferred request cleared.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Carries the activity and the requested item into the stream info task; metadata goes to
     * showTrackInfo, and errors only record the failing URL.
     */
    static final class StreamInfoCallback implements MediaCallbacks.Listener {
      final Audio193343 activity;
      final AudioItem item;
    
        StreamInfoCallback(Audio193343 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onMetadata(TrackMetadata2 metadata)
      {
        this.activity.showTrackInfo(this.item, metadata);
      }

      @Override
      public final void onError(String streamUrl, int code)
      {
        // only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the URL. others leave lastInvalidTrackHtml unchanged.
        if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
          this.activity.lastInvalidTrackHtml = streamUrl;
      }
    }

    /**
     * Receives embedded tags for a file or asset: removes the progress dialog, clears loader
     * state, fills the info fields with blanks for null metadata, and shows dialog 2 opened at the
     * top.
     */
    static final class TrackInfoCallback implements MetadataCallback {
      final Audio193343 activity;
      final AudioItem item;
    
        TrackInfoCallback(Audio193343 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onMetadataLoaded(TrackMetadata metadata)
      {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
          this.activity.trackInfoArtist = metadata.artist;
          this.activity.trackInfoAlbum = metadata.album;
          this.activity.trackInfoYear = metadata.year;
        }
        else
        {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
      }
    }

    /**
     * Shows the info dialog with only the item's title and description when the asset could not be
     * opened, logging that outcome.
     */
    static final class AssetErrorCallback implements Runnable {
      final Audio193343 activity;
      final AudioItem item;
    
        AssetErrorCallback(Audio193343 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void run()
      {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
    }

    /**
     * Posted when dialog 3 is prepared without an item.
     */
    static final class NullItemCallback
        implements Runnable {
      final Audio193343 activity;
      
      NullItemCallback(Audio193343 activity) {
        this.activity = activity;
      }

      @Override
      public final void run() {
        this.activity.removeDialog(3);
        // dialog 3 is removed and no track info is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
