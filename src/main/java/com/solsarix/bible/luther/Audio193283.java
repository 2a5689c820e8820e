/*
 * Shows a bundled audio playlist in a RecyclerView, with play, pause, previous and next buttons,
 * shuffle and repeat indicators, a seek bar, and a track info dialog. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio193283_PlaylistManager service to load
 * it. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them again. Playback commands go to AudioService
 * as intents that carry a track index. The service reports state, position and now-playing text
 * back through local broadcasts, and these update the controls only while the service holds the
 * same playlist as this screen. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local playlist and the service's playlist.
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
 * Acts as the click listener for the player buttons, and as the row click handler and context menu
 * builder for PlaylistAdapter rows.
 */
public class Audio193283 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Item whose metadata is being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable in onSaveInstanceState so onCreate can tell that a fetch was under way. Every
     * fetch path clears it when it finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running StreamInfoTask, AssetInfoTask or FileInfoTask. It is kept so the progress
     * dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Read only as the index passed to TrackLabels.getLabel when a share text would otherwise be
     * empty.
     */
    int currentTrackIndex = -1;

    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this screen asks the same gate whether ads are enabled.
     */
    private static AndromoActivity.AdGate adDelegate = new AndromoActivity.AdGate();

    /**
     * Background color last passed to applyColors. A value of -1 there leaves it unchanged.
     */
    private int backgroundColor;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheTask pendingTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask cacheMonitor;

    /**
     * Sound type waiting on a permission: 1 for ringtone, 2 for notification sound, 3 for alarm
     * sound. -1 means nothing is pending. The same number is the request code of the runtime
     * storage permission request, so onRequestPermissionsResult can map its cases 1 to 3 back to a
     * sound type.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist row that the pending sound request applies to. It is always set and reset together
     * with pendingRequestType.
     */
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a quick second message replaces the text of the first instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Last text written through setTrackTitle, even when no title view existed yet. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may overwrite it.
     */
    private String statusText;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. It is
     * saved so a recreated activity knows to reload quickly and show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track info text. It is saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These six strings hold the content of dialog 2 so it can be rebuilt after recreation. For
     * each of the five optional fields, a null or empty value hides its heading, divider line and
     * text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Keeps this initial value only when applyThemeColors receives -1 and the toolbar theme
     * attribute resolves to 0.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from
     * primaryColor through ThemeUtils.getSecondaryColor, or sets it equal to primaryColor when
     * there is no toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * URI of the last live stream whose metadata came back null or empty. hasNewHtml then skips
     * fetching for that URI, and the dialog shows only the item's own data. It is written from the
     * StreamInfoTask callback and read by UI code, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * When true, updateAdapter or the service connection starts track 0 as soon as both the
     * playlist and the service are present. onCreate resets it to false.
     */
    private boolean startPending;

    /**
     * True when the track resource arrays must be expanded by the playlist manager service rather
     * than built directly. It decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh menu entry. When false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    /**
     * Asks onCreateOptionsMenu to start the refresh animation. It is needed because expansion can
     * begin before the menu item exists.
     */
    private boolean startProgressWhenReady;

    /**
     * Its action view is expanded as a progress indicator while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Playlist shown by the list. When the service already holds the same playlist, the service's
     * instance replaces this one, so shuffle, index and state changes made here act on what the
     * service plays.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only once the service connection reports success. onServiceDisconnected clears it, while
     * onStop clears it together with serviceBinding.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so a second onStart, or playTrack, does not bind again while a
     * connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * Null until the connection delivers the service, and null again after onDestroy. Every use
     * checks it first, or runs only where isPlayingCurrentPlaylist has already confirmed it.
     */
    private AudioService audioService;

    /**
     * Null until the cache service connects. Download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * The three sound flags decide which context menu entries appear and whether choosing one does
     * anything. All three start false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    /**
     * Controls the Share entry in the row context menu, while showShareAction controls the share
     * button in the options menu.
     */
    private boolean showShareContextAction = true;

    private boolean showShareAction = true;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible once it has run.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped by the blink runnable on each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on its thread. Metadata callbacks post their dialog work through
     * it, and the visibility checks of the handler are guards only.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and elapsed time once a second while the service plays. It stops
     * rescheduling when the service or seek bar is gone (onStop nulls seekBar) or playback is no
     * longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // The service reports -1 when it has no position. In that case the label shows 0:00
            // instead of a formatted time.
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Call again in one second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start automatically, taken from the AutoPlayTrack intent extra or from saved state.
     * -1 means none. It is consumed once, either in updateAdapter or on service connection, and is
     * reset to -1 whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Plays the tapped row and records a Play analytics event. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio193283_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193283");
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action, and the item id
     * carries the row position, which onContextItemSelected reads back. Track info is offered only
     * for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isPhoneIdle is false on devices that report PHONE_TYPE_NONE, so the ringtone entry is
        // hidden there.
        if (ringtoneEnabled && isPhoneIdle()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareContextAction) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared static gate, passing "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adDelegate.isEnabled(this, "none");
    }

    /**
     * Adds the banner to contentAdLayout after the base class loads its ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the control bar color alone. The foreground is passed on, and -1
     * there means the color is derived from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback state. It runs off the UI thread and returns a Boolean telling whether
     * anything changed, so onPostExecute knows whether to redraw the list. The activity field must
     * be set before execute, because every step reads the activity's playlist and service fields.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio193283 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Set by any cache update below and returned as the task result.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Both preferences are read once per run. With cache management off, no file
                // counts as present, so every downloaded flag gets cleared.
                boolean isCacheManagementEnabled = CachePreferences.isCacheEnabled();

                boolean isDownloadQueueEnabled = CachePreferences.isAutoDownloadEnabled();

                boolean currentPlaylist;
                AudioItem currentItem;

                // With the service bound, the pass also handles the download queue and playback
                // states. Without it, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item so onStop's cancel(true) ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uriString = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Items with no cache entry skip straight to the current-track update
                            // below.
                            if (activity.audioCacheService.hasItem(uriString)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                // Entry already flagged as downloaded: the flag is kept only if
                                // its file still exists. Example: with cache management off,
                                // isExistingOk stays false, so the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    boolean isExistingOk = false;

                                    if (isCacheManagementEnabled) {

                                        if (activity.audioCacheService != null) {
                                            // A null or empty file name counts as a missing file.
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                isExistingOk = file.exists();
                                            }
                                        }
                                    }

                                    if (!isExistingOk) {
                                        activity.audioCacheService.setItemDownloaded(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isExistingOk = false;

                                    if (isCacheManagementEnabled) {

                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                isExistingOk = file.exists();
                                            }
                                        }
                                    }

                                    if (isExistingOk) {
                                        activity.audioCacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto download is on and
                                // the item is downloadable and not a live stream.
                                if (isDownloadQueueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a row that is no longer
                                    // the service's current track is turned into STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!(currentPlaylist && isCurrent)) {
                                            activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Now update the state for the current track
                            if (currentPlaylist && isCurrent) {
                                // The current track's cache state mirrors the service: STREAMING
                                // or PLAYING while it plays, PAUSED while paused. In any other
                                // service state, continue leaves the entry as it is and does not
                                // count a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service not bound: only the downloaded flag and DOWNLOADED state are checked
                    // against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uriString = item.uri;

                            if (activity.audioCacheService.hasItem(uriString)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                if (cacheItem.downloaded) {
                                    boolean isExistingOk = false;

                                    if (isCacheManagementEnabled) {

                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                isExistingOk = file.exists();
                                            }
                                        }
                                    }

                                    // The file is present, so this item needs no update.
                                    if (isExistingOk) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemDownloaded(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isExistingOk = false;

                                    if (isCacheManagementEnabled) {

                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                isExistingOk = file.exists();
                                            }
                                        }
                                    }

                                    if (isExistingOk) {
                                        activity.audioCacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * AsyncTask does not call onPostExecute after a cancel, so nothing needs undoing here.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the whole list only when the task was not cancelled and at least one cache entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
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
        return getString(R.string.Audio193283_activity_title);
    }

    /**
     * Chooses the primary tint, either from the given color or, for -1, from the text color of the
     * toolbar theme. It then derives the secondary tint and applies both. Buttons, title and time
     * labels get the primary tint. The shuffle and repeat indicators start with the secondary tint
     * until their update methods pick per-mode colors.
     */
    private void applyThemeColors(int color) {
        // Set the primary and secondary colors
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme does not resolve, primaryColor keeps its previous value.
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // Secondary defaults to primary and is replaced only when a toolbar theme is available.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Saves the scroll position and current track before the screen may go away, and clears the
     * retained-instance flag set during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and -1 marks items that
     * did not come from that menu. The group id picks the action. Every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {

            // Each sound type first needs write-settings access (API 23 and up) and then storage
            // permission. The type number is carried through both requests until setAsSound runs.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Shares the row as plain text, built with formatTrackTitle. An empty result falls
            // back to the listening_to string with the label for currentTrackIndex.
            case 4: {
                if (showShareContextAction) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String trackTitle = formatTrackTitle(item);

                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
            }

            // Remembers the row and opens progress dialog 3. onPrepareDialog then starts the
            // metadata fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        gettingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Builds a PLAY intent for AudioService holding the row index, player type 0, playlist
            // id, manager action prefix, title, and a PendingIntent that asks the playlist manager
            // to load the saved playlist file. The PLAY intent is wrapped as a PendingIntent and
            // handed to the cache service together with the download request.
            case 11: {
                // Download the track and play it once the download is done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code. The system matches
                        // PendingIntents by request code and intent, ignoring extras, so a shared
                        // code could reuse an older one with stale extras.
                        int requestId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193283_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio193283_PlaylistManager.createLoadIntent(this, "Audio193283_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (playPendingIntent != null) {

                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio193283_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193283");

                        } else {
                            // getService returned null, so nothing is downloaded and the user is
                            // told playback could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with autoplay off. The same checks as above skip non-downloadable
            // items and live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getString(R.string.Audio193283_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193283");
                break;
            }

            // Pauses only when the row is the current track of the playlist the service holds.
            // startPosition is reset and auto resume is turned off before the PAUSE action is
            // sent.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Same guard as pause, then sends the STOP action.
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the service's current track this seeks to 0 and clears the stored progress. For
            // any other row it only clears the stored progress so the next play starts at the
            // beginning. Either path redraws the list.
            case 18: {
                // Start the track over from the beginning
                boolean playlistChanged = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event": "Audio" lower-cased to "audio" plus "_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager, through its static slot, with a playlist built here without tracks but
     * carrying the name, modes and id. It then starts the EXPAND action with the four resource
     * array ids, and the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.solsarix.bible.luther.Audio193283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193283_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193283/playlist_31";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Same id as the playlist that onCreate builds directly.
        builder.id = getClass().getName();

        Audio193283_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193283_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193283_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193283_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193283_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193283_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which later
        // loadPlaylist calls read.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view now if the menu exists. Otherwise it sets a flag so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {

        boolean startProgressNow = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressNow = false;
        }

        // The menu item isn't there yet, so start once the options menu is created
        startProgressWhenReady = startProgressNow;
    }

    /**
     * Also clears the deferred flag so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With the service bound, it consumes a pending autoplay track or
     * startPending. Playback starts only if the service is stopped, or paused on another playlist,
     * so a paused session of this playlist is not restarted.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            int rowLayoutId = R.layout.audio_list_row_audio193283;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, rowLayoutId);

            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the service is paused on this same playlist, so nothing plays, yet
                    // autoPlayTrack is still reset to -1 and startPending cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPending) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so startPending is left untouched.
                    return;
                }
                startPending = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static slot before SAVE is started, so the
     * service writes the current object to the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.solsarix.bible.luther.Audio193283.PlaylistManager.action.SAVE", null, this, Audio193283_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193283_playlist.json");
        Audio193283_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist. onCreate passes 0 when a track info dialog is being restored
     * and 86400000 otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.solsarix.bible.luther.Audio193283.PlaylistManager.action.LOAD", null, this, Audio193283_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193283_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One named preferences file holds PLAYLIST_MODE and REPEAT_MODE, so the modes do not depend
     * on this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
     * that is not a ShuffleMode. null is returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim secondary tint. SHUFFLE keeps the current
     * drawable and uses the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }

                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows the optional toast. The service's playlist is shuffled only when
     * it does not report the same order as the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !(currentPlaylist.hasSameOrder(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * A missing key yields OFF, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;

            switch (repeatMode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the next track change already follows the new mode. Then the
     * local playlist, the indicator and the preference are updated, and the optional toast is
     * shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. loadShuffleMode only returns null when preferences are
     * unavailable, and only then is the playlist, the service or SEQUENTIAL consulted, in that
     * order.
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

    /**
     * Same lookup order as getShuffleMode, with OFF as the last fallback.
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
     * Inflates the player controls, wires the buttons and list, restores saved state, then gets a
     * playlist either synchronously from resource arrays or through the manager service. Ads,
     * volume stream, display rotation and theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193283_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        // The stub is inflated with the shared music_controls layout.
        if (vs != null) {

            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. That root must
            // itself carry R.id.music_controls for applyActivityColors to find it.
            vs.setInflatedId(View.NO_ID);

            // If inflation produced no view, the stub is hidden so the empty slot takes no space.
            View playControls = vs.inflate();
            if (playControls == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The fields are filled here and lazily again in updatePlayPauseButtons. All six controls
        // send clicks to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 86400000 ms is 24 hours.
        long initialMaxAgeMillis = 86400000;

        boolean gettingTrackInfo;

        // Restores the dialog state, status text and refresh flags. A restored track info item
        // also counts as a pending dialog, so the playlist is reloaded with a zero age limit.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // After recreation getIntent returns the same intent, so the saved value is used first.
        // This way an autoplay track that was already consumed and saved as -1 is not replayed
        // from the extra.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;
        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and a plain one is built from the resource arrays and shown at once. When
        // the manager is loading, this screen waits for its broadcast and only restarts the
        // refresh animation if an expansion is running.
        if (!Audio193283_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193283_track_types, R.array.Audio193283_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when a track info dialog is being restored
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : initialMaxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193283/playlist_31";

                int fileListPlaylistFilesId = R.array.Audio193283_track_files;
                int fileListTitlesId = R.array.Audio193283_track_titles;
                int fileListDescriptionsId = R.array.Audio193283_track_descriptions;
                int fileListTypesId = R.array.Audio193283_track_types;

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, fileListPlaylistFilesId, fileListTitlesId, fileListDescriptionsId, fileListTypesId);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // On a fresh start expandability is recomputed, because there is no saved flag to
            // reuse.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193283_track_types, R.array.Audio193283_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio193283_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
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
     * Saves what onCreate reads back. The scroll offset is read from the dialog's ScrollView only
     * while the info dialog is showing, so the stored value otherwise keeps its last setting.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Refreshes the player type, binds both services once, registers the three receivers and
     * refreshes the seek bar. Before the audio service connects, that refresh shows the no_track
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // One pair of flags guards both bindings, because the cache service is always bound
        // together with the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent on the START intent.
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop nulls it, so every start registers a
        // fresh one exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters the receivers, drops cached views and stops the
     * animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio193283_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Captured before the flags are reset, because the cache service may not have connected
        // yet while the audio binding is still pending, and its binding must still be undone.
        boolean bindingStarted = serviceBinding;

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || bindingStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes later calls look them up again. A null seekBar also stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch so its callback does not show a dialog on a finished
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Pins share as an action with its icon, or removes it. The refresh entry is kept only when
     * needed, and a deferred refresh animation starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        item2 = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item2 = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case OFF:
                    default: {
                        item2 = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that leave handled false also pass the item to the superclass, as the shuffle entries
     * do after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = true;

        switch (menuItem.getItemId()) {

            // Prefers the service's now-playing text when it is prepared and not the no_track
            // string, then appends a shareable URI. Example: text "Track 1" plus a shareable URI
            // gives listening_to("Track 1"), a space, then the URI.
            case R.id.share: {
                String trackTitle = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasShareableUrl()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += item.uri;
                        }
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a prepared service, the playlist's current item is used if one is
                    // selected.
                    trackTitle = formatTrackTitle(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            // The repeat entries act only when a playlist exists, otherwise they are left to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Shows the no_current_track toast whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // The scroll position is saved first so updateAdapter can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio193283_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio193283");
                Analytics.logDetail("Audio", "Refresh", null);

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata fetch for
     * gettingTrackInfoItem: StreamInfoTask for live streams, AssetInfoTask for assets,
     * FileInfoTask otherwise. Each fetch ends by replacing dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title shows the track_has_no_title text instead.
                            titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Posted so it runs after the new text is laid out. ScrollView
                                // clamps scrollTo to its content height, so an earlier call would
                                // stop short.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {

                    // A live stream is fetched only when its URI is not the one marked bad.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {

                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            StreamInfoTask task = new StreamInfoTask(new MediaCallbacks.Listener() {
                                @Override
                                public void onMetadata(TrackMetadata2 metadata) {
                                    // Skip the stream's 7.html next time if it gave nothing usable
                                    if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // Nothing to do here: onMetadata follows with empty metadata
                                    // and remembers the URI.
                                }
                            });

                            trackInfoTask = task;

                            // The return keeps execution out of the null-item error path at the
                            // end of this case.
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }

                    gettingTrackInfoItem = item;

                    // Shared by the asset and file paths. It copies the tag fields, clears the
                    // fetch state, and posts the dialog swap to the handler. A null result leaves
                    // title, album, artist and year null.
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Without tags, title, album, artist and year are all missing.
                            final String title = (metadata != null) ? metadata.title : null;
                            final String album = (metadata != null) ? metadata.album : null;
                            final String artist = (metadata != null) ? metadata.artist : null;
                            final String year = (metadata != null) ? metadata.year : null;
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler == null) {
                                return;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // Example: an empty tag title falls back to the playlist's
                                    // item.title.
                                    trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // An empty value hides the section for stream data in dialog
                                    // 2.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // The asset path is prefixed by the playlist folder. Example: folder "audio"
                    // and URI "a.mp3" give "audio/a.mp3", while a null or empty folder uses the
                    // URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask = task;

                        try {

                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch below then shows the dialog with the item's
                            // own data.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item is read from its URI by FileInfoTask.
                    FileInfoTask task = new FileInfoTask(listener);

                    trackInfoTask = task;

                    task.execute(new String[]{item.uri});
                    return;
                }

                // No item to inspect: the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio193283.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Dialog 2 is an AlertDialog around the inflated info layout, which is kept in trackInfoView.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // The dialog is removed only when a task was running. Without a task, the
                        // default cancel just dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens: EXPANDED repeats
     * the expansion, SAVED reloads the saved file with a 24-hour limit. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio193283_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long originalMillis = 86400000;
                loadPlaylist(originalMillis);
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened in requestWriteSettingsPermission. If access was
     * granted, the pending sound request goes on to the storage permission step. Otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackPosition != -1)) {
                    requestDownloadPermission(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set by requestDownloadPermission. grantResults can be
     * empty when the request is interrupted, so its length is checked. The pending request is
     * cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Used for live streams. It clears the fetch state at once, then on the handler swaps dialog 3
     * for dialog 2. Valid metadata builds a multi-line summary of status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always emptied.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    boolean validMetaData = (metadata != null && metadata != TrackMetadata2.empty());

                    if (validMetaData) {

                        String lineFeed = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song". An empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineFeed + lineFeed + metadata.getSongTitle()) : item.title;

                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed;

                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed;

                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed;

                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {

                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // By the time this runs, the stream callback has already stored a failed URI
                    // in lastBadHtml, so an empty result is logged as invalid.
                    String label = hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when getting it gives NO_POSITION, for example with
     * an empty list. It also stores the player state and current index. getPreferences uses a file
     * private to this activity class.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Only the listIndex value is read back.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A null URI counts as not new. Only the single most recent bad URI is remembered, so a second
     * failing stream replaces the first.
     */
    private boolean hasNewHtml(String htmlCompatibleUri) {
        return ((htmlCompatibleUri != null) && !htmlCompatibleUri.equals(lastBadHtml));
    }

    /**
     * Empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, then appends a shareable URI
     * and wraps a non-empty result in listening_to. For example, title "Intro" with album "Live" gives
     * "Intro (Live)", and adding artist "Choir" gives "Intro (Choir, Live)". With no title the URI
     * is used alone.
     */
    private String formatTrackTitle(AudioItem item) {
        // Stays empty for a null item, or one with neither title nor URI.
        String trackTitle = "";

        if (item != null) {

            if ((item.title != null) && item.title.length() > 0) {
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    trackTitle = item.title + " (";

                    if (hasArtist) {
                        trackTitle += item.artist;
                        if (hasAlbum) {
                            trackTitle += ", " + item.album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += item.album;
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackTitle += item.year;
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = item.title;
                }

                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if ((item.uri != null) && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }

        // An empty result stays empty, so callers can detect it and use their own fallback text.
        trackTitle = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
        return trackTitle;
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is already
     * held (and clears the pending state), or asks for it. When a rationale is due, the request
     * starts only after the user confirms, and the sound type serves as the request code.
     */
    private void requestDownloadPermission(int requestType, int trackPosition) {

        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            switch (requestType) {
                case 1: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackPosition = -1;

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestType still holds this call's requestType here,
                                // because any cancel path resets both fields.
                                ActivityCompat.requestPermissions(Audio193283.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showAlert(getString(R.string.file_save_permission_request), okListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }

        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, not for read-only or removed
     * storage.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when there is no TelephonyManager or the device reports a phone type other than NONE.
     * So it is false only on devices without a phone radio.
     */
    private boolean isPhoneIdle() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the request and explains the need in an alert. OK opens the system write-settings
     * screen for this package, and its result comes back with code 50. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPosition) {

        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));

                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };

        showAlert(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showAlert(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {

        boolean hasAccess = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        }

        return hasAccess;
    }

    /**
     * Refuses, with a toast for each case, when storage is not mounted, the playlist or row is
     * missing, the item is a live stream, or a ringtone is asked for where isPhoneIdle is false.
     * Otherwise it hands the item, playlist folder and RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((!isPhoneIdle()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws, so callers
     * may pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {

        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                String message = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(message);
            }
        }

        return getString(resId);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        // The loaded playlist is handed to the service only when both exist.
        if ((audioService != null) && (loadedPlaylist != null)) {

            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                // Playlist.prepare() runs before the service's playlist is compared with the
                // loaded one.
                Playlist.prepare();

                // Callers have already set playlist to the loaded one, so this asks whether the
                // service holds that very playlist. If it holds an unrelated playlist, the method
                // returns and the service keeps it.
                if (!currentPlaylist.isIdentical(playlist)) {

                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    // The service playlist's index is kept when it points at the service's current
                    // item. Otherwise the current item is looked up in the loaded list, first as
                    // an item and then by URI. Example: service index -1, current item's URI found
                    // at row 2, so the loaded list gets index 2.
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the list rows show it.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection for AudioService. On connect it stores the service, refreshes the seek bar,
     * resumes blinking for a paused session of this playlist, shares one playlist object between
     * screen and service, runs any pending autoplay, and refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                BlinkTimer timer = visibilityToggler;
                if (timer != null) {
                    timer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist, the screen adopts it when it is
                // the same playlist and leaves it alone otherwise. If it has none, or an empty
                // one, the screen's playlist is handed over.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        int playerStartPosition = 0;
                        audioService.startPosition = playerStartPosition;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    int playerStartPosition = 0;
                    audioService.startPosition = playerStartPosition;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads as stopped, or paused on another
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPending = false;
                } else {
                    if (startPending) {
                        playTrack(0);
                        startPending = false;
                    }
                }
            }

            // Recomputed after connecting because the mode lookup can fall back to the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();

            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It selects the shared audio_cache.dat file and then calls
     * mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193283_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Selects the row in the local playlist, takes the item from the adapter and sends a PLAY
     * intent with that index to the service, which first receives the playlist. Without an adapter
     * or item, or without a bound service, nothing plays. Clearing trackTitleView makes the next
     * title update find the view again.
     */
    private void playTrack(int i) {

        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(i) : null;

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", i);
                startService(intent);

                trackTitleView = null;

                // If the connection was lost, the PLAY intent is also used to bind again.
                // Otherwise the seek bar is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service when it holds this playlist. Otherwise they only move the local selection and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playTrackIndex);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio193283_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193283");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            case R.id.indicator_shuffle: {

                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    }

                    case ONE_TRACK: {
                        String toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    }

                    case ALL_TRACKS: {
                        String toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    }

                    default: {
                        break;
                    }
                }
                break;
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
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the current modes, sync it
     * into the service and refresh list and indicators. LOADED also saves it and resumes blinking
     * for a paused session, while EXPANDED stops the refresh animation. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the previous one. A service with no playlist counts as the same.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio193283_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    updateRepeatIndicator(repeatMode);

                    // Writes the loaded playlist, with the reapplied modes, back through the
                    // manager.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                BlinkTimer timer = visibilityToggler;

                                if (timer != null) {
                                    timer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio193283_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    updateShuffleIndicator(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    updateRepeatIndicator(repeatMode);

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus, because valueOf throws for any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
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

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, because valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // Preparing shows the pause button, stops blinking and resets the progress to
                    // 0:00.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }

                    // Stopped shows the play button and resets progress. The title is cleared
                    // unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {

                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        BlinkTimer timer = visibilityToggler;
                        if (timer != null) {
                            timer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored after onStop, which nulls seekBar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title does not already read no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * The pause button is shown only while playing this screen's playlist, and play is shown in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Full refresh of the player bar. With the service holding this playlist, it sets the range to
     * the track duration, refreshes the title only when none is shown, times and buttons, starts
     * progressUpdater while playing, and installs a touch-only seek listener. Otherwise it
     * disables the bar and shows no_track.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status exists, or the
                    // status is no_track, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the service. Progress set by code also fires this
                        // callback with fromTouch false.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service, or another playlist: everything resets to zero and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is looked up once and then cached. A missing view silently drops the text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Blinking stops only when the time view is known, and the label is then made visible again.
     */
    private void stopBlinking() {

        BlinkTimer timer = visibilityToggler;

        if ((timer != null) && (currentTimeView != null)) {
            timer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so comparisons and saved state still
     * see the text.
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

    // Makes the current time blink while playback is paused
    private BlinkTimer visibilityToggler = new BlinkTimer(new Runnable() {
        // timeVisible starts false, so the first tick hides the label and the next shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
}
