/*
 * Shows one audio playlist, drives a bound playback service and a bound cache service, and mirrors
 * their state in a controls bar with play and pause buttons, a seek bar, times, a title and
 * shuffle and repeat indicators. A fixed playlist is built straight from resource arrays. An
 * expandable one is loaded, expanded and saved by a separate playlist manager service, whose
 * replies arrive as local broadcasts at PlaylistManagerReceiver. Binding and receiver registration
 * start in onStart and are undone in onStop. The controls act on the service when it plays this
 * playlist, and otherwise act on the local selection. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service. Row context menus open track
 * info dialogs, build share text, run cache actions, or set a track as ringtone, notification or
 * alarm sound after a two-step permission flow.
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

/**
 * Controller for one audio playlist screen. Most UI state sits in the fields below and is rebuilt
 * from the bound AudioService when it connects. The local playlist and the service's playlist
 * share one instance whenever isSamePlaylist allows. Every path that touches audioService,
 * cacheService or playlist checks for null first, because each may still be absent when a callback
 * runs.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio193269 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, until
     * removeDialog drops it, and onPrepareDialog refills or restarts it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three values do double duty. They are the sound kind passed to requestWritePermission
     * and also the runtime permission request code, so onRequestPermissionsResult can map code 1,
     * 2 or 3 back to the ringtone, notification or alarm type.
     */
    private static final int WRITE_RINGTONE_REQUEST_CODE = 1;
    private static final int WRITE_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int WRITE_ALARM_SOUND_REQUEST_CODE = 3;
    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it each
     * time.
     */
    private static AdGate contentGate = new AdGate();
    private Playlist playlist;
    private int controlsColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Tint for the controls bar. applyThemeColor overwrites it, and it keeps this initial value
     * only when no accent is passed and the toolbar theme attribute can't be resolved.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColor sets it
     * from the accent and the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceConnected turns true in onServiceConnected; serviceBinding turns true when
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also undone.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Null until the playback service connects and again after onDestroy. onServiceDisconnected
     * clears only serviceConnected, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between the cache service's connect and disconnect callbacks; onStop also unbinds when
     * a bind was requested but this never turned true.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * While these three are false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and the matching onContextItemSelected cases do nothing. The two share flags gate
     * the context-menu share entry and the toolbar share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Index passed to TrackLabels when share text can't be built from the service or from the
     * selected item.
     */
    int lastTrackIndex = -1;
    /**
     * Pending sound request, carried across the write-settings screen and the storage permission
     * prompt; -1 in either field means nothing is pending. Every exit from that flow resets both
     * fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the playlist and the service are available;
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean playlistNeedsLoad;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One reused Toast, so quick repeated mode changes replace the message instead of queueing
     * several.
     */
    private Toast toast = null;
    /**
     * Track info dialog contents. All of these are written to the saved state, so a rotation can
     * reopen the dialog with the same text and scroll position.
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
     * Item whose info is being fetched while the progress dialog is up; it is cleared when the
     * fetch ends, fails or is cancelled. It is saved as a parcelable. If it is present on restore,
     * onCreate requests the expandable playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch (stream, asset or file task), kept so the progress dialog's cancel and
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup failed with ERROR_BAD_PAGE or ERROR_NO_PAGE.
     * isNewBadHtml compares against it, so that stream's info is shown from empty metadata instead
     * of being fetched again.
     */
    volatile String lastBad7Html;
    private PendingTask trackInfoSource;
    /**
     * Created during construction, so it posts to the main thread; used to run dialog changes
     * after the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once, taken from the launching intent's AutoPlayTrack extra or from saved
     * state. -1 means none, and the value is set back to -1 after use so a recreation doesn't
     * replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Despite the name, this only turns the spinner on. It expands the refresh item's action view,
     * or, while the menu doesn't exist yet, records the request in startProgressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void toggleRefreshSpinner() {
        if (refreshMenuItem == null)
            startProgressWhenReady = true;
        else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }
    /**
     * Collapses the refresh action view if present and clears the deferred flag, so a request made
     * before the menu existed isn't replayed later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
    /**
     * True only while the service is bound and holds a playlist that isSamePlaylist counts as this
     * screen's. It gates the seek bar, the pause button, prev and next, and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony. Used to keep the ringtone option and action away
     * from devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    @Override
    protected final void applyColors(final int primaryColor, final int accentColor) {
        // -1 leaves the controls background unchanged; any other value becomes the bar's
        // background color.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * Resolves the accent and indicator tints and applies them to every control present in the
     * layout. An accent of -1 means take it from the toolbar theme's text color; if that theme
     * can't be resolved, the previous accent stays. The indicator tint starts equal to the accent
     * and is replaced by the theme's secondary color when the theme resolves. Each view is
     * null-checked because the controls stub may not have inflated.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            final int controlsThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (controlsThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, controlsThemeId));
                this.accentColor = accentColor;
            }
        } else
            this.accentColor = accentColor;
        this.indicatorColor = this.accentColor;
        final int controlsThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (controlsThemeId != 0)
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, controlsThemeId), this.accentColor);
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.accentColor);
        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.accentColor);
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.accentColor);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Ads show only when the shared gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return contentGate.isEnabled(this, "none");
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193269_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order of work: inflate the controls and wire click listeners, set up the list, restore
        // saved dialog and title state, pick the auto-play track, then either ask the manager for
        // an expandable playlist or build a fixed one directly, and finally theme the controls.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193269_activity_title);
        // The controls stub is filled with music_controls. An inflated id of View.NO_ID
        // leaves the inflated layout's own id untouched.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the other controls only need listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The recycler is not null-checked here or in later adapter lookups, so the audio_main
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when a track info fetch was still pending at save time. Like a visible info dialog,
        // it makes the playlist load below use a zero maximum age.
        boolean noDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            noDialog = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on the controls; setTrackTitle also stores it again in
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the intent. After the first run, autoPlayTrack has been reset
            // to -1 and saved, so a rotation doesn't start the same track again from the original
            // intent.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistNeedsLoad = false;
        // Starts a new load only when the playlist manager isn't already loading. Otherwise the
        // screen waits for the manager's broadcast and only restores its flags and the spinner.
        if (!Audio193269_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193269_track_types, R.array.Audio193269_track_files);
            // Expandable playlists are filled asynchronously by the manager, and the refresh
            // action is offered for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age handed to the manager for the saved playlist: 0 while a track info
                // dialog is showing or being fetched, otherwise one day, which is 86,400,000 ms.
                // The reply reaches PlaylistManagerReceiver.
                final long maxAgeMillis = (showingTrackInfo || noDialog ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed playlists are built at once from four parallel resource arrays (files,
                // titles, descriptions and types), so item i takes the i-th entry of each. Shuffle
                // and repeat come from preferences, and the class name serves as the id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193269/playlist_26";
                final Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio193269_track_files, R.array.Audio193269_track_titles, R.array.Audio193269_track_descriptions, R.array.Audio193269_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                // With no adapter yet this creates one; refreshAdapter also handles a pending
                // auto-play if the service happens to be bound already.
                refreshAdapter();
            }
        } else {
            // Fresh start only; on restore both flags already came from the bundle. If the manager
            // is mid-expansion, the spinner is requested, and the request is deferred until the
            // menu exists.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio193269_track_types, R.array.Audio193269_track_files);
            if (Audio193269_PlaylistManager.isExpanding(this))
                toggleRefreshSpinner();
        }
        // Hardware volume keys adjust the music stream on this screen, even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColor to take the accent from the toolbar theme.
        applyThemeColor(-1);
    }
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Writes everything onCreate reads back. The pending item is written only when set, so a
        // restore without it gets null and starts no fetch.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so reopening after a rotation lands
        // on the same part of the description.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Builds each managed dialog once. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it. Closing it with OK or by cancelling clears showingTrackInfo, so
     * a later save doesn't restore it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress dialog shown while info is fetched; the fetch itself
                // starts in onPrepareDialog.
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel acts only when a task is running. removeDialog discards the
                        // dialog so the next request builds a fresh one. Clearing
                        // pendingTrackInfoItem means a save after this doesn't restore the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every show of a managed dialog, after onCreateDialog. For the info dialog it
        // fills the text. For the progress dialog it starts the fetch, so each show of
        // DIALOG_GET_TRACK_INFO launches a new task for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Each of the five sections (artist, album, year, stream status and
                    // description) pairs a heading, a divider line and a value. All three are
                    // shown together for a non-empty value and hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll offset, since it is
                            // the last section. The scroll is posted so it runs after the dialog
                            // lays out, when the content has a height to scroll within.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Captured in a final local, so the callbacks below report on this item even if
                // the field changes later.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are looked up with StreamInfoTask; assets and other files read
                    // their tags instead.
                    if (item.type.isLiveStream()) {
                        // A stream URL that differs from lastBad7Html is fetched. The URL that
                        // failed last time skips the network and is shown with empty metadata,
                        // which leaves the status section blank.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
                                @Override
                                public final void onMetadata(final TrackMetadata2 metadata) {
                                    // showTrackInfo clears the task state and posts the switch
                                    // between dialogs to the handler.
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public final void onError(final String streamUrl, final int code) {
                                    // Remember a stream whose status page gave no usable metadata
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                                        lastBad7Html = streamUrl;
                                }
                            };
                            // The task is stored in trackInfoTask before execute, so a cancel from
                            // the progress dialog can reach it.
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, TrackMetadata2.empty());
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Shared by the asset and file tasks; both report through
                        // onMetadataLoaded.
                        final MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                // Runs on the UI thread. The file's tags fill artist, album and
                                // year; without tags they stay empty.
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = (metadata != null ? metadata.artist : "");
                                trackInfoAlbum = (metadata != null ? metadata.album : "");
                                trackInfoYear = (metadata != null ? metadata.year : "");
                                // Files have no stream status, so that section is emptied and
                                // hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Bundled assets are opened through the AssetManager, prefixed by the
                        // playlist folder when one is set. For example, folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                final String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;
                                // openFd throws when the asset can't be opened as a file
                                // descriptor, for example when it is stored compressed; the catch
                                // below handles that case.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                // The failure path clears the task and the pending item, then
                                // posts the dialog removal and the error toast so they run after
                                // this prepare call returns.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio193269.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            // Anything that isn't an asset goes to FileInfoTask by its uri.
                            final FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog
                    // closes right away and the user is told so.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio193269.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Logged so the case with no item shows up in analytics.
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }
    @Override
    public void onClick(final View view) {
        // Click handler for the controls bar. Play, pause and stop need the bound service; prev
        // and next fall back to moving the local selection.
        if (view == null)
            return;
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist. The request goes through startService
            // with an explicit component, so the service keeps running after this screen unbinds.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resets the service's start position field to 0 before each play request.
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = getEventName();
                final String activityTitle = getString(R.string.Audio193269_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193269");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are forwarded even when the service is playing another playlist,
                // unlike prev and next.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, prev goes to the service. Otherwise only the
            // local selection moves, and the rows redraw to show it.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Same split as prev; the MANUAL reason tells Playlist that the step comes
                    // from the user.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Only two states: SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL
            // again. The toast announces the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Looks the view up lazily and keeps it cached, so a layout without the view costs one lookup
     * per call.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    private void setTotalTime(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    /**
     * Ticks the seek bar and the elapsed time from the service once a second. It reposts itself
     * only while the service is playing, so pausing or stopping ends the loop. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private void updateMusicControls() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls only for this playlist; otherwise the else branch below resets the
            // whole bar.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values and seekTo use the
                    // service's position unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no title, or the no_track placeholder. An error message or
                    // the current title isn't overwritten on each refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);
                // Only user drags seek, and only while this playlist plays; the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) { }
                });
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Nothing from this screen is playing, so seeking is disabled, the times are
                // zeroed, the no_track title is shown, the blink stops, and the rows redraw so
                // none looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause appears only when the service is playing this screen's playlist; exactly one of
        // the two buttons is visible.
        final boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Each blinker tick toggles the elapsed time between visible and invisible to mark a paused
     * track; blinkVisible holds the state for the next tick.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Started when playback pauses; resetBlink stops it.
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }
    private void resetBlink() {
        // Stops the blink and forces the time back to visible, so it never stays hidden after a
        // pause ends. Does nothing until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Writes statusText first, so the title is saved across recreation and the no_track
     * comparisons elsewhere see the current text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    private void updateModeIndicators() {
        // Redraws both indicators from the effective modes, which read preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    @Override
    protected void onRestart() {
        // On return from the stopped state, an expanded playlist is expanded again and a saved one
        // is reloaded with a one-day maximum age. Any other status leaves the list as it is, and
        // fixed playlists need nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio193269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    public void onStart() {
        // Binds both services once per start, registers any of the three local receivers that
        // aren't registered, then refreshes the controls. The service usually isn't connected yet,
        // so the bar shows idle until onServiceConnected refreshes it again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the START action intent
            // serves as the binding intent.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts go through LocalBroadcastManager, so only senders in this
            // process reach the receiver.
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, which setSound starts.
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Replies to the load, expand and save requests sent to the playlist manager.
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so it normally draws the idle bar.
        updateMusicControls();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onPause() {
        // Stores the list scroll position, plus the playlist's state and current track, so
        // restoreListPosition can scroll back later.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are written out when leaving the screen, unless the manager is
        // already saving.
        if (playlistExpandable) {
            if (!Audio193269_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        // Stops cache reconciliation; its loop checks isCancelled on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Captured before serviceBinding is cleared. The cache service was bound in the same
        // onStart, so it must be unbound too, even if its connect callback hasn't arrived and
        // cacheBound is still false.
        boolean bindsMade = serviceBinding;
        // Unbinds only after a bind was made, since unbindService throws for a connection that was
        // never bound.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        // Views are dropped so the next start finds them again, after the service state may have
        // changed.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        stopRefreshSpinner();
    }
    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch and stops the blink timer before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    private void fillTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Compares by reference with TrackMetadata2.empty(); anything else counts as real stream
        // data. Example: title "Radio" with song "Hymn" becomes "Radio", two line separators, then
        // "Hymn". The status block lists online or offline, current and unique listeners, peak,
        // maximum and bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            final String crlf = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + crlf + crlf + metadata.getSongTitle()) : item.title;
            trackInfoShoutcast = getString(((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + crlf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + crlf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + crlf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + crlf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year, so those sections are hidden; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // May be called from a task callback, so only the fields are cleared here and all dialog
        // work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog, fills the fields, and opens the info dialog
                    // scrolled to the top.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    final String uri = item.uri;
                    final String urlValidity = (isNewBadHtml(uri) ? "Valid 7.html" : "Invalid 7.html");
                    Analytics.logDetail("Audio", "Show Track Info", urlValidity);
                }
            });
        }
    }
    /**
     * True only for a non-null uri that differs from lastBad7Html. While lastBad7Html is null, any
     * non-null uri counts; a null uri always gives false.
     */
    private boolean isNewBadHtml(final String uri) {
        boolean newBadHtml = false;
        if (uri != null) {
            if (!uri.equals(lastBad7Html))
                newBadHtml = true;
        }
        return newBadHtml;
    }
    private boolean cachedFileExists(final String path) {
        // Needs the bound cache service to turn a cached file name into a path. Without it, or for
        // a null or empty name, the file counts as absent.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }
    /**
     * Builds the share text "listening to" for an item. Title "T" with artist "C", year
     * "X" and public URL "u" gives "T (C, X) u". An untitled item uses its source. A null item
     * yields an empty string.
     */
    private String formatNowPlaying(final AudioItem item) {
        // Returned unchanged for an untitled item whose uri is also missing or empty.
        String songName = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                songName = title;
                // The three flags test artist, album and year, in that order.
                final boolean hasComposer = (item.artist != null && item.artist.length() > 0);
                final boolean hasSoloist = (item.album != null && item.album.length() > 0);
                final boolean hasContributor = (item.year != null && item.year.length() > 0);
                if (hasComposer || hasSoloist || hasContributor) {
                    String detail = " (";
                    boolean needsSeparator = false;
                    if (hasComposer) {
                        detail += item.artist;
                        needsSeparator = true;
                    }
                    if (hasSoloist) {
                        if (needsSeparator) {
                            detail += ", ";
                        }
                        // Set before the album is appended, so a following year gets its
                        // comma.
                        needsSeparator = true;
                        detail += item.album;
                    }
                    if (hasContributor) {
                        if (needsSeparator) {
                            detail += ", ";
                        }
                        detail += item.year;
                    }
                    songName += detail + ")";
                }
                if (item.hasShareableUrl())
                {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    songName = item.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can fall back.
        return songName.length() > 0 ? getString(R.string.listening_to, songName) : songName;
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is remembered for the spinner helpers, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                toggleRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base class helper.
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Runs each time the menu opens and checks the radio entries that match the effective shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        {
            final MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    final Playlist.ShuffleMode mode = getShuffleMode();
                    final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    final MenuItem modeItem = subMenu.findItem(id);
                    if (modeItem != null)
                        modeItem.setChecked(true);
                }
            }
        }
        {
            final MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    final Playlist.RepeatMode mode = getRepeatMode();
                    int id = R.id.repeat_mode_off;
                    if (mode == Playlist.RepeatMode.ONE_TRACK)
                        id = R.id.repeat_mode_single;
                    else if (mode == Playlist.RepeatMode.ALL_TRACKS)
                        id = R.id.repeat_mode_all;
                    final MenuItem modeItem = subMenu.findItem(id);
                    if (modeItem != null)
                        modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win. The playlist, the service and OFF are consulted only when no
        // preferences object is available.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        // A missing key yields OFF. The stored text is an enum name written by setRepeatMode, and
        // valueOf throws for any other string.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        // Same scheme under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for handled entries. The rest go to the base class, including the shuffle
        // entries and the repeat entries when there is no playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text comes from the first source that yields something. First is the
                // prepared service's now-playing text (unless it is the no_track placeholder) plus
                // the current item's shareable URL. Next is the selected playlist item through
                // formatNowPlaying. Last is the label for lastTrackIndex.
                String playingText = "";
                final AudioService audioService = this.audioService;
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        playingText = getString(R.string.listening_to, title);
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    final String title = TrackLabels.getLabel(this, lastTrackIndex);
                    playingText = getString(R.string.listening_to, title);
                }
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Stores the scroll position first, then has the manager rebuild the playlist; the
                // spinner runs until it answers.
                saveListPosition();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityTitle = getString(R.string.Audio193269_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193269");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop counts as handled even without a service.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On return from the write-settings screen: if writing is now allowed and a request is
        // pending, the flow moves on to the storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            final boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestWritePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean canWriteSettings() {
        // Android 6.0 (API 23) and later need the user's write-settings grant; earlier versions
        // allow the write.
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // The request code is the sound kind chosen in onContextItemSelected, so 1, 2 and 3 map to
        // ringtone, notification and alarm. An empty result array counts as a denial. The pending
        // request is cleared afterwards in every case.
        switch (requestCode) {
            case WRITE_RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Stores the request, then asks the user to open the system write-settings screen for this
        // package. Its result returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    // Any other button falls through to the negative case and drops the request;
                    // cancelling does the same.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    private void requestWritePermission(final int ringtoneType, final int trackIndex) {
        // Second step of the sound flow. Without storage permission it asks for it, first
        // explaining why when the system suggests a rationale. The answer arrives in
        // onRequestPermissionsResult with the sound kind as request code. With the permission
        // already granted, it sets the sound at once and clears the pending request.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message;
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio193269.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
            }
        } else {
            // Maps the request-code constants to RingtoneManager types; any other value sets
            // nothing.
            switch (ringtoneType) {
                default:
                    break;
                case WRITE_RINGTONE_REQUEST_CODE: {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case WRITE_NOTIFICATION_SOUND_REQUEST_CODE: {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case WRITE_ALARM_SOUND_REQUEST_CODE: {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Expects a RingtoneManager type, not a request code, and throws IllegalArgumentException for
     * anything else.
     */
    private String soundTypeName(final int ringtoneType) {
        final String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return type;
    }
    private static boolean isExternalStorageMounted() {
        // True only for storage mounted read-write; read-only media and unmounted states count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private void setSound(final int trackIndex, final int ringtoneType) {
        // Checks run in order: writable external storage, a playlist, a valid index, an item that
        // isn't a live stream, and, for ringtones only, a phone. Each failure gets its own toast.
        // Success hands the item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button code; a back press
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private void showToast(final String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE takes the accent tint and keeps the current drawable; every other mode resets
        // the icon and takes the indicator tint.
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor = indicatorColor;
            switch (shuffleMode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        // The local playlist takes the mode first and is reshuffled when shuffling is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        // The service's own playlist gets the same mode. When shuffle is turned on, it is
        // reshuffled only if there is no local playlist or hasSameOrder reports that its order
        // differs from the local one, so a list already in the local order isn't shuffled again.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved with commit, which writes synchronously, so the next getShuffleMode already reads
        // the new mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the accent
        // tint, OFF with the indicator tint.
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor = indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // Unlike shuffle, the service receives the mode through its own setter rather than on its
        // playlist; the local playlist, the indicator and the preferences follow.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces the local
     * one and is attached to the service. A load that finds nothing starts an expansion, and an
     * expansion error stops the spinner. The new playlist comes from the manager's static last
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or holds the old version of this one, meaning the service should
                // follow the new list.
                final boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap, so the fallback path in getRepeatMode and getShuffleMode
                // still sees the old playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio193269_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list before the
                    // adapter redraws.
                    attachPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Written back through the manager straight after loading.
                    savePlaylist();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateMusicControls();
                    // A paused track of this playlist starts blinking again under the new
                    // controls.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio193269_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING needs action here,
                // since it would otherwise leave a spinner running.
                final String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Hands target to the service while keeping the service's current track selected in it. If the
     * service holds another playlist, neither identical to the local field nor isSamePlaylist with
     * target, it returns early and the service keeps its list. Otherwise the index comes from the
     * service's list if it still points at the current item, else from a search of target by item
     * and then by uri. Example: uri "u" at index 3 in the old list and at 5 in the new one selects
     * 5.
     */
    private void attachPlaylist(final Playlist target) {
        if (audioService != null && target != null) {
            final Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                if (!existing.isIdentical(playlist)) {
                    if (!existing.isSamePlaylist(target))
                        return;
                    int selectedIndex = existing.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(existing.getItem(selectedIndex), audioService.getCurrentItem())) {
                        final AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            selectedIndex = target.indexOf(selectedItem);
                            if (selectedIndex == -1) {
                                selectedIndex = target.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (target.isValidIndex(selectedIndex)) {
                        target.setCurrentIndex(selectedIndex);
                    }
                }
                // The new list also takes the service's playback state, which saveListPosition
                // later stores.
                target.playerState = audioService.getState();
            }
            // With no existing service playlist, the target is attached directly without index
            // recovery.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }
    /**
     * Handles playback broadcasts and ignores all of them unless the service plays this screen's
     * playlist, so another screen's playback can't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, the pause button shows at once and the seek bar and
                        // time reset, before any audio plays.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped track blanks the title, but the no_track placeholder stays in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        // Playing rebuilds the whole bar, which also restarts the progress loop.
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, so their playing markers follow.
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // stopped is blanked when a real title is showing, matching the Stopped case.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                // Error messages take the title slot.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    /**
     * Brings the cache service's records for this playlist in line with the files on disk and with
     * playback, off the UI thread; the rows redraw only when a record changed. It reaches the
     * screen's state through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio193269 activity;
        @Override
        protected final Boolean doInBackground(final Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                // With keepFiles, cached files count only while caching is enabled. With
                // resumeQueued, queued downloads restart only when auto-download is on.
                final boolean keepFiles = CachePreferences.isCacheEnabled();
                final boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item doesn't matter,
                    // since isCurrent is only used together with isThisPlaylist.
                    final AudioItem current = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cache = activity.cacheService.getItem(uri);
                                if (cache.downloaded) {
                                    // A record marked downloaded loses the flag when caching is
                                    // off or its file is gone.
                                    if (!(keepFiles && activity.cachedFileExists(cache.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file exists and caching is on; otherwise the
                                    // state is reset to NONE.
                                    if (keepFiles && activity.cachedFileExists(cache.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cache.state;
                                // Queued items restart only when auto-download is on and the item
                                // is downloadable and not a live stream.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
                                    // A record still marked playing or streaming that isn't the
                                    // service's current item of this playlist is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service, even when no cache record was found above.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, and play states are
                    // left alone.
                    final int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cache = activity.cacheService.getItem(uri);
                                if (cache.downloaded) {
                                    if (!(keepFiles && activity.cachedFileExists(cache.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cache.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Cancelled runs and runs with no change skip the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The controls refresh first, then the blink for a paused track is restored.
            updateMusicControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service holding a non-empty version of this playlist wins: the screen and its
                // adapter switch to the service's instance, so both work on one object. A service
                // with no playlist or an empty one takes this one instead. A service busy with a
                // different playlist is left alone. Auto-resume is turned off in both adopting
                // cases.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist. Either way the auto-play index is used
                    // only once.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistNeedsLoad = false;
                } else if (playlistNeedsLoad) {
                    playTrackAt(0);
                    playlistNeedsLoad = false;
                }
            }
            updateModeIndicators();
        }
        // Only the flag drops. audioService keeps the old reference, so later calls still go
        // through it until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Selects the shared audio_cache.dat file first, then passes this screen's own
            // Audio193269_cache.dat to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193269_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            trackInfoSource = null;
        }
    };
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        final String event = getEventName();
        final String activity = getString(R.string.Audio193269_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193269");
    }
    private void playTrackAt(final int position) {
        // Selects the row locally first, then reads the item from the adapter, which must be a
        // PlaylistAdapter. Without an item or a bound service nothing plays, although the local
        // selection has already moved.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio193269.this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                startService(intent);
                // Forgets the title view so the next refresh looks it up again.
                trackTitleView = null;
                // If the connection has dropped, binding again with the play intent restores
                // audioService, and onServiceConnected refreshes the controls; otherwise they
                // refresh now.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else
                    updateMusicControls();
            }
        }
    }
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id the row, which onContextItemSelected decodes. For example, row 4's share
        // entry is group 4, id 4. Invalid rows get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    private SharedPreferences getPrefs() {
        // One preferences file opened by name, so the shuffle and repeat modes carry over to any
        // screen that opens the same file. It is separate from the getPreferences file that holds
        // the scroll position.
        final SharedPreferences prefs = getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
        return prefs;
    }
    private void expandPlaylist() {
        // Seeds the manager, through the static setLastPlaylist, with an empty playlist carrying
        // this screen's name, id and modes. It then asks the manager to fill that list from the
        // four resource arrays and save it to Audio193269_playlist.json. The spinner started here
        // stops on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING status.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193269_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193269/playlist_26";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193269_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193269_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193269_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193269_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193269_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193269_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        toggleRefreshSpinner();
    }
    private void savePlaylist() {
        // The playlist is handed over statically before the SAVE request goes out, so the manager
        // saves this list.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193269.PlaylistManager.action.SAVE", null, Audio193269.this, Audio193269_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193269_playlist.json");
        Audio193269_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    private void loadPlaylist(final long maxAgeMillis) {
        // The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
        // expansion.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193269.PlaylistManager.action.LOAD", null, Audio193269.this, Audio193269_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193269_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    private void refreshAdapter() {
        // Installs or updates the adapter, restores the scroll position, then handles a pending
        // auto-play or first-track request if the service is already bound. onServiceConnected
        // does the same, so whichever of the playlist and the service arrives second starts
        // playback.
        if (recyclerView == null)
            return;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // Created once, with this activity as context, click listener and context menu
            // creator.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193269);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean isSameList = false;
                // Pending auto-play runs when the service is stopped, or paused on another
                // playlist; the index is used up either way.
                if (autoPlayTrack >= 0) {
                    final Playlist serviceList = audioService.getPlaylist();
                    isSameList = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        final int trackIndex = autoPlayTrack;
                        playTrackAt(trackIndex);
                    }
                    autoPlayTrack = -1;
                } else if (playlistNeedsLoad) {
                    final Playlist serviceList = audioService.getPlaylist();
                    isSameList = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrackAt(0);
                    }
                } else
                    return;
                // Reached only after one of the two requests ran. With neither pending, the method
                // has already returned and the flag stays as it was.
                playlistNeedsLoad = false;
            }
        }
    }
    private void restoreListPosition() {
        // getPreferences is private to this activity class; the saved row defaults to 0, the top
        // of the list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, as when no row is fully visible,
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state name and current index go into the same
                        // commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row index travels in the item id and the action in the group id, as set by the
        // context menu creator; id -1 goes to the base class.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        boolean logPlay = false;
        Intent serviceIntent = null;
        switch (item.getGroupId()) {
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Two-step flow: without the write-settings grant the user is first sent to
                    // the settings screen, and only after that asked for storage permission.
                    final boolean hasWritePermission = canWriteSettings();
                    if (hasWritePermission)
                        requestWritePermission(WRITE_RINGTONE_REQUEST_CODE, position);
                    else
                        requestSettingsPermission(WRITE_RINGTONE_REQUEST_CODE, position);
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    final boolean hasWritePermission = canWriteSettings();
                    if (hasWritePermission)
                        requestWritePermission(WRITE_NOTIFICATION_SOUND_REQUEST_CODE, position);
                    else
                        requestSettingsPermission(WRITE_NOTIFICATION_SOUND_REQUEST_CODE, position);
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    final boolean hasWritePermission = canWriteSettings();
                    if (hasWritePermission)
                        requestWritePermission(WRITE_ALARM_SOUND_REQUEST_CODE, position);
                    else
                        requestSettingsPermission(WRITE_ALARM_SOUND_REQUEST_CODE, position);
                }
                break;
            }
            case 4: { // share
                if (shareContextEnabled) {
                    // Shares the long-pressed row's text. When formatNowPlaying gives nothing, the
                    // fallback label uses lastTrackIndex rather than this row.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String playingText = formatNowPlaying(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stashes the item; showing the progress dialog makes onPrepareDialog
                        // start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: { // play from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable files qualify; live streams can't be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // matching PendingIntent is returned unchanged, so a reused code could
                        // deliver an older play request's extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;

                        // The play request carries the row, player type 0, the playlist id, the
                        // manager's action prefix, the title when present, and a nested
                        // PendingIntent that loads the saved playlist file.
                        final Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193269_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);

                        final Intent loadIntent = Audio193269_PlaylistManager.createLoadIntent(this, "Audio193269_playlist.json");
                        final PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        final PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // A bound cache service downloads directly and fires the play request
                            // afterwards. Otherwise the request goes to a newly started cache
                            // service as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, playIntentPending);
                            else {
                                final Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download is sent as an intent that is
                        // started after the switch.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: { // play item
                playTrackAt(position);
                logPlay = true;
                break;
            }
            case 16: { // pause item
                // Pause, stop and restart act only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null) {
                    final boolean selectedTrackMatches = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (selectedTrackMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, Audio193269.this, audioService.getClass());
                    }
                }
                break;
            }
            case 17: { // stop item
                if (audioService != null && playlist != null) {
                    final boolean selectedTrackMatches = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (selectedTrackMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, Audio193269.this, audioService.getClass());
                    }
                }
                break;
            }
            case 18: { // restart item
                if (audioService != null && playlist != null) {
                    // Restart seeks to 0 for the playing row and zeroes its stored progress. Other
                    // rows only have their stored progress zeroed, which needs the cache service.
                    boolean restarted = false;
                    final boolean selectedTrackMatches = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (selectedTrackMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        restarted = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: { // delete cached
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service, the deletion goes out as a DELETE intent.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Cases that built an intent instead of calling a bound service start it here.
        if (serviceIntent != null)
            startService(serviceIntent);
        if (logPlay) {
            final String eventName = getEventName();
            final String activityTitle = getString(R.string.Audio193269_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193269");
        }
        // Every known group reports the item as handled, even when nothing was done.
        return true;
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
        }
    }
}
