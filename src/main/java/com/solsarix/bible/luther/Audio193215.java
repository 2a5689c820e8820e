/*
 * Drives a music-player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to AudioService as intents, while reading
 * the service's state through a bound reference. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes all of it, so audioService and
 * cacheService can hold stale references or be null outside that window. Expandable playlists are
 * loaded, expanded and saved through Audio193215_PlaylistManager. Its broadcasts replace the
 * playlist field and merge it with the service's copy, and refreshPlaylistView then redraws the
 * list and runs any deferred auto-play. Shuffle and repeat choices are written to shared
 * preferences and read back from there on every query. A per-row context menu offers track info,
 * sharing, system sounds and cache actions, with permission prompts chained through fields that
 * survive the round trip to the system screens.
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

public class Audio193215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so all instances share one gate; shouldShowAds asks it with the key "none" each time
     * ads are considered.
     */
    private static AndromoActivity.AdGate settingsHelper = new AndromoActivity.AdGate();
    private static boolean enabled = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * startRefreshAnimation sets it when refreshMenuItem is null, and onCreateOptionsMenu replays
     * it once the item is found. Saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes the item otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Any running sync pass is cancelled and cleared in onStop, so no pass outlives the visible
     * period.
     */
    private The193215CacheSyncTask cacheTask;
    /**
     * Contents of the track-info dialog (id 2). They are saved in onSaveInstanceState and restored
     * in onCreate so the dialog can be rebuilt after rotation, and onPrepareDialog hides every
     * section whose text is null or empty. trackInfoScrollY is the description's scroll offset,
     * restored with a posted scrollTo.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
           trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. When a restored bundle holds
     * one, onCreate treats track info as pending, which lifts the cache age limit on the playlist
     * load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Stream URL whose page the last StreamInfoTask reported as missing or unusable;
     * isNewTrackInfo compares against it so that stream is not queried again. Persisted under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than being
     * built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;

    private PendingTask nowPlayingTask;
    /**
     * Passed to TrackLabels.getLabel to build the last-resort share text when neither the service
     * nor the playlist yields one.
     */
    int trackIndex = -1;
    /**
     * Hold a pending system-sound request across the WRITE_SETTINGS screen and the storage
     * permission prompt: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * index. -1 means nothing pending; they are reset once the request is granted, refused or
     * cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences before the services are bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Asks refreshPlaylistView or onServiceConnected to start row 0 once both a playlist and the
     * service exist; cleared after that attempt.
     */
    private boolean playFirstTrackPending;
    /**
     * Last text put into the title view, kept even when the view is not found yet. It survives
     * recreation through the bundle, and updatePlayerUi and the receivers compare it with the
     * no_track placeholder.
     */
    private String statusText;
    /**
     * Both colors start at the same constant and are replaced by applyThemeColors;
     * musicControlsColor is set from applyColors.
     */
    private int musicControlsColor, activeColor = -536870913,
                inactiveColor = -536870913;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache connection; onStop unbinds when it is set or when a bind was requested in
     * the same start.
     */
    private boolean cacheServiceBound;
    /**
     * One Toast reused for shuffle and repeat messages, so a new message replaces the text of the
     * visible toast instead of queuing another.
     */
    private Toast statusToast = null;
    private AudioService audioService;
    /**
     * bindRequested blocks a second bindService between the request and onServiceConnected; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Feature switches checked both when onCreateItemContextMenu adds entries and again in
     * onContextItemSelected; ringtone, notification and alarm are off, sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper; the track-info code uses it to touch dialogs and toasts from task
     * callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Blink phase: true means the next tick shows the elapsed time, false means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the elapsed-time text flash while playback is paused. Started when the service reports
     * Paused, stopped by stopBlinking, which also forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Shows the view if the previous tick hid it and hides it otherwise, then flips
                // the flag, so consecutive ticks alternate.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track to start once both playlist and service are ready, taken from the AutoPlayTrack extra
     * or the saved bundle; reset to -1 after one attempt so it fires at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Polls the service once a second while playing and reposts itself. The loop ends on its own
     * as soon as isPlaying returns false; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 marks an unknown position; the else branch shows 0:00 instead of
                    // formatting it.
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

                    // Reposting only while playing stops the loop when playback pauses or stops.
                    if (audioService.isPlaying())
                    {
                        // Posted through the seekBar field; once onStop clears that field, the
                        // next run neither updates nor reposts, which ends the loop.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193215_activity_title);
    }

    /**
     * Ads appear only when the shared gate reports enabled for the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return settingsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        // Base ads first, then the banner is placed in contentAdLayout.
        super.loadAds();

        LinearLayout layout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, layout);
    }

    /**
     * A toolbar value other than -1 becomes the background color of the controls bar; the activity
     * value goes to applyThemeColors, where -1 means derive the color from the theme.
     */
    @Override
    protected final void applyColors(int toolbarThemeID, int activityThemeID)
    {
        if (toolbarThemeID != -1)
        {
            musicControlsColor = toolbarThemeID;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(activityThemeID);
    }

    /**
     * Order matters here: the controls stub is inflated before buttons are looked up, restored
     * state is read before the playlist is loaded, and the playlist is either requested from the
     * manager or built at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only; the same manager registers and unregisters the receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193215_activity_title);

        // The controls bar arrives as a ViewStub; inflating it before the lookups below is what
        // makes play, pause, prev and the rest findable. With no inflated id, the inflated layout
        // keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields the first time they are found;
        // updatePlayPauseButtons repeats the same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Rows are bound later, when refreshPlaylistView attaches a PlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // A dialog that was open or a fetch that was under way both count as pending track info;
        // onCreate uses that flag to lift the one-day age limit on the playlist load.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing, which puts the description back at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before any service connection can supply one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh spinner and action flags come back from the bundle so onCreateOptionsMenu
            // builds the same menu as before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // After recreation the saved value wins over the launching intent; since autoPlayIndex
            // is -1 once used, a track that was already auto-started is not started a second time
            // on rotation.
            autoPlayIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        // First-track play is not requested by default; only autoPlayIndex can start playback
        // without a tap.
        playFirstTrackPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist later, so only the flags are prepared in the else branch.
        if (!Audio193215_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded from Audio193215_playlist.json by the manager
            // service; the rest are built directly from the string arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193215_track_types,
                    R.array.Audio193215_track_files);

            if (playlistExpandable)
            {
                // The refresh action exists only for expandable playlists.
                needRefreshAction = true;
                // Skip the cache age limit while track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Builds the playlist synchronously from the four resource arrays, applying the
                // stored shuffle and repeat modes before the adapter sees it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193215/playlist_17";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio193215_track_files,
                        R.array.Audio193215_track_titles, R.array.Audio193215_track_descriptions,
                        R.array.Audio193215_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // builder.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter and handles any deferred auto-play now that the playlist
                // exists.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags come from the resource arrays; after recreation they were
            // restored from the bundle above.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio193215_track_types, R.array.Audio193215_track_files);

            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio193215_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation recorded at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Handles the return from the system WRITE_SETTINGS screen (request code 50, set by
     * requestWriteSettingsPermission) before the base class sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; the grant is checked directly with canWriteSettings.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // When the setting was granted and a request is still remembered, it moves on to
                // the storage permission step.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                // Without the setting the remembered request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists there is
     * no item, so the wish is stored in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending wish, so a later menu
     * creation won't restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Starts one row. The activity's playlist moves to that row, is handed to the service, and a
     * play intent with the index goes out through startService. Nothing is sent when the adapter
     * has no item at that position or no service reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set on our playlist first, so the service receives a playlist already
            // pointing at the chosen row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // Both an item and a service reference are needed; a tap before the first connection does
        // nothing.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Playback starts at 0 with auto-resume off, so a remembered position is not applied
            // to this start.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);

            startService(audioIntent);

            // Dropping the cached title view makes updatePlayerUi treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;

            // Binding again, flagged by bindRequested, lets onServiceConnected refresh the
            // controls; an existing binding refreshes them directly.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the controls bar from the service. When the service holds this screen's playlist,
     * the bar is enabled and scaled to the duration, and the progress loop starts if playing;
     * otherwise the bar resets to 0:00 with the placeholder title.
     */
    private void updatePlayerUi()
    {
        // Looked up anew each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Also false while no service is known, which sends this call to the reset branch.
            boolean playlistIsPlaying = isCurrentPlaylistPlaying();

            if (audioService != null && playlistIsPlaying)
            {
                seekBar.setEnabled(true);

                // Duration and position are only read once the player is prepared; before that the
                // bar stays at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view isn't cached, no text is stored, or
                    // the placeholder is showing, so other text such as a service error is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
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

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; for example 125000 formats through
                    // TimeFormatter instead.
                    String duration_s = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(duration_s);

                    if (audioService.isPlaying())
                    {
                        // Starts the progress loop one second from now.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only moves made by the user are acted on; the seek itself happens only
                        // when our playlist is in the service, while the time label follows the
                        // thumb in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play and pause visibility follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Another playlist or no service: the bar is disabled and cleared, and blinking
                // stops so the placeholder time stays visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops the paused blink and leaves the time text visible.
                stopBlinking();

                // Refresh the track list icon (could be playing or paused)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Chooses the colors for the controls bar. The active color comes from the argument or, when
     * it is -1, from the text color of the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0, the earlier activeColor stays.
     */
    private void applyThemeColors(int activityThemeID)
    {
        if (activityThemeID == -1)
        {
            int defaultActiveColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultActiveColor != 0)
            {
                activityThemeID = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultActiveColor));
                activeColor = activityThemeID;
            }
        }
        else
        {
            activeColor = activityThemeID;
        }

        // Start from the active color so the inactive one has a value even without a toolbar
        // theme.
        inactiveColor = activeColor;

        int defaultInactiveColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultInactiveColor != 0)
        {
            // The inactive color is a secondary color derived from the toolbar theme and the
            // active color; it tints shuffle and repeat when they are off.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultInactiveColor), activeColor);
        }

        // SRC_IN filters keep each icon's shape and replace its pixels with the chosen color.
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Shuffle button state. SHUFFLE keeps the current drawable and tints it with the active color;
     * SEQUENTIAL and any other mode reset to the shuffle drawable tinted with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it and
     * updates the button. The write under PLAYLIST_MODE matters because getShuffleMode reads
     * preferences first, so without it the previous mode would come back on the next query.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Reshuffled at once so our order is final before the service copy is compared with it
            // below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Null when no service reference exists or the service holds no playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is reshuffled only when hasSameOrder says its order differs from
            // ours. This keeps the two from being shuffled a second time into different orders.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // The button reflects the mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // commit writes synchronously, so a later getShuffleMode in the same call chain
                // already sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Null or empty messages, as the menu handlers pass, change the mode silently.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat button state. OFF and unknown modes show the plain repeat icon with the inactive
     * color, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS shows the plain icon with
     * the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                // The closing SRC_IN filter is the one left in place for every mode.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and our playlist, stores it under REPEAT_MODE, which
     * getRepeatMode reads first, and updates the button.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter, while our playlist's field is written
        // directly.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows non-empty text in the shared toast, creating it on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; later calls only swap the text and show it again.
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Builds the options menu. Share is pinned to the action bar when enabled and removed
     * otherwise; refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean returnValue;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping the item reference lets a spinner requested before the menu existed
        // (refreshSpinning) start now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items through the same inflater and decides the return
        // value.
        returnValue = super.createOptionsMenu(inflater, menu);
        return returnValue;
    }

    /**
     * Checks the submenu entries that match the stored modes every time the menu opens, so changes
     * made with the on-screen buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Starts at repeat_mode_off so an unlisted mode still checks an entry.
                int repeatModeID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        repeatModeID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(repeatModeID);
                if (item != null)
                    item.setChecked(true);
            }
        }

        boolean returnValue = super.onPrepareOptionsMenu(menu);
        return returnValue;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is true and the
     * service holds this screen's playlist, so another playlist playing in the service leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean dontShowPlayButton, dontShowPauseButton;

        // For example isPlaying true while the service plays another screen's list gives play
        // visible, pause hidden.
        if (isPlaying && isCurrentPlaylistPlaying())
        {
            dontShowPlayButton = true;
            dontShowPauseButton = false;
        }
        else
        {
            dontShowPlayButton = false;
            dontShowPauseButton = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (dontShowPlayButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (dontShowPauseButton)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service is known and its playlist matches ours by isSamePlaylist, whatever the
     * playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only once the time view has been found; forcing it visible undoes a hidden blink phase.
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
     * Handles the options menu. A result of true consumes the item; false also passes it to the
     * base class, which happens for unknown ids, for repeat choices without a playlist and for
     * both shuffle choices.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistView can scroll back to it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                {
                    getEventPrefix();
                    getString(R.string.Audio193215_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio193215");
                }
                Analytics.logDetail("Audio", "Refresh", null);
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The share text prefers what the service plays: the listening_to text for its
            // now-playing title, then the item's URL when it is shareable. Without a prepared
            // player the selected row of our playlist is described instead.
            case R.id.share:
            {
                String shareInfo = "";

                // isPrepared guards getNowPlayingText and getCurrentItem, so an idle service falls
                // through to the playlist branch.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        shareInfo = getString(R.string.listening_to, title);

                    AudioItem nowPlayingSong = audioService.getCurrentItem();

                    if (nowPlayingSong != null && nowPlayingSong.hasShareableUrl())
                    {
                        if (shareInfo.length() > 0)
                            shareInfo += " ";
                        shareInfo += nowPlayingSong.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareInfo = describeTrack(playlist.getCurrentItem());

                // Last resort: the label that TrackLabels gives for trackIndex, wrapped in the
                // listening_to text.
                if (shareInfo.length() == 0)
                    shareInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));

                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);

                {
                    startActivity(sendIntent);
                }
            }
            break;

            // Repeat choices need a playlist; without one the item is handed to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            // Shuffle choices work without a playlist and still return false, so the base class
            // handles the item after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Let the base class handle the item as well
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Let the base class handle the item as well
                result = false;
                break;

            // Stop is sent as an intent to whatever service class the bound reference reports.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        // Items not consumed here go to the base class.
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A URL counts as new unless it equals the one recorded in lastBadHtml; null never counts as
     * new.
     */
    private boolean isNewTrackInfo(String htmlText)
    {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Saves everything onCreate reads back, including autoPlayIndex, which is -1 once used, so
     * rotation does not repeat an auto-start.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayIndex);

        // Written only when a fetch is under way; onCreate treats its presence as pending track
        // info.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll offset is read only while the dialog shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track-info texts are saved even when the dialog is closed, so they are ready if it
        // reopens.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and menu flags, so onCreate can rebuild the same menu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the services once per start, registers the three local receivers if they are not
     * registered yet, then refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is reread on every start, before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind if onStart runs before the first connection
        // arrives.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // PLAYER_TYPE extra travel in the bind intent.
            Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls the fields after
        // unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Playback broadcasts: state, now-playing text, position, track change and error.
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Broadcasts from the ringtone service.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the new connection arrives this works with whatever audioService already holds;
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync pass, unbinds both services,
     * unregisters the receivers, drops cached views and stops the blinker and spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the same file are not
        // started.
        if (playlistExpandable && !Audio193215_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Captured before bindRequested is cleared, so the cache connection, bound in the same
        // onStart step, is unbound too when its callback has not arrived yet.
        boolean bindsMade = bindRequested;
        if (serviceBound || bindsMade)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheServiceBound is cleared here, while cacheService itself keeps its last reference.
        if (cacheServiceBound || bindsMade)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistered so broadcasts arriving while stopped don't touch detached views.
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

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again; progressUpdater also stops once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinker again after the next bind if playback is paused.
        if (blinker != null)
            blinker.stop();
        // Makes the time text visible again in case the blinker left it hidden.
        stopBlinking();

        // Collapses the spinner; onCreate starts it again while an expansion is still running.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch so its callback does not open dialogs on a finishing
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clearing the references keeps late callbacks from using them.
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the background refreshes an expandable playlist according to the manager's
     * recorded status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable playlists were built in onCreate and need nothing here.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193215_PlaylistManager.readStatus(this);

            // An expanded playlist is expanded again; a saved one is reloaded when not older than
            // one day.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons. Play hands our playlist to the service and starts its
     * current row; pause and stop go to the service as intents. Previous and next go to the
     * service only when it holds our playlist; otherwise they move the selection in our playlist
     * and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the service this screen's playlist, taking over from
                    // whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the index defaults to 0.
                    audioIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                    // Sent with startService so playback continues after the activity unbinds.
                    this.startService(audioIntent);

                    {
                        getEventPrefix();
                        getString(R.string.Audio193215_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193215");
                    }
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds another playlist, the buttons only move our own selection
                // and nothing starts playing.
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                else
                {
                    // The adapter redraw shows the new selection.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: service when it holds our list, local selection
                // otherwise.
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and names the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Lazy lookup, repeated until the view exists.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Same lazy lookup for the elapsed time; stopBlinking and the blinker also rely on this field.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // being recreated.
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the spinner shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity won't rebuild a
            // dialog the user closed.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dlg = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = dlg;
                break;
            }

            // Indeterminate spinner; the fetch itself starts in onPrepareDialog.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog(3) builds and prepares a fresh one.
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

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch for
     * pendingTrackInfoItem; the fetch starts each time dialog 3 is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog progressDialog)
    {
        super.onPrepareDialog(id, progressDialog);

        switch (id)
        {
            case 2:
            {
                // Fields are applied only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    final View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider, text) shows only when its value is
                    // non-empty; the album, year, status and description sections below follow the
                    // same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View scHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View scLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scHeading != null)
                            scHeading.setVisibility(View.VISIBLE);
                        if (scLine != null)
                            scLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeading != null)
                            scHeading.setVisibility(View.GONE);
                        if (scLine != null)
                            scLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the current work on the main thread, once the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Starts fetching info for pendingTrackInfoItem; every path ends by removing dialog 3
            // and clearing the pending item.
            case 3:
            {
                // Captured in a final local so the callbacks below keep using this item even if
                // the field changes.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {

                    // Live streams are queried with StreamInfoTask. A stream already recorded in
                    // lastBadHtml skips the request and shows just its title and description
                    // through empty metadata.
                    if (audioItem.type.isLiveStream())
                    {
                        // Stream
                        if (isNewTrackInfo(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;

                            // Stream callbacks: metadata goes to showTrackInfo, which builds the
                            // text and shows dialog 2.
                            MediaCallbacks.Listener mDataListener = new MediaCallbacks.Listener()
                            {
                                public void onMetadata(final TrackMetadata2 metadata)
                                {
                                    showTrackInfo(audioItem, metadata);
                                }

                                // onMetadata follows with empty metadata, and it closes the
                                // progress dialog. A stream without a usable status page is not
                                // asked again.
                                public void onError(final String streamUrl, int code)
                                {
                                    // Only the bad-page and no-page codes are remembered; other
                                    // errors allow another try next time.
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE ||
                                            code == StreamInfoTask.ERROR_NO_PAGE)
                                        lastBadHtml = streamUrl;
                                }
                            };

                            // Stored in trackInfoTask so cancelling the dialog or destroying the
                            // activity cancels it.
                            StreamInfoTask cTask =
                                    new StreamInfoTask(mDataListener);
                            trackInfoTask = cTask;
                            cTask.execute(audioItem.uri);
                        }
                        else
                            showTrackInfo(audioItem,
                                    TrackMetadata2.empty());
                    }
                    else
                    {
                        // Files and assets: the callback fills the dialog from tag metadata.
                        pendingTrackInfoItem = audioItem;

                        MetadataCallback mDataListener = new MetadataCallback()
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            public void onMetadataLoaded(final TrackMetadata metadata)
                            {
                                // The spinner goes first, then the fetch state is cleared and
                                // dialog 2 is shown with the new fields.
                                removeDialog(3);
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                // Title and description come from the playlist item; artist, album
                                // and year come from metadata and fall back to "" when it is null.
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = (metadata != null ? metadata.artist : "");
                                trackInfoAlbum = (metadata != null ? metadata.album : "");
                                trackInfoYear = (metadata != null ? metadata.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Assets are read from the app package through a file descriptor;
                        // everything else goes to FileInfoTask with the URI.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask AssetInfoTask =
                                    new AssetInfoTask(mDataListener);
                            trackInfoTask = AssetInfoTask;

                            try
                            {
                                String assetPath = audioItem.uri;
                                String assetFolder = (playlist != null ? playlist.folder : null);
                                // A non-empty playlist folder is prefixed, e.g. folder "audio" and
                                // URI "a.mp3" open "audio/a.mp3".
                                String fileName = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + assetPath : assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                AssetInfoTask.execute(afd);
                            }
                            catch (IOException ioe)
                            {
                                // A missing asset clears the fetch state, then a posted runnable
                                // shows the not-found toast and removes the spinner.
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Toast.makeText(
                                                            Audio193215
                                                                    .this,
                                                            getString(R.string.x_not_found, audioItem.uri),
                                                            Toast.LENGTH_LONG).show();

                                                    removeDialog(
                                                            3);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items pass their URI string to FileInfoTask.
                            FileInfoTask mFileInfoTask =
                                    new FileInfoTask(mDataListener);
                            trackInfoTask = mFileInfoTask;

                            mFileInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No item to describe: a posted runnable shows a toast and closes the spinner.
                    if (mainHandler != null)
                    {
                        mainHandler.post
                                (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(
                                                        Audio193215
                                                        .this,
                                                        R.string.track_info_unavailable,
                                                        Toast.LENGTH_LONG)
                                                        .show();

                                                removeDialog(3);
                                            }
                                        });
                    }

                    Analytics.logDetail("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    /**
     * Final step for streams. Clears the fetch state at once, then on the main thread removes the
     * spinner, builds the title and status text and shows dialog 2. Artist, album and year are set
     * to "" on every path.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // Lines are joined with the platform line separator.
                    String property = System.getProperty("line.separator");

                    if (metadata != null &&
                            metadata != TrackMetadata2.empty())
                    {
                        // With a song title, the title becomes station title, a blank line, then
                        // the song, e.g. "Radio" and "Song" give "Radio", an empty line, "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + property + property + metadata.getSongTitle() : item.title;

                        // Status block: online when status is non-zero, offline otherwise, then
                        // listener counts, peak, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + property + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + property + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + property + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + property + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    // Empty metadata leaves the status section empty, which onPrepareDialog hides.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logged as valid unless the URL is the one recorded in lastBadHtml.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to Audio193215_playlist.json afterwards. The result arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver, and the spinner runs until then or until an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193215.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193215_PlaylistManager.class);

        // A playlist carrying only the name, modes and id is handed to the manager, which expands
        // it with the arrays given as extras.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193215/playlist_17";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193215_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193215_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193215_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193215_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193215_track_types);
        // The same file name is used by load and save, so the expanded list replaces the saved
        // one.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193215_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Spinner starts right after the request; the manager's broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on the first call and otherwise swaps in the new playlist, restores the
     * saved scroll row, then handles deferred playback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter receives this activity as click listener and as context-menu creator.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio193215));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved by saveListPosition.
        restoreListPosition();

        // Deferred playback waits until both the playlist and a service reference exist;
        // onServiceConnected covers the other order.
        if (playlist != null && audioService != null)
        {
            // An auto-play index is used once and cleared, whether or not a track starts.
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another playlist,
                // so a paused session of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else
            {
                // Without auto-play or a first-track request there is nothing more to do.
                if (!playFirstTrackPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            // The first-track request is cleared after one attempt.
            playFirstTrackPending = false;
        }
    }

    /**
     * The group id picks the action and the item id is the playlist row. Groups 1 to 3 set the row
     * as ringtone, notification or alarm sound; 4 shares; 6 shows info; 11, 12, 13 and 19
     * download-and-play, download, cancel and delete; 14 to 18 play, pause, stop or rewind the
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();

        // Items with id -1 carry no row and go to the base class.
        if (id != -1)
        {
            int type = item.getGroupId();
            switch (type)
            {
                // Without WRITE_SETTINGS the user is first sent to the system settings screen;
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                // Shares the row through describeTrack, falling back to the TrackLabels label when
                // that text is empty.
                case 4:
                    if (shareContextAllowed)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                String shareInfo = describeTrack(audioItem);

                                if (shareInfo.length() == 0)
                                    shareInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                // Info request: the item is stored and dialog 3 starts the fetch in
                // onPrepareDialog.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play: an AudioService PLAY intent for the row is wrapped in a
                // PendingIntent and handed over with the download request as the autoplay intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next;
                            // with flags 0, an equal intent under an existing code would return
                            // the older PendingIntent with its old extras.
                            int startRequestCode = RequestCodes.next();

                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null,
                                    Audio193215.this, AudioService.class);

                            startIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                            // The playlist id and the manager prefix travel with the intent, as do
                            // the title and a second PendingIntent that loads
                            // Audio193215_playlist.json.
                            if (playlist != null)
                                startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);

                            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193215_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                startIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);

                            Intent loadIntent = Audio193215_PlaylistManager.createLoadIntent(this, "Audio193215_playlist.json");
                            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent startPendingIntent = PendingIntent.getService(this, startRequestCode, startIntent, 0);

                            if (startPendingIntent != null)
                            {
                                // The bound cache service is called directly; without it, a
                                // DOWNLOAD intent carries the same URI and autoplay intent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, startPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", startPendingIntent);

                                    startService(downloadIntent);
                                }

                                {
                                    getEventPrefix();
                                    getString(R.string.Audio193215_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio193215");
                                }
                            }
                            else
                                Toast.makeText(Audio193215.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download without autoplay; live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete goes to the bound service or, failing that, to a DELETE intent with the
                // URI.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Both groups start the row like a tap on it.
                case 14:
                case 15:
                    playTrack(id);

                    {
                        getEventPrefix();
                        getString(R.string.Audio193215_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193215");
                    }

                    break;

                // Pause and stop act only when the service holds our playlist with this row as its
                // current one.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // Resets the row's saved progress to 0. If the row is the one the service holds,
                // the player also seeks to 0; otherwise only the cache record changes, which needs
                // the cache service. The list redraws only when something changed.
                case 18:
                    boolean notify = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(
                                        playlist.getItemUri(id), 0);
                            }

                            notify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(
                                    playlist.getItemUri(id), 0);
                            notify = true;
                        }

                        if (notify)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Row tap from the adapter; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);

        {
            getEventPrefix();
            getString(R.string.Audio193215_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193215");
        }

    }

    /**
     * Builds the per-row menu, using the group id for the action and the row index as item id so
     * onContextItemSelected can read both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    // The item's title heads the menu; without an item only a generic header is
                    // set and no info entry is added.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Ringtone is offered only when ringtones are enabled and the device has a phone
                // radio.
                if (ringtoneAllowed && hasCellularRadio())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareContextAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. With title "T", album "A", year "Y" and artist "R" it gives "T (A, Y,
     * R)"; with only an artist, "T (R)". A sharable URL is appended after a space. An empty title
     * falls back to the uri alone. A null item yields an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackInfo = "";

        if (audioItem != null)
        {
            // Titles decide the format; the uri branch below only runs when the title is empty.
            trackInfo = audioItem.title;
            if (trackInfo != null && trackInfo.length() > 0)
            {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;

                // Without an album the year leads, e.g. year "Y" and artist "R" give "T (Y, R)".
                if (haveAlbum || haveYear || haveArtist)
                {
                    String format = trackInfo + " (";

                    if (haveAlbum)
                    {
                        format += trackAlbum;

                        if (haveYear)
                        {
                            format += ", " + trackYear;
                        }

                        if (haveArtist)
                        {
                            format += ", " + trackArtist;
                        }
                    }
                    else
                    {
                        if (haveYear)
                        {
                            format += trackYear;

                            if (haveArtist)
                            {
                                format += ", " + trackArtist;
                            }
                        }
                        else
                        {
                            if (haveArtist)
                            {
                                format += trackArtist;
                            }
                        }
                    }

                    trackInfo = format + ")";
                }

                // The URL is added only on the titled branch; the untitled branch already uses the
                // uri as the whole text.
                if (audioItem.hasShareableUrl())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }
            }
            else
            {
                trackInfo = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    trackInfo = audioItem.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result stays "" so
        // callers can test its length and pick their own fallback.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    /**
     * Connection to AudioService. On connect the controls refresh, the blinker starts if our list
     * is paused, and the playlists are reconciled before any deferred playback; on disconnect only
     * the bound flag is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The controls refresh before the playlists are reconciled, using the playlist this
            // screen already holds.
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciling needs our playlist; until it arrives the manager's broadcast performs
            // the same merge.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it: if it matches ours, its
                // instance replaces ours so both share one object; a different one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Reuse the service's loaded playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // Set track progress to incomplete
                        audioService.startPosition = 0;
                        // Progress for the shared playlist restarts at 0 with auto-resume off.
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the shared instance so the rows show the
                        // service's state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service doesn't have a loaded playlist for our activity - give it one
                    audioService.setPlaylist(playlist);
                    // Set track progress to incomplete
                    audioService.startPosition = 0;
                    // A service without a usable playlist receives ours, also starting at 0 with
                    // auto-resume off.
                    audioService.setAutoResume(false);
                }

                if (autoPlayIndex >= 0)
                {
                    // Same start rule as refreshPlaylistView: only a stopped service, or one
                    // paused on another playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    // A first-track request starts row 0 unconditionally.
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Buttons refresh last, once the modes can also be read from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last reference here; isCurrentPlaylistPlaying and the
            // handlers may still call it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the service at the shared cache file
     * "audio_cache.dat" and calls mergeAndDelete with this screen's "Audio193215_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)
                    service).serviceRef.get();

            cacheServiceBound = true;

            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193215_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Disconnect also drops nowPlayingTask.
            nowPlayingTask = null;
        }
    };


    /**
     * Asks the manager to write the playlist to Audio193215_playlist.json. The playlist itself
     * goes to the manager through setCurrentPlaylist; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193215.PlaylistManager.action.SAVE", null,
                this, Audio193215_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193215_playlist.json");

        Audio193215_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
     * carry over the stored modes and merge with the service; LOADED also saves the list again and
     * refreshes the player, while EXPANDED stops the spinner. NOT_LOADED turns a failed load into
     * an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one matching our old playlist.
                boolean playerWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and applied to the new list, which may carry
                // different ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio193215_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        // break mergeWithService skips the rest of the block, leaving a service
                        // that holds a different playlist untouched while the view below is still
                        // refreshed.
                        mergeWithService:
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (servicePlaylist != null)
                            {
                                Playlist.prepare();

                                // Merge the new playlist with the one on the audio service
                                if (!servicePlaylist.isIdentical(playlist))
                                {
                                    // The service holds another playlist: leave it alone
                                    if (!servicePlaylist.isSamePlaylist(playlist))
                                        break mergeWithService;

                                    // The service's current index is kept when it points at the
                                    // track actually playing. Otherwise the playing item is
                                    // searched in the new list, by indexOf first and then by
                                    // indexOfUri; for example a track that moved from row 3 to row
                                    // 5 after expansion is found at 5.
                                    int currentServiceIndex = servicePlaylist.getCurrentIndex();

                                    // Prefer the current track as shown in the service
                                    // unless it's different, in which case, look for
                                    // the track being played
                                    if (currentServiceIndex == -1 ||
                                            !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem nowPlayingTrack = audioService.getCurrentItem();
                                        if (nowPlayingTrack != null)
                                        {
                                            currentServiceIndex = playlist.indexOf(nowPlayingTrack);
                                            if (currentServiceIndex == -1)
                                                currentServiceIndex = playlist.indexOfUri(nowPlayingTrack.uri);
                                        }
                                        else
                                            currentServiceIndex = -1;
                                    }

                                    // An invalid result such as -1 leaves the new list's current
                                    // index unchanged.
                                    if (playlist.isValidIndex(currentServiceIndex))
                                    {
                                        playlist.setCurrentIndex(currentServiceIndex);
                                    }
                                }

                                // The player state is copied into the new list, so
                                // saveListPosition stores the service's state.
                                playlist.playerState = audioService.getState();
                            }

                            // Reaching here, the service had no playlist or holds this one, and
                            // receives the new instance with progress restarting at 0.
                            audioService.setPlaylist(playlist);

                            // Set track progress to incomplete
                            audioService.startPosition = 0;
                        }
                    }

                    // Adapter, scroll position and deferred playback run with the merged playlist.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // Repeats the hand-over when the service had no playlist or held ours before
                    // the load.
                    if (playerWasPlaying)
                    {
                        // Continue with our new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Pending for new playlist
                    }
                    updatePlayerUi();

                    // A paused session of our list resumes blinking with the new views.
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load rebuilds the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same pre-replacement check as for LOADED.
                boolean playerWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio193215_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        mergeWithService:
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (servicePlaylist != null)
                            {
                                Playlist.prepare();

                                // Merge the new playlist with the one on the audio service
                                if (!servicePlaylist.isIdentical(playlist))
                                {
                                    // The service holds another playlist: leave it alone
                                    if (!servicePlaylist.isSamePlaylist(playlist))
                                        break mergeWithService;

                                    int currentServiceIndex = servicePlaylist.getCurrentIndex();

                                    // Prefer the current track as shown in the service
                                    // unless it's different, in which case, look for
                                    // the track being played
                                    if (currentServiceIndex == -1 ||
                                            !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem nowPlayingTrack = audioService.getCurrentItem();
                                        if (nowPlayingTrack != null)
                                        {
                                            currentServiceIndex = playlist.indexOf(nowPlayingTrack);
                                            if (currentServiceIndex == -1)
                                                currentServiceIndex = playlist.indexOfUri(nowPlayingTrack.uri);
                                        }
                                        else
                                            currentServiceIndex = -1;
                                    }

                                    if (playlist.isValidIndex(currentServiceIndex))
                                    {
                                        playlist.setCurrentIndex(currentServiceIndex);
                                    }
                                }

                                playlist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(playlist);

                            // Set track progress to incomplete
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerWasPlaying)
                    {
                        // Continue with our new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Pending for new playlist
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.Audio193215.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; only ERROR_EXPANDING has an effect, stopping
                // the spinner.
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio193215_playlist.json. maxAgeMS bounds how old the file may be:
     * onCreate passes one day normally and 0 while track info is being restored; onRestart passes
     * one day.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193215.PlaylistManager.action.LOAD", null,
                this, Audio193215_PlaylistManager.class);
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193215_playlist.json");
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Ignores every broadcast unless the service holds this screen's playlist, so another list
     * playing elsewhere doesn't change these controls. STATE_CHANGED maps each state to buttons,
     * blinking and title, then redraws the row icons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                    int trackPlayerType = intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing already shows pause, resets the time to 0:00 and takes the
                        // title from the service.
                        case Preparing:
                            {
                                if (audioService != null)
                                    setTrackTitle(audioService.getNowPlayingText());

                                updatePlayPauseButtons(true);
                                stopBlinking();

                                if (seekBar != null)
                                    seekBar.setProgress(0);

                                setCurrentTimeText("0:00");
                            }
                            break;

                        // Stopped resets the bar and time, shows play and blanks the title unless
                        // the placeholder is showing.
                        case Stopped:
                            {
                                if (seekBar == null)
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);

                                if (seekBar != null)
                                    seekBar.setProgress(0);

                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                stopBlinking();

                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        // Playing runs the full refresh, which also restarts the progress loop,
                        // then shows pause.
                        case Playing:
                            {
                                updatePlayerUi();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                            }
                            break;

                        // Paused shows play and makes the elapsed time blink.
                        case Paused:
                            {
                                updatePlayPauseButtons(false);
                                if (blinker != null)
                                    blinker.start();
                            }
                            break;
                    }

                    // Refresh the track list icon state (could be playing or paused)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Seek position from the service; a missing extra reads as 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the placeholder. Non-empty text arriving while stopped is
                    // blanked when a real title shows, matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
                {
                    // Service errors replace the title; a missing message changes nothing.
                    String error = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument,
     * and Cancel falls into their default branch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Named preferences file for the shuffle and repeat modes, read and written by the mode
     * helpers.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by saveListPosition in this activity's own preferences, or to row
     * 0 when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; null comes back only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            String name = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            return Playlist.ShuffleMode.valueOf(name);
        }
        else
            return null;
    }

    /**
     * Same pattern for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            String name = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        else
            return null;
    }

    /**
     * Stored preferences win; the playlist, then the service, then SEQUENTIAL are consulted only
     * when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
     * Same order for repeat: preferences, then playlist, service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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
     * Remembers the request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, showing a
     * confirmation first when the system asks for a rationale. The request code is the group (1 to
     * 3), which onRequestPermissionsResult uses to pick the sound.
     */
    private void requestStoragePermission(int type, int id)
    {
        permissionRequestCode = type;
        pendingTrackIndex = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK sends the system request; Cancel lands in default and clears
                                // the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio193215.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed: the system prompt appears directly.
                ActivityCompat.requestPermissions(Audio193215.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else
        {
            // Permission already held: the sound is set at once. Groups 1 and 2 keep their number,
            // group 3 becomes 4, the value getSoundTypeName maps to the alarm sound.
            switch (type)
            {
                case 1:
                    setTrackAsSound(id, 1);
                    break;

                case 2:
                    setTrackAsSound(id, 2);
                    break;

                case 3:
                    setTrackAsSound(id, 4);
                    break;
            }

            // Cleared because this path finishes the request itself.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage request with the same group-to-type mapping. An empty grantResults array
     * counts as denied, and the pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. On success the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setTrackAsSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == 1)
                    {
                        // Type 1 is the ringtone, refused on devices whose phone type is none.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4; any other code throws, so callers pass the converted type, not the
     * menu group.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    /**
     * Confirms first, then opens the system screen where the user grants WRITE_SETTINGS;
     * onActivityResult picks up the stored request under code 50.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch intent to request WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellularRadio()
    {
        boolean result = true;

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }

        return result;
    }

    /**
     * Before API 23 (M) the setting is granted with the app, so the check only runs on newer
     * releases.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * Mounted means readable and writable; read-only storage fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass over the playlist that makes each cache record match the file system and the
     * player, and returns whether anything changed. owner must be set before execute, as every
     * step reads its fields.
     */
    final class The193215CacheSyncTask extends AsyncTask
    {
        Audio193215 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true on any cache write; onPostExecute redraws the list only then.
            boolean modifiedCache = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // Caching disabled makes every downloaded record count as orphaned below.
                boolean deleteOrphanedItems = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                boolean playlistIsPlaying = false;
                AudioItem nowPlayingSong = null;

                if (owner.audioService != null)
                {
                    playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from AudioItem.empty
                    // stands in for the current item.
                    nowPlayingSong = playlistIsPlaying ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                }

                int n = owner.playlist.size();
                // The loop checks isCancelled between rows, so cancel(true) from onStop ends it
                // early.
                for (int i = 0; i < n && !isCancelled(); i++)
                {
                    AudioItem currentSong = owner.playlist.getItem(i);
                    if (currentSong != null)
                    {
                        String url = currentSong.uri;

                        boolean isCurrentSong = owner.audioService != null &&
                                currentSong.isSameAs(nowPlayingSong);

                        if (owner.cacheService.hasItem(url))
                        {
                            CacheItem song = owner.cacheService.getItem(url);

                            if (song.downloaded)
                            {
                                // A downloaded record loses its flag when caching is off, the file
                                // name is empty, or the file is gone.
                                boolean orphaned = !deleteOrphanedItems ||
                                        owner.cacheService == null ||
                                        song.fileName == null ||
                                        song.fileName.length() == 0 ||
                                        !(new File(owner.cacheService.getItemPath(song.fileName))).exists();

                                if (orphaned)
                                {
                                    owner.cacheService.setItemDownloaded(url, false);
                                    modifiedCache = true;
                                }
                            }
                            else if (song.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag is promoted when the file
                                // exists and caching is on, and reset to NONE otherwise; either
                                // way the cache changed.
                                boolean fileExists = deleteOrphanedItems &&
                                        owner.cacheService != null &&
                                        song.fileName != null &&
                                        song.fileName.length() != 0 &&
                                        (new File(owner.cacheService.getItemPath(song.fileName))).exists();

                                if (fileExists)
                                {
                                    owner.cacheService.setItemDownloaded(url, true);
                                }
                                else
                                {
                                    owner.cacheService.setItemState(url,
                                            CacheItem.CacheState.NONE);
                                }
                                modifiedCache = true;
                            }

                            // Without the audio service only the download flags are checked
                            if (owner.audioService != null)
                            {
                                // Without a service reference only the download records above are
                                // checked.
                                CacheItem.CacheState state = song.state;

                                // Queued items start downloading only when auto-download is on,
                                // and never for live streams or non-downloadable items.
                                if (downloadQueued &&
                                        state == CacheItem.CacheState.QUEUED)
                                {
                                    if (currentSong.isDownloadable() &&
                                            !currentSong.type.isLiveStream())
                                    {
                                        owner.cacheService.startDownload(currentSong.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark survives only on the current
                                    // track of our playing list; any other is reset to STOPPED.
                                    if (!playlistIsPlaying || !isCurrentSong)
                                    {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        modifiedCache = true;
                                    }
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing, or
                        // PAUSED; a stopped service leaves its state unchanged.
                        if (playlistIsPlaying && isCurrentSong)
                        {
                            boolean playing;
                            CacheItem.CacheState currentState;

                            boolean playingOrPaused = owner.audioService.isPlaying();
                            if (playingOrPaused)
                            {
                                playing = owner.audioService.isStreaming();

                                currentState = playing ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;

                                owner.cacheService.setItemState(url, currentState);
                                modifiedCache = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                currentState = CacheItem.CacheState.PAUSED;
                                owner.cacheService.setItemState(url, currentState);
                                modifiedCache = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService dummy = owner.cacheService;
            }

            return Boolean.valueOf(modifiedCache);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The flag returned by doInBackground; a cancelled pass or a missing list view skips
            // the redraw.
            boolean rebuildCacheList = ((Boolean) result).booleanValue();

            if (!isCancelled() && rebuildCacheList && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
