/*
 * Shows a fixed list of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar). It drives a bound AudioService with start intents and redraws
 * the bar from the local broadcasts the service sends. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio193209_PlaylistManager, whose result comes back
 * as a broadcast while the playlist itself passes through that manager's static current-playlist
 * slot. Shuffle and repeat choices are kept in shared preferences and copied onto both this
 * screen's playlist and the service's copy. Long-pressing a row opens per-track actions: set as
 * ringtone, notification or alarm sound (after a write-settings and storage permission flow),
 * share, track info (fetched by background tasks into dialogs 3 and 2), and download or cache
 * actions sent to AudioCacheService. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters them.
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
 * The activity is its own click listener for the control buttons and is passed to PlaylistAdapter
 * as both item-click listener and context-menu creator, so row taps reach onItemClick and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio193209 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for the STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions, and
     * unregistered in onStop. Each broadcast becomes an update to the control bar or the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service that holds some other playlist are dropped whole, so this
            // screen's seek bar, title and rows reflect only its own playlist.
            if (!isServicePlayingPlaylist()) return;

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState constant, and NullPointerException when the extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the new title and the pause button show before any audio plays,
                    // and time and progress go back to 0:00 so the previous track's position does
                    // not linger.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlayerControls reads duration and position again and, while the
                        // service reports playing, schedules progressUpdater to tick every second.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused: the current-time text blinks through blinkHelper until a
                        // Preparing, Playing or Stopped broadcast calls stopBlinking.
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it is not already the no_track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the row that
                // is playing or paused. recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // refreshPlayerControls takes from getDuration.
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. Otherwise, when the
                // service is stopped and the title shows something other than no_track, the title
                // is blanked instead, matching what the Stopped branch does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the outcomes of the LOAD, EXPAND and SAVE requests sent to
     * Audio193209_PlaylistManager. The playlist is not read from the broadcast but from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceIsCurrent has to be worked out before the playlist field is replaced,
                // because afterwards the comparison would be against the new object. It is true
                // when the service has no playlist yet or holds the same playlist as this screen.
                boolean serviceIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read first, from preferences or the old playlist, and put on the
                // loaded playlist, so the user's latest choice wins over whatever the saved file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio193209_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's current track index and player state
                    // onto the new playlist before anything else sees it.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager's SAVE request.
                    savePlaylist();

                    // Only a service that held this playlist, or none, is handed the new object; a
                    // service playing another screen's playlist keeps it.
                    if (serviceIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    // A paused service restarts the blinking time text, which
                    // refreshPlayerControls does not start.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the playlist is expanded from the resource arrays
                // instead; that request reports back through this receiver as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is sent here because the
                // EXPAND request already sets SAVE_AFTER_EXPANDING, and the player controls are
                // not refreshed.
                boolean serviceIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio193209_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();
            } else if ("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws on a name that
                    // matches no constant. Only ERROR_EXPANDING has an effect, stopping the
                    // refresh spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing. host must be set before execute. The result is a
     * Boolean that is true when any record was changed, and onPostExecute uses it to decide
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio193209 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any record is changed and stays true for the rest of the
            // pass.
            boolean result = false;

            if (host.playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so that no row counts as the current track.
                    boolean isPlayingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem playlistItem = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = host.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop between items.
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playlistItem);

                            // Only uris that the cache service already knows are reconciled; other
                            // items are skipped here.
                            if (host.audioCacheService.hasItem(uri)) {
                                boolean cleanupNeeded = false;

                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // A record flagged as downloaded stays so only when caching is
                                // enabled and its named file exists at getItemPath; otherwise the
                                // flag is cleared. With caching disabled, every downloaded flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists()) fileExists = true;
                                    }
                                    if (!fileExists) {
                                        host.audioCacheService.setItemDownloaded(uri, false);
                                        cleanupNeeded = true;
                                    }
                                } else {
                                    // A record whose state says DOWNLOADED while its flag is false
                                    // is repaired either way: the flag is set if the file exists,
                                    // otherwise the state goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists()) fileExists = true;
                                        }
                                        if (fileExists) {
                                            host.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cleanupNeeded = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued item starts downloading, but
                                // only if it can be downloaded and is not a live stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the service's current one is marked STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        cleanupNeeded = true;
                                    }
                                }

                                if (cleanupNeeded) {
                                    result = true;
                                }
                            }

                            // The current track's record takes the live service state: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. A stopped service
                            // writes nothing.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run; no playing or paused
                    // state is written.
                    int numItems = host.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.hasItem(uri)) {
                                boolean cleanupNeeded = false;

                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists()) fileExists = true;
                                    }
                                    if (!fileExists) {
                                        host.audioCacheService.setItemDownloaded(uri, false);
                                        cleanupNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists()) fileExists = true;
                                        }
                                        if (fileExists) {
                                            host.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cleanupNeeded = true;
                                    }
                                }

                                if (cleanupNeeded) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cast holds. The list is
            // redrawn only when the task was not cancelled and some record changed.
            boolean statusChanged = (boolean)result;
            if (!isCancelled() && statusChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) controlBar.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getString(R.string.Audio193209_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193209");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which hasPhoneService reports.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193209_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The AdGate is a static field, so every instance of this activity shares one gate.
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean firstStart = true;
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * The tracks this screen shows. It is replaced when a load or expand finishes and, on service
     * connect, by the service's own object when both hold the same playlist, so the two can share
     * one instance.
     */
    private Playlist playlist;
    /**
     * Whether the track resources need expanding through the playlist manager. It decides between
     * loading and building in onCreate, and whether onStop saves and onRestart reloads. It is kept
     * in the saved instance state.
     */
    private boolean playlistExpandable;
    private PendingTask pendingSeekTask;

    /**
     * These views are looked up lazily by their setters; seekBar and trackTitleView are set to
     * null in onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True from cacheConnection's connected callback until its disconnect callback or onStop.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and row position carried across the
     * rationale dialog, the system permission prompt and the write-settings screen. -1 means
     * nothing is pending, and every path that ends the flow sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;

    /**
     * The refresh action whose expanded action view serves as the busy spinner. It stays null
     * until onCreateOptionsMenu runs, and also when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until audioConnection connects and again after onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * All three receivers are registered on this LocalBroadcastManager, so they receive only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls. The icons use
     * accentColor for an active shuffle or repeat mode and secondaryColor for an inactive one.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound only once the connection
     * callback runs. onStart checks both so it never binds twice while a bind is pending, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Mirrors the last text passed to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether to overwrite the title, and it is restored across recreation.
     */
    private String statusText;
    /**
     * Set when the spinner was asked for before the options menu existed; onCreateOptionsMenu
     * starts the spinner when it finds this true.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when an item gives no text.
     */
    int selectedIndex = -1;
    private CacheSyncTask cacheTask;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo, MetadataListener or
     * TrackInfoErrorRunnable fill them, onPrepareDialog reads them, and onSaveInstanceState keeps
     * them so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy. pendingTrackInfoItem is the item being fetched; it is set before showDialog(3) so
     * onPrepareDialog knows what to fetch.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Written by StreamCallback.onError for error codes -3 and -1 and compared by isNewBadHtml. It
     * is saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Each flag gates both adding its context-menu entry and handling it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;

    /**
     * When true the share item is shown as an action; when false it is removed from the menu.
     */
    private boolean showShareAction = true;
    private int backgroundColor;

    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper and posted
     * runnables run there.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time text
     * alternates between shown and hidden. stopBlinking makes it visible again once the timer
     * stops.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;
    private boolean pendingPlaylistRefresh;
    /**
     * Track index to start, from the launching intent's "AutoPlayTrack" extra or from saved state;
     * -1 means none. The first of onServiceConnected and setupAdapter that finds both a playlist
     * and a service uses it, then sets it back to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * On connect the activity takes the service, redraws the control bar, settles which playlist
     * object the service plays, then applies any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) blinkHelper.start();
                }
            }

            // If the service already holds a non-empty playlist equal to this one, its object is
            // adopted here and in the adapter, so the current index and order are shared. A
            // non-empty other playlist is left playing. An empty or missing one is replaced by
            // this screen's playlist. Auto-resume is turned off in both takeover cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // The && binds tighter than ||, so this reads stopped || (paused && on another
                    // playlist): a playing service is never interrupted, nor one paused on this
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons are repainted because getShuffleMode and getRepeatMode can fall back to
            // the service's values, which were not available before the connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat", and only then is
     * mergeAndDelete called with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193209_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The seek task is dropped together with the cache connection.
            pendingSeekTask = null;
        }
    };

    /**
     * Reads the position once per run and posts itself again after 1000 ms while the service
     * reports playing, so the loop ends by itself when playback pauses or stops. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expanding the refresh action view shows the spinner. Before the menu exists the request is
     * only remembered in startProgressWhenReady, for onCreateOptionsMenu to carry out.
     */
    private void toggleRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the spinner and also drops any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two modes: with the service holding this playlist the bar is live; otherwise every
            // control goes back to the idle state with the no_track title.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view is not cached yet, no title was
                    // set, or the no_track placeholder is shown, so an error message or
                    // now-playing text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The position variable is reused for the duration; -1 shows as 0:00.
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener in place of the old one. Only drags by the
                // user seek, and the playlist check is repeated at drag time because the service
                // may have switched playlists since this refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is known to be non-null inside this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot, not the intent, so the slot is
     * filled before the SAVE request for "Audio193209_playlist.json" is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193209.PlaylistManager.action.SAVE", null, this, Audio193209_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193209_playlist.json");
        Audio193209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been found; otherwise it leaves the time visible
        // so a blink stopped mid-cycle does not leave it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is found if onStop had cleared it, then progress and time go back to zero.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the share text. Example: title "Title", artist "Artist", album "Album" and a web link
     * give "Title (Artist, Album) " followed by the uri, all wrapped in the listening_to string.
     * Without a title the uri alone is used. A null item gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: title "T" with no artist, album "A" and year "Y" gives "T (A, Y)"; with
                // only a year it gives "T (Y)". The parentheses are added only when at least one
                // of the three is present.
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artist;
                        if (haveAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        itemTitle += album;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // The uri is added only for items with a shareable URL, after a single space.
                boolean haveWebLink = item.hasShareableUrl();
                if (haveWebLink) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
                title = itemTitle;
            } else {
                // An item with no title falls back to its uri alone, whether or not that uri is
                // shareable; an empty uri leaves the result empty.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) title = item.uri;
            }
        }
        // The text is put into the listening_to format string; an empty result is returned as it
        // is so callers can detect it and pick a fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null string that differs from lastBadHtml; null input always gives false.
        // Callers pass an item's uri.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void requestStoragePermission(int permissionCode, int value) {
        // The pending code and position are stored first, because the rationale dialog, the system
        // prompt and onRequestPermissionsResult all read them later.
        pendingPermissionCode = permissionCode;
        pendingPermissionValue = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms in a dialog
            // before the system prompt appears. Otherwise the prompt appears at once, and its
            // result arrives in onRequestPermissionsResult under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending code, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio193209.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining clears the pending state so a later result
                                        // cannot act on an old row position.
                                        pendingPermissionCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
            }
        } else {
            // Request codes 1-3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (permissionCode) {
                case 1:
                    setTrackAsSound(value, 1);
                    break;
                case 2:
                    setTrackAsSound(value, 2);
                    break;
                case 3:
                    setTrackAsSound(value, 4);
                    break;
                default:
                    break;
            }
            // After acting at once the pending state is cleared, as every other path does.
            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

    private void requestSettingsPermission(int permissionCode, int value) {
        pendingPermissionCode = permissionCode;
        pendingPermissionValue = value;
        // A confirmation dialog is always shown first. OK opens the system write-settings screen
        // for this package with request code 50, and onActivityResult goes on to the storage
        // permission step once the permission is granted.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                }
        );
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing and while the
        // service holds this playlist; for example, when the service plays another screen's
        // playlist, play shows.
        boolean showPause = (playing && isServicePlayingPlaylist());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped;
        // callers that need the playing state check it separately.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a freshly loaded or expanded playlist goes to the service, the service's current
        // track and player state are moved onto it so playback position in the list is not lost.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service holding some other playlist is left alone; nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's stored index is trusted only when its item matches
                    // the service's current item. Otherwise the current item is looked up in the
                    // new playlist, first by item and then by uri. Example: the current track sits
                    // at index 3 and the new list has one track inserted before it, so indexOf
                    // returns 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a failed lookup or no current item, leaves the new
                    // playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // This handover also happens when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Choosing SHUFFLE reorders this screen's playlist straight away; SEQUENTIAL only sets the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's copy is shuffled only when its order differs from this
                    // playlist's, so when the two share the same order it is not shuffled a second
                    // time.
                    if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, where readShufflePref finds
                // it; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the control-bar button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; every other mode
            // resets the drawable and uses the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK has its own drawable; ALL_TRACKS uses the same drawable as OFF and is told
            // apart only by the accent tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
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
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, this playlist, the icon and the REPEAT_MODE preference are updated in that
        // order; any of the first two may be absent.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so later comparisons see the
        // text that was asked for.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys. It is a different file from
        // getPreferences, which holds the list position.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A default is given, so the result is non-null whenever the preferences exist; a
            // stored name that matches no constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of sources: saved preference, then this playlist, then the service, then
        // SEQUENTIAL. The later ones matter only if getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: preference, playlist, service, then OFF.
        Playlist.RepeatMode repeatMode = readRepeatPref();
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

    private void playTrack(int index) {
        // The playlist's index is set before the checks below, so it moves even when no service is
        // available to play.
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must be valid for the adapter's
        // playlist; without an item nothing is sent.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The play intent names the service's own class and play action and carries the track
        // index; the service was just handed this playlist.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is found again on the next setTrackTitle.
        trackTitleView = null;

        // Without a bound service, this same intent is also used to bind, and
        // refreshPlayerControls then runs from onServiceConnected.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerControls();
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the write-settings permission is granted at install, so this check is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasPhoneService() {
        // Stays true when no TelephonyManager is available; it is false only when the phone type
        // is PHONE_TYPE_NONE.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) hasService = false;
        }
        return hasService;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse one toast so quick successive messages replace each other
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument; back or
        // outside dismissal goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackAsSound(int position, int soundType) {
        // Checks run in order (external storage mounted, playlist present, valid item, not a live
        // stream, phone radio for a ringtone) and each failure shows its own long toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        boolean isLiveStream = item.type.isLiveStream();
        if (isLiveStream) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
            return;
        } else {
            boolean hasPhoneService = hasPhoneService();
            if (!hasPhoneService) {
                if (soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // The item, the playlist's asset folder and the sound type (1 ringtone, 2 notification, 4
        // alarm) are passed to SetRingtoneService, which does the work.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private String describeSoundType(int soundType) {
        String typeString;
        // Only 1, 2 and 4 are accepted; anything else throws. setTrackAsSound is only ever called
        // with these values.
        switch (soundType) {
            case 1:
                typeString = getString(R.string.ringtone);
                break;
            case 2:
                typeString = getString(R.string.notification_sound);
                break;
            case 4:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return typeString;
    }

    private static String eventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193209_PlaylistManager.class);

        // The request starts from an empty shell playlist carrying the name, AUTOMATIC expand
        // mode, current modes and this class's name as id, placed in the manager's static slot for
        // the service to fill.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio193209/playlist_14";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio193209_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager gets resource array ids rather than their contents, and is asked to save the
        // result to "Audio193209_playlist.json" once expanded.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193209_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193209_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193209_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193209_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193209_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        toggleRefreshSpinner();
    }

    private void applyThemeColors(int color) {
        int accentColor = color;
        // -1 means take the accent from the toolbar theme's text colour; when the theme attribute
        // is missing, the previous accentColor is kept.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The secondary colour defaults to the accent and is derived from the toolbar theme only
        // when that theme exists.
        secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.accentColor);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Any fetch is over once results arrive, so its task and pending item are dropped before
        // the dialog is built.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the thread that created the
            // activity.
            handler.post(
              new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataString;
                    // TrackMetadata2.empty() is compared by reference; such a result counts as
                    // having no stream data.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines (online or offline status, current and unique
                        // listeners, peak, maximum and bitrate) joined by the platform line
                        // separator.
                        metadataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataString = "";
                    }

                    // Stream results fill only the status and description sections; artist, album
                    // and year are blanked so onPrepareDialog hides them.
                    trackInfoShoutcast = metadataString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is created once by onCreateDialog and refilled from these fields by
                    // onPrepareDialog each time it is shown.
                    showDialog(2);

                    Analytics.logDetail("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
              });
        }
    }

    /**
     * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
     * restore.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void setupAdapter() {
        // Without a list view there is nothing to fill, and no auto-play is tried.
        if (recyclerView == null) return;
        // An existing adapter is given the new playlist; otherwise one is created with this
        // activity as both listener and context-menu creator.
        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio193209.this, playlist, R.layout.audio_list_row_audio193209));
        }
        restoreListPosition();

        // Same auto-play rule as onServiceConnected, applied here when the playlist arrives after
        // the service: play only when stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, it returns before pendingPlaylistRefresh is reset.
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads "Audio193209_playlist.json"; maxAgeMillis is passed to it as
        // MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193209.PlaylistManager.action.LOAD", null, this, Audio193209_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193209_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences, defaulting to the top row, 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first completely visible row, or 0 when none is, along with the
            // playlist's player state name and current index.
            int lastVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == RecyclerView.NO_POSITION) lastVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content layout, so the views found below exist from here on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193209_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout before the buttons
        // are looked up, since those buttons live inside it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; no null check follows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Track info counts as pending when the dialog was showing or an item's fetch was still
        // running.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The saved value wins over the intent extra. Once consumed it is -1, so after
            // recreation the launch request is not played again.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;

        // While the manager is idle, an expandable playlist is loaded from its saved copy and any
        // other playlist is built straight from the resource arrays. While it is busy, the result
        // will come through the receiver, so only the flags are recomputed and the spinner is
        // shown if it is expanding.
        if (!Audio193209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193209_track_types, R.array.Audio193209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio193209/playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio193209_track_files,
                        R.array.Audio193209_track_titles, R.array.Audio193209_track_descriptions, R.array.Audio193209_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags get the same result; restoring from saved state keeps the values that
                // were saved.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193209_track_types, R.array.Audio193209_track_files);
            }
            if (Audio193209_PlaylistManager.isExpanding(this)) toggleRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the write-settings screen. If the permission is
            // still missing the pending request is dropped; otherwise it goes on to the storage
            // permission step with the same code and row.
            case 50:
                if (!canWriteSettings()) {
                    pendingPermissionCode = -1;
                    pendingPermissionValue = -1;
                } else if (pendingPermissionCode != -1 && pendingPermissionValue != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingPermissionValue);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this screen's playlist to the service and asks for its current index, or
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio193209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193209");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only this playlist's current index moves and the rows redraw; nothing
            // plays.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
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

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so setupAdapter can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The dialog's scroll offset is captured only while it shows; otherwise the key is left
        // out and the restore in onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null && (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding goes through the START action with player type 0. The check on both flags keeps
        // a second bind from being issued while the first one is still pending.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the field is null; onStop sets the
        // fields back to null so the next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193209.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the service connects, so it usually shows the idle state until
        // onServiceConnected redraws.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is still saving or
            // expanding.
            if (!Audio193209_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The bind flag is captured before the audio unbind resets it, so the cache unbind still
        // sees whether binds were made.
        boolean bindsMade = bindRequested;
        if (serviceBound || bindsMade) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindsMade) {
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

        // These cached views are found again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // On return, the manager's last status decides: EXPANDED expands again, SAVED reloads
            // the file if it is at most a day old, and any other status leaves the list as it is.
            PlaylistStatus status = Audio193209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate "getting track info" progress dialog; cancelling it
        // cancels the running fetch and removes the dialog. Dialog 2 is the track info view.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The info view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every section (artist, album, year, status, description) shows its heading, divider
            // and text only when its text is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the description text
                            // has been laid out.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for the pending item, so
            // showDialog(3) alone begins the lookup.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network task and shows
                    // the dialog with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamCallback callback = new StreamCallback(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataListener metadataListener = new MetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            // The asset path is the folder, a slash and the uri, or the uri alone
                            // when there is no folder; for example folder "audio" and uri "a.mp3"
                            // give "audio/a.mp3".
                            String assetPath = (audioFolder == null || "".equals(audioFolder) ? filename : audioFolder + "/" + filename);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // is shown without metadata through TrackInfoErrorRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(metadataListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and a toast explains that
                // no info is available.
                if (handler != null) handler.post(new NullItemRunnable(this));
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkHelper != null)
            blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when the share
        // action is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean handledMenuClick = false;
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // selects the action.
        final int position = item.getItemId();

        // An item id of -1 carries no row and goes to the superclass.
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions first make sure settings may be written, then ask for storage access.
            // Example: row 5 and alarm gives group 3 and position 5; canWriteSettings leads to
            // requestStoragePermission(3, 5), which ends in setTrackAsSound(5, 4).
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text comes from describeItem; when that is empty, a label for
                            // selectedIndex is used instead.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a play intent for AudioService (index, player type, playlist id,
            // manager prefix, title) and a PendingIntent that reloads the saved playlist file are
            // built; the play intent, wrapped in its own PendingIntent, is given to the cache
            // service to fire once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent pendingIntent = null;
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int id = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (p != null) playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193209_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        Intent loadIntent = Audio193209_PlaylistManager.createLoadIntent(this, "Audio193209_playlist.json");
                        pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the same PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio193209_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193209");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only: a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service is not bound, otherwise a direct startDownload.
                        if (audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                eventName();
                getString(R.string.Audio193209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193209");
                break;
            }
            case 16: {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Restart from the beginning: for the current track the service seeks to 0 and its
                // saved progress is reset; for any other row only the saved progress is reset,
                // which needs the cache service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        handledMenuClick = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        handledMenuClick = true;
                    }
                    if (handledMenuClick) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    // Delete goes straight to a bound cache service or as a DELETE intent when it
                    // is not bound.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Any known group counts as handled, even when its feature flag is off and nothing
        // happened.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenuClick = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, because the new adapter contents
                // scroll back to it.
                saveListPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio193209_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193209");
                Analytics.logDetail("Audio", "Refresh", null);

                handledMenuClick = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledMenuClick = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledMenuClick = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handledMenuClick = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handledMenuClick = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handledMenuClick = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a prepared service, the share text is its now-playing text (unless it is
                // the no_track placeholder) plus the current item's shareable uri. Otherwise it is
                // built from this playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean haveWebLink = (audioItem != null && audioItem.hasShareableUrl());
                    if (haveWebLink) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }

                // An empty text falls back to a label for selectedIndex, so the share intent
                // always carries something.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handledMenuClick = true;
                break;
            }
            default:
                break;
        }
        // Items not handled here go to the superclass.
        return (handledMenuClick || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The shuffle and repeat submenu entries that match the current modes are checked
                // each time the menu is prepared.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 map to sound types 1, 2 and 4, as in requestStoragePermission;
            // a denial does nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionValue, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, including ones handled by the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Listener for track metadata results.
     */
    static final class StreamCallback implements MediaCallbacks.Listener
    {
        /**
         * Holds the activity and the item whose stream info is being fetched, so the result can be
         * shown against that item.
         */
        StreamCallback(Audio193209 c, AudioItem item)
        {
            this.outer = c;
            this.item = item;
        }

        final Audio193209 outer;
        final AudioItem item;

        @Override
        public final void onMetadata(TrackMetadata2 result)
        {
            // Metadata from the stream task goes to showTrackInfo, which posts the dialog work to
            // the activity's handler.
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            // Only error codes -3 and -1 change lastBadHtml; any other error leaves it as it was.
            boolean IsBlockingError =
              (-3 == errorCode ||
                -1 == errorCode);

            // Remember the HTML only for these error codes.
            if (IsBlockingError)
                outer.lastBadHtml = html;
        }
    }

    /**
     * Shows the track info dialog filled from the loaded metadata.
     */
    static final class MetadataListener implements MetadataCallback
    {
        /**
         * Holds the activity and the asset or file item whose metadata is being read.
         */
        MetadataListener(Audio193209 d, AudioItem item)
        {
            this.outer = d;
            this.item = item;
        }

        final Audio193209 outer;
        final AudioItem item;

        @Override
        public final void onMetadataLoaded(TrackMetadata meta)
        {
            // Replace the loading dialog (3) with the track info dialog (2).
            outer.removeDialog(3);
            // The fetch is over, so its task and pending item are dropped.
            outer.resetTrackInfo();

            // The title and description always come from the item; artist, album and year come
            // from the metadata, or are blanked when none was read.
            outer.trackInfoTitle = item.title;
            if (meta != null)
            {
                outer.trackInfoArtist = meta.artist;
                outer.trackInfoAlbum = meta.album;
                outer.trackInfoYear = meta.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            // The scroll offset goes back to the top before the dialog is shown.
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            // The last label tells this path apart from the one in TrackInfoErrorRunnable.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Shows the track info dialog without metadata.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        /**
         * Posted when the asset cannot be opened; shows the info dialog with only the item's title
         * and description.
         */
        TrackInfoErrorRunnable(Audio193209 d, AudioItem item)
        {
            this.outer = d;
            this.item = item;
        }

        final Audio193209 outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Replace the loading dialog (3) with the track info dialog (2).
            outer.removeDialog(3);
            outer.resetTrackInfo();

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            // Labelled apart from the metadata path in MetadataListener.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item: it removes the progress dialog and
     * shows the unable_to_get_track_info toast.
     */
    static final class NullItemRunnable implements Runnable
    {
        NullItemRunnable(Audio193209 outer)
        {
            this.outer = outer;
        }

        final Audio193209 outer;

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
