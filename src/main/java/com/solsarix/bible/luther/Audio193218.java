/*
 * Runs an audio player screen for a fixed track list. It binds to a playback service and a cache
 * service, and mirrors their state in a seek bar, play/pause buttons, time labels, shuffle/repeat
 * indicators and a RecyclerView of tracks. The playlist is either built straight from resource
 * arrays or loaded and expanded by a separate playlist-manager service, whose results arrive as
 * local broadcasts. After each arrival the playlist is reconciled with the one the playback
 * service holds. Playback commands leave as service intents and state changes come back as local
 * broadcasts, which are applied only while the service plays this screen's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, and shuffle and repeat modes
 * persist in shared preferences.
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
 * The playlist adapter is built with this activity as its click listener and its context-menu
 * creator, so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio193218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop. progressUpdater
     * and the broadcast receiver therefore check it for null, and the Stopped handler looks it up
     * itself.
     */
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    private PendingTask cacheTask;
    /**
     * In this class it is read only by the two share fallbacks, which pass it to
     * TrackLabels.getLabel when no other share text could be built; it starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. They carry the track-info
     * dialog contents, the refresh spinner flags, the playlist flag and the status text across
     * recreation.
     */
    private static final String lastInvalid7HtmlKeyName = "LastBad7Html";
    private static final String gettingTrackInfoKeyName = "GettingTrackInfo";
    private static final String trackInfoTitleKeyName = "TrackInfoTitle";
    private static final String trackInfoAlbumKeyName = "TrackInfoAlbum";
    private static final String trackInfoArtistKeyName = "TrackInfoArtist";
    private static final String trackInfoYearKeyName = "TrackInfoYear";
    private static final String trackInfoShoutcastKeyName = "TrackInfoShoutcast";
    private static final String trackInfoDescriptionKeyName = "TrackInfoDescription";
    private static final String showingTrackInfoKeyName = "ShowingTrackInfo";
    private static final String trackInfoScrollYKeyName = "TrackInfoScrollY";
    private static final String refreshSpinningKeyName = "StartProgressWhenActionReady";
    private static final String refreshActionKeyName = "NeedRefreshAction";
    private static final String playlistExpandableKeyName = "PlaylistIsExpandable";
    private static final String statusTextKeyName = "StatusText";
    /**
     * Shared-preference keys for the shuffle and repeat modes; the values are enum name() strings
     * that the getStored methods turn back into constants with valueOf.
     */
    private static final String playlistModeKeyName = "PLAYLIST_MODE";
    private static final String repeatModeKeyName = "REPEAT_MODE";

    private static boolean firstRun = true;

    /**
     * Ringtone request held while permission dialogs or the system settings screen are open. The
     * type is 1, 2 or 3 (ringtone, notification, alarm) and the track is a playlist position, with
     * -1 meaning nothing pending. The cancel paths, onRequestPermissionsResult and a refused
     * settings screen reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether a title may be overwritten or
     * cleared.
     */
    private String statusText;

    /**
     * Dialog ID of the finished track-info dialog. The progress dialog shown while metadata loads
     * uses ID 3, and both IDs are dispatched in onCreateDialog and onPrepareDialog.
     */
    private static final int trackInfoDialogID = 2;

    /**
     * Expand mode given to both the playlist built directly in onCreate and the shell handed to
     * the playlist manager in expandPlaylist.
     */
    private static final Playlist.ExpandMode ALLOW_EXPAND = Playlist.ExpandMode.AUTOMATIC;

    /**
     * ARGB white with alpha 0xDF. It is the starting value of both tint colors until
     * applyThemeColors replaces them, and the initial value of the indicator switch variables.
     */
    private static final int DEFAULT_ACCENT_COLOR = 0xDFFFFFFF;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created on first use and reused: each message replaces its text and shows it
     * again.
     */
    private Toast statusToast = null;
    /**
     * accentColor tints the transport buttons, title and time labels and the active shuffle/repeat
     * indicator. secondaryColor tints the indicators when their mode is off.
     */
    private int accentColor = DEFAULT_ACCENT_COLOR;
    private int secondaryColor = DEFAULT_ACCENT_COLOR;

    /**
     * Local broadcast channel shared with the services. The three receivers are created and
     * registered in onStart and unregistered and set to null in onStop, so the init methods create
     * fresh ones on the next start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and kept after a disconnect until onDestroy clears
     * it. Code that uses it checks for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding marks a bind request issued but not yet undone. onStart uses it to avoid
     * binding twice, and onStop uses it to decide whether both services must be unbound.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context-menu entry. onCreateItemContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the same flag again before acting;
     * shareActionEnabled controls the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped by each run of blinkRunnable to alternate the current-time label between hidden and
     * shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run on the UI thread, after the dialog call that triggered them has returned.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * Cancelled and cleared in onStop; a sync task still running then stops its item loop at the
     * next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    private int musicControlsColor;

    /**
     * Both are created in onCreate. Methods such as updatePlaybackUi, playTrack and the receiver
     * call recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. It can be replaced by the service's own copy in onServiceConnected
     * or by the playlist manager's result in PlaylistManagerReceiver, so references to an older
     * object do not follow those swaps.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Track to start once both a playlist and the service are available, taken from the
     * AutoPlayTrack extra or saved state. onServiceConnected or updatePlaylistView, whichever runs
     * with both ready, consumes it and resets it to -1; pendingFirstTrack instead asks for track
     * 0.
     */
    private int pendingTrackIndex = -1;
    private boolean pendingFirstTrack;
    /**
     * Set when the base class is asked to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Metadata task currently running for the progress dialog. It is cancelled when that dialog is
     * cancelled and in onDestroy, and cleared when a result or an open error arrives.
     */
    private TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    /**
     * Stream URL whose status page last failed. It is volatile because the stream-info error
     * callback writes it and the dialog code reads it. isNewInfoHtml compares against it so that
     * URL is not queried again.
     */
    volatile String lastInvalidInfoHtml;
    private View trackInfoView;

    /**
     * playlistExpandable says whether the track resources need the playlist manager.
     * needRefreshAction keeps the refresh menu item. refreshSpinning remembers a spin request made
     * before the menu existed.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * A primary color of -1 leaves the controls background alone; otherwise it is stored and
     * painted on the music_controls layout. The accent is always passed on, where -1 again means
     * "derive from the theme".
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color; if that theme attribute
     * resolves to 0, the previous accent is kept. The secondary color starts equal to the accent
     * and is replaced by the theme's secondary color when the toolbar theme exists. Every view
     * lookup is null-checked, so the method is safe to call before the controls are inflated.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;

        } else {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        }
        // Reset from the accent on every call, so a secondary color from an earlier theme never
        // outlives a new accent.
        this.secondaryColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // SRC_IN keeps each icon's shape and alpha and replaces its pixels with the given color.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.accentColor);
        }
        final TextView c = (TextView) findViewById(R.id.time_current);
        if (c != null) {
            c.setTextColor(this.accentColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary color here, and updateShuffleIndicator and
        // updateRepeatIndicator later switch an active one to the accent.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193218_activity_title);
    }

    /**
     * Asks the static ad gate whether this screen shows ads, passing the fixed key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base ad loading first and then fills this screen's contentAdLayout with a banner;
     * onCreate also loads the banner into the same layout directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to the playback service. Connecting reconciles this screen's playlist with the
     * service's, starts any pending auto-play track and redraws the controls; disconnecting only
     * clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can yield null, so the code below checks audioService before each
            // use and updatePlaybackUi falls back to the idle display.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it judges "playing this playlist" by
            // the playlist as it was. The blink check below repeats that judgement for a paused
            // service.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // Three cases: a service without a playlist receives ours, a service holding the same
            // playlist has its copy adopted here so the adapter shows the service's current index
            // and state, and a service on a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // update the playlist of the audio service
                    audioService.setPlaylist(playlist);
                    // startPosition 0 together with setAutoResume(false) is set wherever this
                    // screen hands the service a playlist or starts a track.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // adopt the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingTrackIndex >= 0) {
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist. Example: a service paused on this
                    // same playlist keeps its paused track, and the pending index is simply
                    // dropped.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(pendingTrackIndex);
                    }
                    // Cleared whether or not a track started, so an auto-play request fires at
                    // most once per connection.
                    pendingTrackIndex = -1;
                    pendingFirstTrack = false;

                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }
            // Refreshed after connecting because getShuffleMode and getRepeatMode fall back to the
            // service's modes when neither preferences nor a playlist are available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects the shared cache file first and then calls
     * mergeAndDelete with this screen's own file name; the order matters because the merge targets
     * the file selected just before.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193218_cache.dat");
        }

        // cacheTask is dropped together with the bound flag, so nothing keeps a task tied to a
        // service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Background pass that reconciles every playlist item's cache record with the files on disk
     * and with the playback service's live state. It returns true when any record changed, so
     * onPostExecute knows to redraw the list. activity must be assigned before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio193218 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean modified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // service is running
                    final boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only items compared against the service's real current item can be marked as
                    // playing, streaming or paused below.
                    final AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();

                    } else {
                        // When the service plays another playlist, a placeholder stands in so
                        // isSameAs is never handed null. Its results are ignored anyway, because the
                        // checks below also require playingCurrentPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on every item, so the cancel issued in onStop
                    // ends the pass early with whatever changes were already made.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean playingCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache record skip the repairs but can still receive
                            // a live state in the block after this one.
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        modified = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a record left in state DOWNLOADED whose file exists
                                    // while caching is on gets its flag set; with caching off it
                                    // drops back to NONE.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, queued remote tracks are started from here.
                                // Live streams are never downloaded.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still showing PLAYING or STREAMING for an item the
                                    // service is no longer playing from this playlist is reset to
                                    // STOPPED, so at most the service's current item keeps a live
                                    // state.
                                    if (!playingCurrentPlaylist || !playingCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. This write happens even when the item had
                            // no cache record before.
                            if (playingCurrentPlaylist && playingCurrentItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;

                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                // A stopped or preparing service leaves the state null, so the
                                // record is not touched.
                                if (state != null) {
                                    activity.audioCacheService.setItemState(uri, state);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // service is not running
                    final int itemCount = activity.playlist.size();
                    // Without a running service only the downloaded-flag repairs apply; no record
                    // is moved to a live or stopped state.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The record is consistent, so the rest of this iteration
                                        // is skipped.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    modified = true;

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the pass reported a change and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Polls the service once a second. A position of -1 shows 0:00, and the loop reschedules
     * itself only while the service is playing. After a pause, updatePlaybackUi must post it
     * again.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback-service broadcasts to the controls. Every action is ignored unless the
     * service is playing this screen's playlist, so a service busy with another playlist cannot
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        /**
         * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR;
         * TRACK_CHANGED is received but nothing is done with it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                    intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown name, so the sender must always
                    // include a valid PlaybackState name in the STATE extra.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button at once, so the user can still stop a
                        // slow start, and zeroes the position display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // onStop sets progressBar to null, so a Stopped broadcast looks the bar up
                        // again before resetting it.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no_track text.
                            // Example: "Psalm 1" becomes "", while the no_track text or a null
                            // status stays as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updatePlaybackUi reads duration and position and reposts
                        // progressUpdater, which stops rescheduling itself when playback pauses.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the blinking current-time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after every state change so each row can show the new
                    // playing or paused state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent and is shown both on the
                    // bar and as formatted time.
                    if (progressBar != null) {
                        final int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. While the service is
                    // stopped, a real text is replaced by "" unless the title still shows
                    // no_track. Example: text "Track 2" with a stopped service and title "Track 1"
                    // gives "".
                    String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);

                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                    // A null message is ignored; otherwise the error replaces the track title in
                    // the same view.
                    final String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * playlist, keeps the stored shuffle and repeat modes, and goes to the playback service when
     * that service has no playlist or the same one. A missing saved playlist triggers an
     * expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because afterwards the comparison would be
                // against the new object. Example: no service gives false; a service with no
                // playlist or the same playlist gives true; a service on another playlist gives
                // false.
                boolean updateServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }
                // Read before the swap as well, because when no preferences exist getShuffleMode
                // and getRepeatMode fall back to the current playlist's modes.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio193218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist moves the service's current track and player state into
                    // the new playlist before the adapter and indicators redraw from it.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // This hands the playlist over a second time only in the case computed above,
                    // after the local copy has been saved.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            final AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist was found, create one
                expandPlaylist();

            } else if ("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rules as PLAYLIST_LOADED, without the save, since the expand
                // request already asked the manager to save after expanding.
                boolean updateServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio193218_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner always stops once an
                // expansion result arrives.
                stopRefreshSpinner();

            } else if ("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here. valueOf throws if the STATUS extra
                // holds an unknown name.
                final String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, only
        // the final handover below runs; a service playing a different playlist returns before
        // anything changes.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.isIdentical(playlist) holds, the index remapping below is
                // skipped and only the player state is copied across.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise that item is searched for in the new playlist, first
                    // with indexOf and then by URI. Example: service index -1 and current URI at
                    // new position 7 gives 7.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        position = -1;
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index in place.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copied even when the remapping was skipped, so rows can show the service's
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the early return did not fire, including when the service had no
            // playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes: stored preferences first, then the
     * playlist's or service's modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Redraws every playback control. While the service plays this screen's playlist, the bar is
     * enabled and scaled to the duration once prepared, times and title are filled in, the poller
     * is restarted and user drags seek. Otherwise everything resets to the idle "no track"
     * display.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view is not
                    // cached yet, no status exists, or the title shows no_track, so an error
                    // message or a title already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // getCurrentPosition and getDuration can return -1, which shows as 0:00 and
                    // sets the bar to 0.
                    String currentTime = "0:00";
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    final int totalTimeMilliSecs = audioService.getDuration();
                    if (totalTimeMilliSecs != -1) {
                        totalTime = TimeFormatter.format(totalTimeMilliSecs);
                    }
                    setTotalTimeText(totalTime);

                    // Restarts the one-second poller only while playing, because progressUpdater
                    // stops rescheduling itself once playback pauses.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks only while this
                // playlist is playing, but the time label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is non-null in this branch because the enclosing condition checked
                // it.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Also redraws the list so no row keeps a playing or paused state from the
                // service.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
     * starts the spinner once the item is created; with the item present it spins at once and the
     * flag is cleared.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later onCreateOptionsMenu does not restart a
     * spin that has already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist accepts the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist counts as not playing here, so this screen shows
        // its play button.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
     * when switching to SHUFFLE, and then persists the mode name. A null or empty message shows no
     * toast, which the menu paths rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // shuffle() runs on every SHUFFLE request, so choosing shuffle again reorders the list
            // again.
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist with the same order as this one was already shuffled just above,
                // so it is not shuffled a second time.
                boolean condition = true;
                if (playlist != null) {
                    condition = !servicePlaylist.hasSameOrder(playlist);
                }
                if (condition) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(playlistModeKeyName, mode.name());
                // commit() writes the preference synchronously before returning, so getShuffleMode
                // sees the new value straight away.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Service first, then the local playlist, indicator and preferences; without a service or
     * playlist only the remaining steps run.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModeKeyName, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = DEFAULT_ACCENT_COLOR;
            // Example: SEQUENTIAL draws the shuffle icon in the secondary color; SHUFFLE keeps the
            // current drawable and only switches the tint to the accent.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = DEFAULT_ACCENT_COLOR;
            // Example: OFF draws the plain repeat icon in the secondary color, ONE_TRACK the
            // repeat-one icon and ALL_TRACKS the plain icon, both ending with the accent tint from
            // the call after the switch.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
     * used only when getStoredShuffleMode returns null, which happens only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL's name, so this returns a mode whenever preferences exist. A
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final String name = prefs.getString(playlistModeKeyName, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Same precedence as getShuffleMode, ending in OFF when nothing else is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A missing key yields OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final String name = prefs.getString(repeatModeKeyName, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * Registers only while no receiver exists, so repeated onStart calls do not register twice. It
     * needs broadcastManager from onCreate.
     */
    private void initAudioServiceReceiver() {
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
    }

    /**
     * The five actions correspond to the replies to the LOAD, EXPAND and SAVE requests sent to the
     * playlist manager.
     */
    private void initPlaylistManagerReceiver() {
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Listens for the ringtone service's completion and error broadcasts; the receiver takes no
     * action on either.
     */
    private void initSetRingtoneReceiver() {
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
    }

    /**
     * A null or empty message is ignored, matching the checks setShuffleMode and setRepeatMode
     * make before calling.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so later no_track comparisons use the
     * requested text even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The first run hides the label because blinkVisible starts false; after that the runs
     * alternate shown and hidden at the BlinkTimer's pace.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (!blinkVisible) {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    };

    private final BlinkTimer blinkController = new BlinkTimer(blinkRunnable);

    /**
     * blinkController is final and initialised with the field, so the null checks here and in
     * stopBlinking always pass.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The label is forced visible after stopping so a stop during a hidden phase does not leave
     * the time invisible.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text: the title, then any non-empty artist, album and year in parentheses
     * joined by ", ", then the URI for items with a web link. Example: title "Psalm 1", artist
     * "X", empty album and year "1912" give "Psalm 1 (X, 1912)". Without a title the URI alone is
     * used. A non-empty result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String trackTitle = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String composer = item.artist;
            String composerDates = item.album;
            String arranger = item.year;
            boolean havePart1 = false;
            boolean havePart2 = false;
            boolean havePart3 = false;
            if ((composer != null) && (composer.length() > 0)) {
                havePart1 = true;
            }
            if ((composerDates != null) && (composerDates.length() > 0)) {
                havePart2 = true;
            }
            if ((arranger != null) && (arranger.length() > 0)) {
                havePart3 = true;
            }
            trackTitle = item.title;
            if (havePart1 || havePart2 || havePart3) {
                trackTitle += " (";
                if (havePart1) {
                    trackTitle += composer;
                    if (havePart2) {
                        trackTitle = trackTitle + ", " + composerDates;
                    }
                    if (havePart3) {
                        trackTitle = trackTitle + ", " + arranger;
                    }
                } else if (havePart2) {
                    trackTitle += composerDates;
                    if (havePart3) {
                        trackTitle = trackTitle + ", " + arranger;
                    }
                } else if (havePart3) {
                    trackTitle += arranger;
                }
                trackTitle = trackTitle + ")";
            }
            if (item.hasShareableUrl()) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }
                trackTitle = trackTitle + item.uri;
            }

        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackTitle = item.uri;
        }
        // An empty result is returned unwrapped; the share handlers test for that and fall back to
        // the track label.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    /**
     * Only the mounted state counts as writable; read-only mounts and removed media return false.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * False without a bound cache service or without a file name; otherwise the service's
     * getItemPath gives the path checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the error toasts.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException, so callers must pass one of the
                // three constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Each check shows a toast and returns: no writable storage, no playlist, no item at the
     * position, or a live stream. Setting a ringtone on a device without telephony is refused,
     * while notification and alarm sounds are allowed. Only when all checks pass does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int menuPosition, int ringtoneType) {
        final boolean isWritable = isExternalStorageWritable();
        if (!isWritable) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(menuPosition)) {
            item = playlist.getItem(menuPosition);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The result comes back as a RINGTONE_SET or ERROR local broadcast to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position and then
     * consumes a pending auto-play request when the service is bound. Without a service, the
     * request stays pending for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as item-click listener and
        // context-menu creator; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193218));

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored after every playlist change, so a refresh or reload returns to the row saved by
        // saveListPosition.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Same rule as onServiceConnected: play when the service is stopped, or when it is
            // paused on another playlist. Example: paused on this playlist keeps the paused track.
            if (pendingTrackIndex >= 0) {
                final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(pendingTrackIndex);

                } else if (audioService.isPaused()) {
                    if (!playingCurrentPlaylist) {
                        playTrack(pendingTrackIndex);
                    }
                }
                // The index is cleared even when nothing started, so the request cannot fire again
                // on a later refresh.
                pendingTrackIndex = -1;

            } else if (pendingFirstTrack) {
                final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);

                } else if (audioService.isPaused()) {
                    if (!playingCurrentPlaylist) {
                        playTrack(0);
                    }
                }
            } else {
                // With nothing pending the method returns here, before pendingFirstTrack is reset.
                return;
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, because
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent smIntent = new Intent("com.solsarix.bible.luther.Audio193218.PlaylistManager.action.SAVE");
        smIntent.setClass(this, Audio193218_PlaylistManager.class);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193218_playlist.json");
        Audio193218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(smIntent);
    }

    /**
     * maxAge is in milliseconds and is passed on unchanged. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent smIntent = new Intent("com.solsarix.bible.luther.Audio193218.PlaylistManager.action.LOAD");
        smIntent.setClass(this, Audio193218_PlaylistManager.class);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193218_playlist.json");
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(smIntent);
    }

    /**
     * Builds a playlist shell with name, expand mode, current modes and ID, and gives it to the
     * manager along with the resource arrays of files, titles, descriptions and types. The local
     * playlist shadows the field, so this screen keeps its old list until PLAYLIST_EXPANDED
     * arrives.
     */
    private void expandPlaylist() {
        Intent smIntent = new Intent("com.solsarix.bible.luther.Audio193218.PlaylistManager.action.EXPAND");
        smIntent.setClass(getApplicationContext(), Audio193218_PlaylistManager.class);
        final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Audio193218/playlist_20";
        b.expandMode = ALLOW_EXPAND;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = this.getClass().getName();
        final Playlist playlist = b.build();
        Audio193218_PlaylistManager.setCurrentPlaylist(playlist);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193218_track_files);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193218_track_titles);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193218_track_descriptions);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193218_track_types);
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193218_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        smIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(smIntent);
        // Started after the request so the refresh icon spins until the EXPANDED or ERROR
        // broadcast stops it.
        startRefreshSpinner();
    }

    /**
     * Stores the pending request first so the dialog and permission callbacks can finish it later.
     * Without storage permission, an explanation dialog precedes the request when Android asks for
     * a rationale; otherwise the request goes out directly.
     */
    private void requestStoragePermissionThenSet(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request code is the pending type (1, 2 or 3), which onRequestPermissionsResult
            // maps back to the ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193218.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                showMessageDialog(message, listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
            }
        } else {
            // With permission already granted the track is set at once. Types other than 1 to 3 do
            // nothing, and the pending fields are cleared either way.
            switch (type) {
                case 1:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission was granted at install, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Explains why system-settings access is needed and, on OK, opens the system screen for this
     * package. The pending request survives until onActivityResult sees code 50.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        // 50 equals REQUEST_WRITE_PERMISSIONS_SETTINGS_SYSTEM, which
                        // onActivityResult matches to continue with the storage step.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showMessageDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showMessageDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Uses this activity's own preferences, not the player preference file; 0 is the default when
     * no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the player state name and current index; playerState must then be non-null, since
     * name() is called on it directly.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this playlist to the service and starts its current
     * track. Prev/next go to the service only while it plays this playlist; otherwise they just
     * move the playlist's cursor and redraw the list. Shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    // getCurrentIndex can return -1, and that value is sent as the track index
                    // unchanged; without a playlist 0 is sent.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio193218_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193218");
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
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // Moving the cursor of a playlist that is not playing changes only which row
                    // is marked current, not what the service plays.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
                // becomes OFF, each with its own toast.
                switch (mode) {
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
    }

    /**
     * Builds a row's context menu. Every entry uses the playlist position as its item ID and a
     * group ID to name the action, which onContextItemSelected decodes. Invalid positions produce
     * an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry appears only when the row has an item; otherwise the
                    // header falls back to the generic menu title.
                    menu.add(CONTEXT_MENU_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the refusal in
                // setTrackAsRingtone.
                if (ringtoneMenuEnabled && hasPhone()) {
                    final String ringtoneText = getString(R.string.audio_context_menu_ringtone);
                    menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, ringtoneText);
                }
                if (notificationMenuEnabled) {
                    final String notificationText = getString(R.string.audio_context_menu_notification_sound);
                    menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position, 0, notificationText);
                }
                if (alarmMenuEnabled) {
                    final String alarmText = getString(R.string.audio_context_menu_alarm_sound);
                    menu.add(CONTEXT_MENU_ALARM_GROUP_ID, position, 0, alarmText);
                }
                if (shareMenuEnabled) {
                    final String shareText = getString(R.string.audio_context_menu_share);
                    menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, shareText);
                }
            }
        }
    }

    /**
     * Forces the share action into the toolbar when enabled, or removes it. The refresh item is
     * kept and remembered only when the playlist can be expanded; a spin requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set to null when refresh is removed, so startRefreshSpinner and
        // stopRefreshSpinner only change the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's menu builder with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Group IDs for the entries added by onCreateItemContextMenu; onContextItemSelected switches
     * on them.
     */
    private static final int CONTEXT_MENU_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;

    /**
     * Decodes the playlist position from the item ID and dispatches by group: info,
     * ringtone/notification/alarm, share, and the cache and playback groups 11 to 19. An ID of -1
     * or an unknown group goes to the base class. Handled groups return true even when a
     * precondition stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Shows the progress dialog; onPrepareDialog for ID 3 reads
                        // pendingTrackInfoItem and starts the matching metadata task.
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first, then storage permission, so both are
                    // in place before SetRingtoneService starts.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            // Falls back to the label for currentTrackIndex when the item has
                            // neither a title nor a URI.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex)
                                );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // download or stream; playback starts through the pending intent once the file is ready
                        final int requestCode = RequestCodes.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;
                        final Intent cacheIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
                        }
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193218_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio193218_PlaylistManager.createLoadIntent(this, "Audio193218_playlist.json");
                        // The load intent is wrapped in its own pending intent with another fresh
                        // code and travels inside the play intent.
                        cacheIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio193218_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193218");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download without playing
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventPrefix();
                getString(R.string.Audio193218_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193218");
                break;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only on the row that is the service's current track of
                    // this same playlist; other rows are ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // stop and reset
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // The service's current row is rewound to 0 and its cached progress zeroed.
                    // Any other row only has its cached progress zeroed, which needs a bound cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cache file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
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
     * Setup order matters: the broadcast manager exists before onStart registers receivers, the
     * controls stub is inflated before buttons are wired, and saved state is restored before the
     * playlist request decides on a max age. The playlist comes from one of three paths: a load
     * request to the manager, a direct build, or nothing when the manager is already busy, whose
     * result then arrives through the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193218_activity_title);

        // The controls are inflated from a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // layout's own root ID instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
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
        ImageButton button = null;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the RecyclerView; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a metadata request was still pending at save time, which makes the playlist
        // load below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(showingTrackInfoKeyName);
            lastInvalidInfoHtml = savedInstanceState.getString(lastInvalid7HtmlKeyName);
            pendingTrackInfoItem = savedInstanceState.getParcelable(gettingTrackInfoKeyName);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(trackInfoTitleKeyName);
            trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKeyName);
            trackInfoArtist = savedInstanceState.getString(trackInfoArtistKeyName);
            trackInfoYear = savedInstanceState.getString(trackInfoYearKeyName);
            trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKeyName);
            trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKeyName);
            trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollYKeyName, 0);
            statusText = savedInstanceState.getString(statusTextKeyName);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(refreshSpinningKeyName);
            needRefreshAction = savedInstanceState.getBoolean(refreshActionKeyName);
            playlistExpandable = savedInstanceState.getBoolean(playlistExpandableKeyName);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes precedence over the launching intent. After a rotation the saved
            // pendingTrackIndex is used, which is -1 once the track was consumed, so the intent's
            // AutoPlayTrack is not replayed.
            pendingTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false after onCreate, so only pendingTrackIndex can trigger auto-play from a
        // fresh start.
        pendingFirstTrack = false;
        // While the manager is loading or expanding, no second request is sent; the current one
        // answers through the receiver registered in onStart.
        if (!Audio193218_PlaylistManager.isLoadingOrExpanding(Audio193218.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193218_track_types, R.array.Audio193218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge;
                // Example: 1000 * 60 * 60 * 24 gives 86,400,000 ms, replaced by 0 when the info
                // dialog was open or being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24;  // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager.
                final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Audio193218/playlist_20";
                final Playlist.PlaylistBuilder tracks = b.addTracks(this, R.array.Audio193218_track_files, R.array.Audio193218_track_titles, R.array.Audio193218_track_descriptions, R.array.Audio193218_track_types);
                tracks.expandMode = ALLOW_EXPAND;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                updatePlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio193218_track_types,
                        R.array.Audio193218_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio193218_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys on this screen adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Called last so the controls inflated above exist and receive the theme-derived tint.
        applyThemeColors(-1);
    }

    /**
     * Dialog ID 2 builds the track-info dialog around a freshly inflated view, which is kept for
     * onPrepareDialog and onSaveInstanceState; dismissing it clears showingTrackInfo. ID 3 is an
     * indeterminate progress dialog, and cancelling it cancels the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case trackInfoDialogID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)

                        .setTitle(R.string.track_info_dialog_title)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )

                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )

                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Removing the dialog makes the next showDialog(3) build a new
                                // one. The removal happens only when a task is still registered.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For ID 2 it fills the title and shows each of the artist, album,
     * year, trackInfoShoutcast and description sections only when its text is non-empty. For ID 3
     * it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case trackInfoDialogID:
                // Fields are filled only while showingTrackInfo is set, so a dialog restored after
                // that flag was cleared keeps its previous contents.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackTitle = trackInfoTitle;
                        if ((trackTitle == null) || (trackTitle.length() == 0)) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        tv.setText(trackTitle);
                    }
                    View heading = null;
                    View line = null;
                    tv = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider line and text together, so an empty
                    // field leaves no stray label.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out; trackInfoScrollY restores the position saved across
                                // recreation.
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
                }
                break;

            // Chooses the metadata source: a live stream queries its status page through
            // StreamInfoTask; a packaged asset or a file is read by AssetInfoTask or FileInfoTask.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose status page failed before skips the network query and
                        // shows the dialog with empty metadata.
                        if (isNewInfoHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
                                @Override
                                public void onMetadata(final TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(final String streamUrl, final int code) {
                                    // A stream without a usable status page is not asked again.
                                    if ((code == StreamInfoTask.ERROR_BAD_PAGE) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
                                        lastInvalidInfoHtml = streamUrl;
                                    }
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final MetadataCallback callback = new MetadataCallback() {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = (metadata != null ? metadata.artist : "");
                                trackInfoAlbum = (metadata != null ? metadata.album : "");
                                trackInfoYear = (metadata != null ? metadata.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(trackInfoDialogID);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Example: folder "audio" and URI "a.mp3" open the asset "audio/a.mp3"; an
                        // empty or null folder uses the URI alone.
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fullFileName = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if ((folder != null) && !"".equals(folder)) {
                                    fullFileName = folder + "/" + fullFileName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the "not available" toast below.
                                AssetFileDescriptor afd = getAssets().openFd(fullFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Posted so the progress dialog is removed only after showDialog,
                                // which is still preparing it, has shown it.
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    String text = item.title;
                                                    Toast toast = Toast.makeText(Audio193218.this, getString(R.string.track_info_not_available, text), Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            final FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A null item cannot be looked up; the same deferred removal is used and the
                    // failure is logged to analytics.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(
                                                Audio193218.this,
                                                getString(R.string.track_info_not_available_null_item),
                                                Toast.LENGTH_LONG
                                        );
                                        toast.show();
                                    }
                                }
                        );
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Clears the task fields at once on the calling thread and posts the dialog work to the UI
     * thread. Streams show only a title and the status lines, with artist, album and year left
     * empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        String status = "";
                        // The empty placeholder is recognised by reference comparison with
                        // TrackMetadata2.empty().
                        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                            String separator = System.getProperty("line.separator");
                            // Example: item "Radio" with song "News" becomes "Radio", two line
                            // separators, then "News".
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A non-zero status reads as online. The listener counts, peak,
                            // maximum and bitrate follow, each on its own line.
                            status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            status += (separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                            status += (separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                            status += (separator + getString(R.string.metadata_max_listeners, metadata.maxListeners));
                            status += (separator + getString(R.string.metadata_bitrate, metadata.bitrate));
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(trackInfoDialogID);
                        // Logs which status-page outcome applied to this URI when the dialog was
                        // shown.
                        Analytics.logDetail("Audio", "Show Track Info", isNewInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                }
            );
        }
    }

    /**
     * Named preference file holding the shuffle and repeat mode names, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Handles the toolbar menu. Each item that is not fully handled here sets controlResult to
     * false, so the base class gets a chance at it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean controlResult = true;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // With a prepared service, the share text is "listening to" plus its now-playing
                // text, with the track URI appended when shareable. Otherwise the playlist's
                // current item is used, and the track label is the last fallback.
                if ((audioService != null) && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null) {
                    // A playlist without a current track leaves the text empty, so the label
                    // fallback applies.
                    if (playlist.getCurrentIndex() != -1) {
                        text = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll position is saved before the refresh so restoreListPosition can return to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio193218_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193218");
                Analytics.logDetail("Audio", "Refresh", null);
                break;

            // Both shuffle items report unhandled so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                controlResult = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                controlResult = false;
                break;

            // Repeat items need a playlist; without one they report unhandled and nothing changes.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    controlResult = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    controlResult = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    controlResult = false;
                }
                break;

            default:
                controlResult = false;
                break;
        }
        return (controlResult || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any non-SEQUENTIAL mode checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                final MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks "off".
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 equal the ringtone type numbers passed to requestPermissions, and 50 is the
     * request code used with startActivityForResult.
     */
    static final private int REQUEST_WRITE_PERMISSIONS_RINGTONE = 1;
    static final private int REQUEST_WRITE_PERMISSIONS_NOTIFICATION = 2;
    static final private int REQUEST_WRITE_PERMISSIONS_ALARM = 3;
    static final private int REQUEST_WRITE_PERMISSIONS_SETTINGS_SYSTEM = 50;

    /**
     * On a grant, sets the stored track with the type matching the request code. A denial does
     * nothing beyond clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_PERMISSIONS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, including codes handled by the base class.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Returning from the system settings screen: if writing is now allowed and a request is
     * pending, the storage-permission step continues it; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_PERMISSIONS_SETTINGS_SYSTEM) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1)) {
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only expandable playlists are rechecked on return: an EXPANDED status triggers a fresh
     * expansion and a SAVED status a load with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio193218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);  // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise that key is not written and onCreate
     * defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the pending auto-play index so a recreation before the service connects still
        // starts the track.
        savedInstanceState.putInt("AutoPlayTrack", pendingTrackIndex);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(gettingTrackInfoKeyName, pendingTrackInfoItem);
        }
        savedInstanceState.putString(lastInvalid7HtmlKeyName, lastInvalidInfoHtml);
        savedInstanceState.putBoolean(showingTrackInfoKeyName, showingTrackInfo);
        // Skipped when the dialog is not showing, so a stale offset is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(trackInfoScrollYKeyName, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(trackInfoTitleKeyName, trackInfoTitle);
        savedInstanceState.putString(trackInfoAlbumKeyName, trackInfoAlbum);
        savedInstanceState.putString(trackInfoArtistKeyName, trackInfoArtist);
        savedInstanceState.putString(trackInfoYearKeyName, trackInfoYear);
        savedInstanceState.putString(trackInfoShoutcastKeyName, trackInfoShoutcast);
        savedInstanceState.putString(trackInfoDescriptionKeyName, trackInfoDescription);
        savedInstanceState.putBoolean(refreshSpinningKeyName, refreshSpinning);
        savedInstanceState.putBoolean(refreshActionKeyName, needRefreshAction);
        savedInstanceState.putBoolean(playlistExpandableKeyName, playlistExpandable);
        savedInstanceState.putString(statusTextKeyName, statusText);
    }

    /**
     * Binds both services once, registers the receivers and redraws the controls. Until the
     * connections report back, updatePlaybackUi shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one serviceBinding flag; onStop relies on that to
        // unbind the cache service as well.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered on every start because onStop unregisters them and sets them to null.
        initAudioServiceReceiver();
        initSetRingtoneReceiver();
        initPlaylistManagerReceiver();

        // Redraws the controls with whatever service reference is still held from an earlier
        // binding.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views that
     * onStart and the setters look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio193218_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Copied before serviceBinding is cleared because the cache bind was issued alongside the
        // audio bind and has no in-progress flag of its own.
        boolean cacheBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is set to null after unregistering so the init methods register a new one
        // on the next start.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up
        // again.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after a restart
     * or a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running metadata task and stops blinking so no callback or timer acts after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkController != null)
            blinkController.stop();

        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other row starts playing and is reported to analytics.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getString(R.string.Audio193218_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193218");
        }
    }

    /**
     * Marks the position as current, takes the item from the adapter and, when the service exists,
     * hands it this playlist and sends a play intent with the index. Nothing starts without an
     * item or a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The adapter must already be attached, which updatePlaylistView does whenever a playlist
        // is set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing trackTitleView makes updatePlaybackUi's title check pass, so the new
                // track's now-playing text replaces the old title.
                trackTitleView = null;
                // When not bound, the play intent is reused to bind so the connection callback can
                // redraw the controls.
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * False for a null URI, true unless the URI equals the stream whose status page last failed.
     */
    private boolean isNewInfoHtml(final String uri) {
        if (uri == null) {
            return false;
        }
        return !uri.equals(lastInvalidInfoHtml);
    }
}
