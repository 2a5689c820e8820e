/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView, controls playback through a
 * bound AudioService and sends downloads and deletions to a bound AudioCacheService. onCreate
 * obtains the playlist in one of three ways: it builds it from resource arrays, asks
 * Audio193340_PlaylistManager to load it, or waits for a manager that is already busy. Manager
 * results come back as local broadcasts to PlaylistManagerReceiver, which adopts the playlist and
 * syncs it into the service. onStart binds both services and registers the receivers, and onStop
 * undoes this and may save an expandable playlist first. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the activity's and the service's playlist. Context-menu
 * actions cache, play, share, show info for, or set tracks as ringtone, notification or alarm
 * sounds.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so taps and long presses on PlaylistAdapter rows come back into this
 * activity.
 */
public class Audio193340 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean initialized = true;
    /**
     * One instance is shared by every Audio193340; shouldShowAds asks it with the key "none" each
     * time the superclass checks whether ads should appear.
     */
    private static AdGate featureGate = new AdGate();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last dark primary color that applyColors applied to the controls bar. It stays 0
     * until a value other than -1 arrives.
     */
    private int controlsBackground;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether a new now-playing text or a stop may replace the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. It stays null until
     * that dialog is first created, so code that reads it checks for null first.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState samples it while the
     * dialog is open, and onPrepareDialog reapplies it so a rotation keeps the reader's place.
     * showTrackInfo and the file callback reset it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the fields of the info dialog. showTrackInfo or AudioFileInfoCallback
     * fills them, and onPrepareDialog(2) reads them. A null or empty field hides its heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled. It is saved as a Parcelable so a recreated screen knows a
     * request was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose info page was last reported as a bad page; isNewHtml compares against it to
     * skip fetching again. It is written by StreamInfoCallback and read on the main thread, and
     * volatile makes those writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager. The playlist is
     * then loaded, expanded and saved through that service instead of being built in place, and
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * clears it, and each auto-play attempt clears it again.
     */
    private boolean pendingAutoPlay;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * has no refresh action, and spinner requests made then are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is shown. It is saved across recreation, and when set it makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's instance when both describe the
     * same playlist, or by a playlist the manager has loaded or expanded.
     */
    private Playlist playlist;
    private PendingTask positionTask;
    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and titleView so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 unless set elsewhere. It is passed to TrackLabels.getLabel when the share text
     * would otherwise be empty.
     */
    int lastTrackIndex = -1;
    /**
     * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) and the track index it
     * targets. Both are -1 when nothing is pending and are reset after every permission outcome,
     * so a late callback cannot act on a stale index.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reusable Toast, so quick changes of shuffle or repeat mode replace the message
     * shown instead of queuing several toasts.
     */
    private Toast toast = null;
    // Sentinel until the theme colors have been resolved
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat icons when their mode is off. applyThemeColors derives it
     * from the accent color, or sets it equal to the accent when the theme attribute is missing.
     */
    private int dimmedColor = -536870913;
    /**
     * Switches for the context-menu entries. With these initial values only the share entry is
     * added, unless the flags are changed.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and pins it to the toolbar, or
     * removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blinkTimer tick so the current-time label flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Fetch callbacks use it to run UI
     * work and toasts there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra or restored from saved state,
     * with -1 meaning none. The request is consumed once both the service and the playlist are
     * ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reads the service from the binder, refreshes the
     * controls and then reconciles the playlists. If the service already holds the same playlist,
     * the activity adopts the service's instance; if the service holds none or an empty one, it
     * gets this screen's playlist. A pending auto-play request is then handled.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, which is why every later step checks audioService
            // again before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // After a reconnect to a paused session of this playlist, the current-time label
            // starts blinking again.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                blinkTimer.start();
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance keeps the current index and shuffle order in
                    // step with what the service is actually playing, and the adapter is pointed
                    // at that same instance.
                    if (Audio193340.this.playlist.isSamePlaylist(playlist)) {
                        Audio193340.this.playlist = playlist;
                        // Whenever this screen takes over or adopts the service's playlist, the
                        // start position is reset to 0 and auto-resume is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else {
                    // When the service has no playlist, or an empty one, this screen's playlist is
                    // handed over instead.
                    audioService.setPlaylist(Audio193340.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play index takes priority over pendingAutoPlay. It plays only
                // when the service is stopped, or paused on a different playlist (&& binds tighter
                // than ||), so a paused session of this playlist is left alone. Either way the
                // request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !Audio193340.this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are refreshed after every connect, because the saved modes may differ from
            // what the service reports.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio193340.CacheSyncTask cacheTask;
    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the cache file and
     * calls mergeAndDelete with the per-screen file name, before any download or delete request
     * uses the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193340_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            positionTask = null;
        }
    };
    /**
     * Set when bindService has been called but no connection has been reported yet. It stops
     * onStart from binding twice, and lets onStop unbind a bind that is still in progress.
     */
    private boolean bindRequested = false;
    /**
     * Each tick flips the current-time label between visible and invisible. The timer is started
     * when playback pauses and stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the position from the service, shows it, and reschedules itself one second later only
     * while the service is playing, so it stops by itself after a pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts the spinner. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. onCreate sets it only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * A primaryDark of -1 means no dark color was supplied, so the controls background is left as
     * it is. The primary color always goes to applyThemeColors, where -1 means the toolbar theme's
     * text color is used.
     */
    @Override
    protected final void applyColors(int primaryDark, int primary) {
        if (primaryDark != -1) {
            controlsBackground = primaryDark;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackground);
        }
        applyThemeColors(primary);
    }

    /**
     * The group id of each entry carries the action and the item id carries the track index;
     * onContextItemSelected decodes both. Group 6 is track info, and groups 1 to 4 are ringtone,
     * notification, alarm and share. For example, long-pressing row 3 with sharing on adds an
     * entry with item id 3 in group 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony. hasTelephony treats a missing telephony
            // service as present.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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

    /**
     * Negative positions, from rows without a valid adapter position, are ignored before anything
     * is played or logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio193340_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193340");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193340_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return featureGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns "audio_event", built by lower-casing the activity type.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the menu item exists, it is expanded into its action view at once. Otherwise the
     * request is remembered so that onCreateOptionsMenu can start the spinner once the menu is
     * built.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service state. Only when the service is playing this playlist
     * is the seek bar enabled and filled with duration and position. Otherwise the controls return
     * to zero times, the no_track title and a visible play button. The seek bar is looked up again
     * on each call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is stored, or the title still reads no_track. A shown error
                    // message therefore stays until one of these holds.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A value of -1 from the service means the position or duration is unknown, so
                    // the bar and labels fall back to zero and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-a-second progressUpdater, which keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A seek is forwarded only when the user dragged the thumb and this playlist is
                // the one playing. The time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws every row so the list matches the reset controls. recyclerView must
                // already exist, which onCreate ensures.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
     * the flow continues with the storage permission check. If it is still denied, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermissionAndSet(permissionRequestCode, pendingItemIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The transport buttons send intents to the service with startService instead of calling it
     * directly, so each command reaches the service through its start-command path. Play first
     * hands the service this playlist. Previous and next act locally when the service is playing
     * something else.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts at the playlist's current index, or at 0 when there is no playlist.
                // PLAYER_TYPE is sent as 0.
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio193340_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193340");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous goes through the service only when the service is playing this playlist.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback. With no playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            // Next follows the same rule as previous. The local advance passes
            // AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE, and a toast names the new mode.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a
            // toast names the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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

    /**
     * The item id is the track index and the group id is the action. An item id of -1 marks items
     * not built by onCreateItemContextMenu, which go to the superclass, as does any unknown group.
     * Every handled group returns true, even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Download and play: the play request is wrapped in a PendingIntent that the cache
            // service fires once the track is available. Live streams and items that cannot be
            // downloaded are skipped without a message.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an equal
                        // intent under the same code would return the existing PendingIntent and
                        // keep its old extras.
                        int requestCode = RequestCodes.next();

                        // Cache the track and start playing it once it is available
                        final String action = "com.solsarix.bible.luther.audio.action.PLAY";
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = track.title;
                        final Intent intent = new Intent(action, null, this, AudioService.class);
                        intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                        // The extras describe the playlist behind the request: its id, the
                        // manager's preference name, an optional title and a PendingIntent that
                        // loads Audio193340_playlist.json.
                        if (currentPlaylist != null)
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193340_PlaylistManager.getPreferencesName());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);

                        Intent playlistLoadIntent = Audio193340_PlaylistManager.createLoadIntent(this,
                                "Audio193340_playlist.json");

                        intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // getService can return null. In that case nothing is downloaded and a
                        // toast reports that the audio service could not be started.
                        PendingIntent intentToSend = PendingIntent.getService(this, requestCode, intent, 0);
                        if (intentToSend != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY and the PendingIntent to fire.
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true, intentToSend);
                            else {
                                Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", intentToSend);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio193340_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193340");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: autoplay is off, and the same filtering of live streams and items
            // that cannot be downloaded applies. The request goes directly to the service, or as
            // an intent when the service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                            cacheService.startDownload(track.uri);
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen track through playTrack and log a play event.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getString(R.string.Audio193340_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193340");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds. Before sending the command, they reset the start position and turn
            // auto-resume off.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from the beginning. If the row is the playing track, the service seeks to 0
            // and its stored progress is cleared; for any other row only the stored progress is
            // cleared, which needs the cache service. The list is redrawn only if something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean setProgress = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        setProgress = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        setProgress = true;
                    }

                    if (setProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound. Live streams are not filtered out here.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);

                            startService(cacheIntent);
                        }
                        else
                            cacheService.deleteItem(track.uri);
                    }
                }
                break;
            // Track info: stores the item and opens progress dialog 3. onPrepareDialog(3) then
            // starts the matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone, notification and alarm share one flow: the write-settings permission first
            // (on Android M and later), then the storage permission, then setItemAsSound. Request
            // codes 1, 2 and 3 become sound flags 1, 2 and 4.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Share: describeItem builds the text, and a TrackLabels fallback replaces an empty
            // result. A missing playlist or item shows a toast and nothing is shared.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String shareText = null;
                    int toastResId = 0;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            shareText = describeItem(track);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            toastResId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        toastResId = R.string.error_no_playlist;

                    if (toastResId != 0)
                        Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, reads saved state, then obtains a playlist: it asks the
     * manager to load it, builds it from resource arrays, or, if the manager is already busy,
     * waits for its broadcast. Services are bound and receivers registered later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193340_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) lets the inflated layout keep
        // its own id, so later lookups by R.id.music_controls still find the controls bar.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields because updatePlayPauseButtons switches their
        // visibility on every state change.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If a track info request was pending, the playlist must be loaded fresh.
        // restoreTrackInfoDialog therefore feeds the max age chosen below.
        boolean restoreTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfoDialog = trackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes priority over the launching intent. A recreated screen whose
            // request was already consumed has saved -1, so it does not replay the original
            // auto-play.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A manager that is already loading or expanding will report through
        // PlaylistManagerReceiver, so no second request is started here.
        if (!Audio193340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193340_track_types, R.array.Audio193340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                final long maxAgeMilliseconds = showingTrackInfo || restoreTrackInfoDialog ? 0 : 24 * 60 * 60 * 1000;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                // PLAYLIST_NOT_LOADED makes the receiver fall back to expanding the playlist.
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Resources that need no expansion are built directly into the playlist. Its id is
                // set to the class name, the same id that expandPlaylist uses, and the saved modes
                // are applied.
                final Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193340/playlist_64";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio193340_track_files, R.array.Audio193340_track_titles,
                        R.array.Audio193340_track_descriptions, R.array.Audio193340_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleModeOrDefault();
                tracksBuilder.repeatMode = getRepeatModeOrDefault();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags already came from saved state. A fresh start recomputes
            // them, and the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193340_track_types, R.array.Audio193340_track_files);
                needRefreshAction = playlistExpandable;
            }
            final boolean expanding = Audio193340_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while the
     * info is fetched. Both are managed dialogs, so onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position. Both buttons and
                // cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so it is rebuilt next time. When no fetch is running, cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only when
     * needRefreshAction is set, and it starts its spinner here if one was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the same inflater and menu to the superclass's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink timer and cancels any info fetch, so neither keeps running after the
     * activity is destroyed. The service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Mode entries change shuffle and repeat without a toast. Shuffle entries leave handled false,
     * so the superclass also sees them. Repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // The go-to action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so refreshPlaylistView can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio193340_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193340");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            // Share prefers what the service is playing: its now-playing text, then a shareable
            // URI. Without a prepared service it describes the playlist's current item. An empty
            // result falls back to the TrackLabels label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeItem(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Stop goes through the service and always counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Order of sources: the saved preference, then the playlist, then the service, then OFF.
     * readSavedRepeatMode returns null only when getPrefs gives null, and a missing key reads as
     * OFF, so the fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as for repeat: the saved preference (SEQUENTIAL when the key is missing), then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist. The service playlist is
     * reshuffled only when it is missing locally or its order differs, so a single shared instance
     * is shuffled once. The mode is then stored under PLAYLIST_MODE, and an optional toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                    playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later read through getShuffleModeOrDefault.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Unlike shuffle, repeat is passed to the service through its own setter and copied onto the
     * local playlist. It is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A named preference file, separate from the activity-private file that getPreferences uses
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Each time the screen loses focus, saves the scroll position, player state and current track.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingConfig = false;
    }

    /**
     * For dialog 2, each field's heading, divider line and text are shown only when the field is
     * non-empty, and the title falls back to track_has_no_title. For dialog 3, the fetch matching
     * the item's type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that the restored offset is applied after
                            // the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch their info page unless the URI is the one remembered as bad,
                // in which case the dialog opens with empty metadata. Files use AssetInfoTask for
                // bundled assets and FileInfoTask otherwise.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio193340.StreamInfoCallback callback = new Audio193340.StreamInfoCallback(item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        Audio193340.AudioFileInfoCallback fileCallback = new Audio193340.AudioFileInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                            trackInfoTask = assetTask;
                            try {
                                String trackUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist's folder when one is set. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String filePath = folder == null || "".equals(folder) ? trackUri
                                        : folder + "/" + trackUri;

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the pending request, and a
                                // toast and an analytics entry are posted through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.audio_error_loading_track_metadata),
                                                    Toast.LENGTH_LONG).show();
                                            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor: "
                                                    + item.uri + ")");
                                        }
                                    });
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(fileCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, so a toast reports that the
                    // selected item could not be read.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null)
                    item2.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the storage requests in requestStoragePermissionAndSet; code 3 maps
     * to sound flag 4 for alarms. Pending state is cleared for every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen reloads it: EXPANDED status expands it
     * again, SAVED loads a file up to a day old, and any other status leaves the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio193340_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingConfig;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the auto-play request, the pending info item, the dialog contents, the menu flags and
     * the title, under the same keys onCreate reads back. The scroll offset is sampled only while
     * the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    /**
     * Binds the playback service with a START action, and the cache service next to it, unless a
     * bind is already active or in progress. It then registers each local receiver once and
     * refreshes the controls with the current service reference.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding so that a second onStart before the connection
        // reports does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Only local broadcasts reach these receivers, through LocalBroadcastManager, so only
            // senders in this app process can deliver them.
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The cached title view and
     * seek bar are dropped, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio193340_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress counts as bound here, so both connections are released even
        // before onServiceConnected has run.
        boolean bindPending = bindRequested;
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order: external storage, the playlist, the item, live streams, and for ringtones a
     * telephony device. It then hands the item and the playlist folder to SetRingtoneService. Each
     * failure shows a toast, most of them naming the sound type.
     */
    private void setItemAsSound(int itemIndex, int soundTypeFlag) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundTypeFlag)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && soundTypeFlag == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundTypeFlag);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName
                    (soundTypeFlag)), Toast.LENGTH_LONG).show();
    }

    /**
     * The flags are 1, 2 and 4, not 3; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundTypeFlag) {
        int resourceId = 0;
        switch (soundTypeFlag) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundTypeFlag));
        }

        return getString(resourceId);
    }

    /**
     * The view is found once and cached; nothing is shown if the layout has no such view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * The text is stored in statusText even when no view is found, so it still survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Leaves the label visible, since the timer may stop during a hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current index, then asks the service to play that index with this playlist. The
     * item comes from the adapter, so nothing plays before the adapter exists, when the index has
     * no item, or without a service. If the service is not bound, a bind is requested with the
     * same play intent; otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Empty or null messages are skipped. The shared toast is created once and reused.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * For example, title "Psalm 23", artist "A" and year "Y" give "Psalm 23 (A, Y)", with the URI
     * appended when shareable. With no title, the URI alone is used. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata is joined in the order artist, album, year, separated by commas, and
                // missing parts are skipped. For example, only album "B" and year "Y" give "(B,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum)
                            name += ", " + album;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                        name += year;
                    name += ")";
                }

                text = name;

                if (item.hasShareableUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                // Without a title, the URI is used alone, whether or not it is shareable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Publishes a track-less playlist with this screen's id and modes to the manager, then asks it
     * to expand the resource arrays and save the result as Audio193340_playlist.json. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING status; both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193340.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193340_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193340/playlist_64";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        Audio193340_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193340_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193340_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193340_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193340_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193340_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then restores
     * the saved scroll position. A pending auto-play is handled as in onServiceConnected.
     * pendingAutoPlay is cleared only when one of the auto-play branches ran.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio193340));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and, with a playlist, its
     * player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Asks the manager to load the saved file, passing the maximum age to accept. onCreate passes
     * 0 while track info is restored, and onRestart and onCreate otherwise pass a day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193340.PlaylistManager.action.LOAD", null,
                this, Audio193340_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193340_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Publishes this playlist to the manager's current-playlist slot before sending SAVE with the
     * file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193340.PlaylistManager.action.SAVE", null,
                this, Audio193340_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193340_playlist.json");
        Audio193340_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different instance of the same playlist, the current
                // track is carried over. The service playlist's index is used, unless that slot
                // does not match the item the service is actually playing; then the item's
                // position is looked up by identity, then by URI. An invalid result leaves the
                // index unchanged. A different playlist returns early and leaves the service
                // untouched.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem
                            .areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Whenever the service has a playlist and this point is reached, the service's
                // player state is copied, including when both instances are identical.
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, which then simply receives this one
            // with start position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
    }

    /**
     * OFF uses the dimmed color, while ONE_TRACK and ALL_TRACKS use the accent color, and
     * ONE_TRACK swaps to the repeat-one icon. The SRC_IN filter set last decides the icon's final
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = dimmedColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. Other modes reset the
     * drawable and tint it with the dimmed color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = dimmedColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for null or for the URI last reported as a bad page, so that stream's info page is not
     * fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Compares playlists with isSamePlaylist, not by instance; false without a service or a
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale
     * dialog when the system suggests one) or, when it is already granted, sets the sound at once
     * and clears the pending state. The request code returns through onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // The positive button requests the permission with the stored code,
                            // and anything else drops the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio193340.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case -2:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The answer
     * comes back in onActivityResult with request code 50. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     * Cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Below Android M the write-settings permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The accent is the given color, or, for -1, the toolbar theme's text color. The dimmed color
     * is a secondary color derived from the accent, or the accent itself when the theme attribute
     * is missing. Transport buttons and time labels take the accent, while shuffle and repeat take
     * the dimmed color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
            accentColor = primaryColor;

        dimmedColor = accentColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the saved modes, sync it into the service and redraw. NOT_LOADED falls back to expanding. An
     * ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap, against the old playlist: true when the service has no
                // playlist or holds this screen's. Only then is the new playlist set on the
                // service below.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Adopt the loaded playlist and hand it to the service
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio193340_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // A loaded playlist is saved again right away. The expanded branch does not do
                    // this, because the expand request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // Starts the blink again when the service is paused on the adopted playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinkTimer != null)
                        blinkTimer.start();
                }
            }
            else if ("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded, so expand it instead
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as in the loaded branch, again taken before the local playlist is
                // replaced.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Adopt the expanded playlist and hand it to the service
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                final Playlist loadedPlaylist = Audio193340_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if (!"com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) && "com.solsarix.bible.luther.Audio193340.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach this branch, and SAVED ones get no action. Statuses
                // other than ERROR_EXPANDING are ignored.
                String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that
                    // matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * playback does not touch these controls. STATE_CHANGED updates buttons, blinking and times;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // A null state name makes valueOf throw NullPointerException, and an unknown name
                // throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // When the track stops, the title is blanked unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the whole panel, which also starts the progress updater
                    // again, then stops any blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // After each state change every row is redrawn, so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until refreshPlaybackUi or a state change has looked up the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState
                        .Stopped && statusText != null && !statusText.equals(getString(R.string
                        .no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Runs in the background and brings the cache service's records in line with the playlist.
     * Downloaded flags are cleared when caching is off or the file is gone, a DOWNLOADED state
     * becomes the flag or NONE, queued items start downloading when auto-download is on, and the
     * playing item's state follows the service. onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio193340 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared with each
                    // row instead of the service's current item.
                    AudioItem playingTrackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingTrackItem);
                            if (activity.cacheService.hasItem(track)) {
                                CacheItem cacheItem = activity.cacheService.getItem(track);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only when caching is enabled and
                                    // the cached file still exists; otherwise it is cleared.
                                    if (!(keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(track, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes the flag when
                                    // caching is on and the file exists. Otherwise it is reset to
                                    // NONE, and it counts as a change either way.
                                    if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemDownloaded(track, true);
                                    else
                                        activity.cacheService.setItemState(track, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only if the item can be downloaded and is not a live stream.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING row that is not the service's current
                                    // item of this playlist is marked STOPPED.
                                    if (!samePlaylist || !isPlayingItem) {
                                        activity.cacheService.setItemState(track, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any of these counts as a change.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.cacheService.setItemState(track, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        changed = true;
                                        activity.cacheService.setItemState(track, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.cacheService.setItemState(track, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service only the download records are reconciled;
                    // playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (activity.cacheService.hasItem(track)) {
                                CacheItem cacheItem = activity.cacheService.getItem(track);
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(track, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemDownloaded(track, true);
                                    else
                                        activity.cacheService.setItemState(track, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list, and an unchanged result skips the redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the pending request, then on the handler removes the progress dialog, fills the info
     * fields and shows dialog 2. Metadata other than TrackMetadata2.empty() adds the song title
     * after a blank line and fills the status, listener, peak, max and bitrate lines. Empty
     * metadata shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    String shoutcast = "";
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String property = System.getProperty("line.separator");
                        // For example, item title "Radio" and song title "Song" give "Radio", two
                        // line separators, then "Song". An empty song title leaves "Radio" alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + property + property + metadata.getSongTitle() : item.title;

                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R
                                .string.metadata_status_offline) + property
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + property
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + property
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on the URI as last remembered, as isNewHtml checks
                    // it.
                    Analytics.logDetail("Audio", "Show Track Info", isNewHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Receives the result of the stream info fetch for one item and routes success to
     * showTrackInfo through the handler, and errors to toasts and analytics.
     */
    class StreamInfoCallback implements MediaCallbacks.Listener {
        private AudioItem mAudioItem;

        public StreamInfoCallback(AudioItem audioItem) {
            super();
            mAudioItem = audioItem;
        }

        @Override
        final public void onMetadata(final TrackMetadata2 metadata) {
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // A successful fetch clears the remembered bad URL, so the next request
                        // for it fetches again. After an error the metadata is empty and the URL
                        // stays remembered.
                        if (metadata != TrackMetadata2.empty())
                            lastBadHtml = null;
                        showTrackInfo(mAudioItem, metadata);
                    }
                });
        }

        /**
         * ERROR_BAD_PAGE remembers the URI and ERROR_IO forgets any remembered URI. Both clear the
         * pending request first, and other codes only do that.
         */
        @Override
        final public void onError(String html, int code) {
            trackInfoTask = null;
            trackInfoItem = null;

            if (code == StreamInfoTask.ERROR_BAD_PAGE) {
                // The URL is remembered, so the next info request for this stream skips fetching.
                // Only invalid pages are remembered. Missing pages and transient errors are not.
                lastBadHtml = mAudioItem.uri;
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(getApplicationContext(), R.string.error_information_is_unavailable,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
            }
            else if (code == StreamInfoTask.ERROR_IO) {
                // A transient error, such as a timeout, is reported to the user and forgets the
                // remembered bad URL.
                lastBadHtml = null;
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(getApplicationContext(), R.string.audio_request_timed_out,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                Analytics.logDetail("Audio", "Show Track Info", "Timed Out");
            }
        }
    }

    /**
     * Receives the tags read from a file or asset for one item and either shows them in dialog 2
     * or reports that no info is available.
     */
    class AudioFileInfoCallback implements MetadataCallback {
        private AudioItem mAudioItem;

        public AudioFileInfoCallback(AudioItem audioItem) {
            super();
            mAudioItem = audioItem;
        }

        /**
         * The file's tags fill artist, album and year.
         */
        @Override
        final public void onMetadataLoaded(final TrackMetadata metadata) {
            if (metadata != null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The fields are written on the handler, just before showDialog(2)
                            // lets onPrepareDialog read them.
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = mAudioItem.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = mAudioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    });
            }
            else {
                trackInfoTask = null;
                trackInfoItem = null;

                // A file that could not be read, such as a missing one, gives null metadata. It is
                // reported, the progress dialog closes, and no info is shown.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.error_information_is_unavailable),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                Analytics.logDetail("Audio", "Show Track Info", "Invalid MediaPlayer");
            }
        }
    }
}
