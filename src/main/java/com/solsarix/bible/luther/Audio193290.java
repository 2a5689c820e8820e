/*
 * Presents a fixed audio playlist as a scrolling list with transport, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService handles
 * downloads and deletions. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by the Audio193290_PlaylistManager service, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into the shown list and merges with the
 * service's playlist. onStart binds both services and registers three receivers, and onStop undoes
 * all of it, so service fields and flags mean something only between those calls. Shuffle and
 * repeat modes live in shared preferences and are applied to both playlists.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu source for
 * PlaylistAdapter. In the per-track context menu the group id carries the action code and the item
 * id carries the track index, which onContextItemSelected decodes.
 */
public class Audio193290 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;

    /**
     * Tint for the play, pause, previous and next buttons, the title and both time texts, and for
     * the shuffle or repeat icon while that mode is on. The initial value is replaced in onCreate
     * by applyThemeColors, and again whenever applyColors runs.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while the mode is off. applyThemeColors first sets it
     * to the accent colour and then, when the theme defines a toolbar theme, to the secondary
     * colour ThemeUtils derives from that accent.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Root view of the track info dialog. It exists only after onCreateDialog has built dialog 2,
     * so onPrepareDialog and onSaveInstanceState both check it for null before reading texts or
     * the scroll position.
     */
    private View trackInfoView;
    protected RecyclerView trackList;
    /**
     * True between the cache connection's connect and disconnect callbacks; onStop reads it to
     * decide whether the cache service must be unbound.
     */
    private boolean cacheBound = false;
    protected LinearLayoutManager listLayoutManager;
    private int backgroundColor;
    /**
     * Refresh menu item, kept so the busy animation can be driven from outside the menu callbacks.
     * It is null before the options menu exists and when the refresh action was removed, and the
     * animation methods then only record the request.
     */
    private MenuItem refreshMenuItem;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept across recreation. refreshPlaybackUi compares it with
     * the no_track text to decide whether the service's now-playing text may replace it, and the
     * Stopped and now-playing handlers compare it the same way before blanking the title.
     */
    private String statusText;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and stopRefreshAnimation
     * clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It becomes true only for an expandable
     * playlist, since only such a playlist can be rebuilt through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancelling both clear it.
     * When it is restored as true, onCreate loads the saved playlist with a maximum age of zero
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, filled by the metadata callback or by showTrackInfo just
     * before showDialog(2), and saved in the instance state so the dialog can be refilled after
     * recreation. A null or empty field hides its row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured into the saved state only while
     * the dialog is showing, and reapplied through a posted scrollTo after the description text is
     * set.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose status lookup last failed with ERROR_BAD_PAGE or ERROR_NO_PAGE.
     * hasNewTrackInfo returns false for exactly that URL, so a later info request for it shows the
     * dialog without a new lookup. Only one URL is remembered, and it is kept in the saved state.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched behind progress dialog 3. The info context action sets it
     * before showDialog(3), onPrepareDialog reads it to start the fetch, and the completion,
     * failure and cancel paths set it back to null. It is parcelled into the saved state so a
     * recreated activity still has the item when dialog 3 is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Metadata task running for the info dialog, or null. Cancelling dialog 3 and onDestroy both
     * cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    private PendingTask cacheHelper;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Index handed to TrackLabels.getLabel to build a generic share text when no description of
     * the track could be built; it starts at -1.
     */
    int lastPlayedIndex = -1;
    /**
     * Sound kind waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. It doubles as the permission request code, and pendingTrackIndex holds the track it
     * applies to; decline, cancel and completion paths reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand rather
     * than one built directly here. It decides whether onRestart and onStop talk to the manager,
     * and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Player type read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quickly repeated mode changes update the visible text
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Follows the audio connection callbacks, while bindRequested is set as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true and
     * then resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Which per-track context actions are offered and honoured. With these initial values the
     * ringtone, notification and alarm entries are not added and their handlers do nothing, while
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share action stays in the options menu, shown as an always-visible icon; when
     * false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so every started period holds exactly one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * looper; it defers dialog and toast work out of onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the paused-time blink: each blinkTimer tick shows the current-time text when true,
     * hides it when false, and then flips the flag.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Screen rotation recorded in onCreate; stays -1 when no default display is available.
     */
    private int displayRotation = -1;

    /**
     * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

    /**
     * Track to start automatically, from the launching intent's AutoPlayTrack extra or the saved
     * state, -1 for none. The service connection or setupTrackList plays it once both the playlist
     * and the service exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, the first track starts once the service and
     * playlist are ready; onCreate always clears it.
     */
    private boolean needsAutoStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainedInstance;

    /**
     * Connection to AudioService, bound from onStart and, when not bound, from playTrack. Its
     * callbacks run on the main thread like all service connection callbacks.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles it with this screen. After the controls
        // are refreshed, a paused service holding this playlist makes the current time blink. If
        // the service already holds a non-empty playlist that is the same as ours, its instance
        // replaces ours and the adapter is pointed at it, so both share one current index and
        // state; if it holds none or an empty one, ours is handed to it. A different non-empty
        // service playlist is left untouched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isLoggingEnabled();
            if ((audioService != null) && isThisPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        // The adapter must show the service's instance too, or row highlights
                        // would follow a stale copy of the current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // A pending autoPlayTrack starts when the service is stopped, or when it is paused
                // on a different playlist; && binds tighter than ||, so a stopped service always
                // qualifies. For example, with the service paused on this same playlist the
                // request is dropped without playing, leaving the paused track in place. Either
                // way both auto-start requests are cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                } else if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }
            // Runs last, after any playlist swap, so the indicators show the modes getShuffleMode
            // and getRepeatMode report now.
            updateModeIcons();
        }

        // Only the bound flag is cleared here; the service reference itself is dropped in
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound beside the audio service in onStart and unbound with
     * it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file audio_cache.dat first, then calls mergeAndDelete with the
        // file named after this screen.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193290_cache.dat");
            isCachingEnabled();
        }

        // The helper task is dropped together with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
            isCachingEnabled();
        }
    };

    // Switches that are fixed in this build.
    private static boolean isUiUpdateEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * A background of -1 keeps the current controls background; any other value is stored and
     * painted onto the music_controls layout when that layout exists. The foreground always goes
     * to applyThemeColors, where -1 means take the colour from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Class names for this screen come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A negative index stands for no track and is ignored; any other index starts that track
     * through playTrack and records a Play analytics event for this screen.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        trackEventName();
        getString(R.string.Audio193290_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193290");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193290_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base loading runs first, then a banner is placed into the contentAdLayout container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need the connected service and do
     * nothing without it. Previous and next go through the service when it holds this playlist;
     * otherwise they only move the local cursor and redraw the list, or toast that there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service, restarts from position zero and asks it
                // to play the playlist's current index, or index 0 without a playlist, with player
                // type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    trackEventName();
                    getString(R.string.Audio193290_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193290");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode that
                // getShuffleMode reads first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode at each
                // step.
                switch (getRepeatMode()) {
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
     * Builds the controls and the list, restores saved state and starts getting the playlist. The
     * playlist is either requested from the playlist manager, whose broadcast later fills the
     * list, or built here from the track resource arrays; binding to the services happens
     * afterwards in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193290_activity_title);

        // The controls come from a ViewStub; NO_ID leaves the inflated root's own id in place, and
        // the stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is optional in the layout; only those found get this activity as click
        // listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is used without a null check here and in later methods, so the layout must
        // provide it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        boolean restoredShowingTrackInfo = false;

        // Restores the info dialog contents, the title, the refresh state and expandability. A
        // parcelled fetch item marks an info request that was in progress, which later makes the
        // playlist load use a maximum age of zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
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
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes precedence over the intent extra, so a track played once is not
            // played again on recreation: launching with AutoPlayTrack 3, playing it and rotating
            // restores -1 rather than 3.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoStart = false;

        // With the playlist manager idle, an expandable playlist is requested from it with a
        // maximum age of 86,400,000 ms (24 × 60 × 60 × 1000), or 0 when the info dialog was open
        // or being fetched.
        if (!Audio193290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193290_track_types,
                    R.array.Audio193290_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ?
                        0 : 24 * 60 * 60 * 1000); // 24 hours
            } else {
                // A non-expandable playlist is built here from the four track resource arrays,
                // with the stored shuffle and repeat modes and this class name as id, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193290/playlist_37";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio193290_track_files,
                        R.array.Audio193290_track_titles,
                        R.array.Audio193290_track_descriptions,
                        R.array.Audio193290_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                setupTrackList();
            }
        } else {
            // While the manager is already loading or expanding, its broadcast will deliver the
            // playlist. Expandability is computed here only on a fresh start, since saved state
            // already restored it, and the busy indicator resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio193290_track_types,
                        R.array.Audio193290_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is taken from the window manager's default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Opaque white is the initial accent; applyColors may replace it later.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED runs the expansion again, SAVED reloads the file with a
     * one-day age limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
                }
            }
        }
    }

    /**
     * Binds the services and registers receivers for service, ringtone and playlist manager
     * broadcasts through LocalBroadcastManager. refreshPlaybackUi runs at the end, before the
     * connection has necessarily arrived, so the controls may first show the idle state and are
     * refreshed again in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bindService while a bind is still pending. Both flags are
        // reset together in onStop, whether or not the connection has completed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Hears state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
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

        // Hears the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Hears loaded, not loaded, saved, expanded and error broadcasts from this screen's
        // playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is handing over non-configuration state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll position, player state and current track whenever the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers, and
     * stops the blink and the busy indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio193290_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is copied before it is reset because onStart binds the cache service in
        // the same step as the audio service; the copy lets the cache connection be unbound even
        // when its connect callback never arrived.
        boolean cacheBindRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // The blink timer stops with the screen; the service connection starts it again.
        stopBlink();

        // The cached title view and seek bar are dropped so the next refresh looks them up again
        // in whatever layout then exists.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference before the base
     * teardown.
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
     * Stores everything onCreate restores, including the pending autoPlayTrack so a recreation
     * before playback still honours it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // field keeps its last value but nothing is written under that key.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the list options menu and keeps or removes the share and refresh actions. A refresh
     * animation requested before the menu existed starts now; when the refresh action is removed,
     * refreshMenuItem is cleared so later animation calls only record their request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable playlist.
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
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show here as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry; only ONE_TRACK and ALL_TRACKS choose another.
                int checkedId = R.id.repeat_mode_off;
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the context menu for one track. Every entry uses its group id as the action and the
     * track index as its item id. Nothing is added for a missing playlist or an invalid index, and
     * the info entry appears only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony device, as reported by isPhone.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 falls through to the base class. Known groups return true after acting;
     * unknown groups are passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // For groups 1 to 3, when the app may already write system settings, the next step
                // is the storage permission; when it may not, the user is first asked to grant
                // settings access on the system screen.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(1, index);
                        } else {
                            setRingtoneWithPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(2, index);
                        } else {
                            setRingtoneWithPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneWritePermission(3, index);
                        } else {
                            setRingtoneWithPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // The share text is the track description, or a generic listening_to text with
                    // the label for lastPlayedIndex when no description can be built.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String currentTrack = describeTrack(item);
                                if (currentTrack.length() == 0) {
                                    currentTrack = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, lastPlayedIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Info only records the item and shows progress dialog 3; onPrepareDialog then
                // starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a non-live track and plays it afterwards. A PLAY intent
                // carrying track index, player type, playlist id, manager prefix, title and a
                // pending intent that reloads the saved playlist is wrapped in a PendingIntent,
                // and handed to the cache service directly when bound or through a DOWNLOAD intent
                // with AUTOPLAY otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // it does not match and replace another pending intent built from an
                            // equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio193290_PlaylistManager.getActionPrefix());
                            // A null or empty title is left out of the play intent.
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio193290_PlaylistManager.createLoadIntent(this,
                                    "Audio193290_playlist.json");
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                trackEventName();
                                getString(R.string.Audio193290_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193290");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads, through the bound cache service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent saveIntent = null;
                            if (audioCacheService == null) {
                                saveIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                saveIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                saveIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.startDownload(item.uri);
                            }
                            if (saveIntent != null) {
                                startService(saveIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only while the cache service is bound.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track, like a row click.
                case 14:
                case 15:
                    playTrack(index);
                    trackEventName();
                    getString(R.string.Audio193290_activity_title);
                    Analytics.trackEvent("Audio",
                            "Play",
                            "Audio193290");
                    break;
                // Groups 16 and 17 pause or stop only when the service holds this playlist and the
                // track is its current one; for any other row they do nothing.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Group 18 rewinds a track's stored progress to zero. For the current track of
                // this playlist the player also seeks to 0; otherwise only the cache record
                // changes, which requires the bound cache service. The list redraws when anything
                // changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistPlaying =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needRefresh = false;
                        if (playlistPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly through the bound service or with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            Intent removeIntent = null;
                            if (audioCacheService == null) {
                                removeIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                            if (removeIntent != null) {
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handles the options menu. The shuffle items are applied but not marked handled, so the base
     * class sees them too; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This screen only reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position before expanding again, so setupTrackList can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                trackEventName();
                getString(R.string.Audio193290_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh",
                        "Audio193290");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            // With a prepared service, the text is listening_to with its now-playing title, unless
            // that is empty or the no_track text, followed by the current item's URL when it is
            // shareable. Otherwise the playlist's current item is described. An empty result falls
            // back to the generic label.
            case R.id.share:
                String currentTrack = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUrl()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentTrack = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, lastPlayedIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Dialog 2 shows the track info layout kept in trackInfoView, and both its OK button and
     * cancelling clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while
     * metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return infoDialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so a later request creates it
                // afresh; without a running task the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a dialog every time it is shown, after the base preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each field row, made of heading, divider line and text, is visible only when its
                // value is non-empty; the title always shows, falling back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the description
                            // was just set and the view has not been laid out with it yet.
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
                }
                break;

            // Starts the fetch for gettingTrackInfoItem. Live streams query their status page
            // unless that URL already failed, in which case the dialog shows with empty metadata
            // at once. Other items read tags from an asset or a file. A missing item removes the
            // dialog and shows an error.
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackInfo(item.uri)) {
                            gettingTrackInfoItem = item;
                            MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
                                @Override
                                public void onMetadata(TrackMetadata2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A stream without a usable status page is not asked again.
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        lastBad7Html = streamUrl;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so cancelling dialog 3 or
                            // destroying the screen can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata info) {
                                // Runs on the UI thread. The file's tags fill artist, album and
                                // year; without tags they stay blank.
                                removeDialog(3);
                                gettingTrackInfoItem = null;
                                trackInfoTask = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = (info != null ? info.artist : "");
                                trackInfoAlbum = (info != null ? info.album : "");
                                trackInfoYear = (info != null ? info.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Assets are read through a file descriptor opened here; other items are
                        // read by URI in FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String localFile = item.uri;
                                // Assets are opened relative to the playlist folder when it has
                                // one: folder audio and URI t1.mp3 give audio/t1.mp3.
                                if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                    localFile = playlist.folder + "/" + localFile;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localFile)});
                            } catch (IOException e) {
                                // When the asset cannot be opened the dialog still appears, with
                                // empty metadata, posted so it runs after this preparation
                                // returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted because this runs while dialog 3 is being shown; the removal happens
                    // after showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio193290.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logDetail("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist slot, not through the
     * intent, and is placed there before the save is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193290.PlaylistManager.action.SAVE",
                null, this, Audio193290_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193290_playlist.json");
        Audio193290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent tint; SEQUENTIAL and any
     * other mode set the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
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
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored preference, then toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled every time SHUFFLE is chosen, even when it was
            // already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from ours; when
                // it is our own instance, already shuffled above, it is not shuffled twice.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. readSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL,
     * with the later steps reached only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * accent tint, and ALL_TRACKS the plain icon ending with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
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
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio193290.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist, the indicator and the stored
     * preference, in that order, then toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A stored name is converted back with valueOf, which throws IllegalArgumentException for a
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same conversion as readSavedRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Updates both indicators from the current modes; called after connection and after each
     * playlist arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result stays true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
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
     * Counts the device as a phone when no TelephonyManager is available or when it reports any
     * phone type other than none.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isThisPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Setting a sound writes through external storage, so every sound action first checks that it
     * is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Storage permission step for setting track trackIndex as ringtone, notification or alarm
     * sound, with requestCode 1, 2 or 3 naming the kind and reused as permission request code.
     * When already granted, the sound is set at once and the pending values cleared; when a
     * rationale is due, a confirm dialog asks first; otherwise the permission is requested and
     * onRequestPermissionsResult continues.
     */
    private void requestRingtoneWritePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio193290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Settings access step: after confirmation, opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues with the storage permission
     * step. Declining or cancelling clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent openAndroidSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                openAndroidSettingsIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(openAndroidSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in turn external storage, the playlist, a valid index, a non-live track and, for a
     * ringtone, a telephony device, toasting the first failure. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 match the kinds stored in pendingPermissionType, and the sound is set
     * only when the first result is a grant. Pending values are cleared in every case, other
     * request codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the storage permission step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        requestRingtoneWritePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int ringtoneTypeResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(ringtoneTypeResourceId);
    }

    /**
     * Derives the two tints and applies them to the controls. A colour of -1 asks for the toolbar
     * theme's text colour; without a toolbar theme accentColor keeps its previous value.
     * secondaryColor starts as the accent and, with a toolbar theme, becomes ThemeUtils' secondary
     * colour for it. updateModeIcons may later retint an active mode's indicator.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Records the text even when the view is missing, so statusText and the saved state stay
     * current; the view lookup is cached until onStop or playTrack clears it.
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts the seek bar back to zero and the current time to 0:00, looking the bar up if it is not
     * cached.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static String trackEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Moves the local playlist to trackIndex and, when the adapter has an item there and the
     * service is connected, hands the playlist over with autoResume off and sends PLAY with that
     * index. Without an adapter item or a service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio193290.this, audioService.getClass());
                serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // When the connection is not marked bound, the play intent is also used to bind;
                // otherwise the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view, which serves as the busy indicator while the
     * playlist manager works.
     */
    private void startRefreshAnimation() {
        boolean addActionItem;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            addActionItem = false;
        } else {
            addActionItem = true;
        }
        // Without the menu item yet, start once the options menu is created.
        startProgressWhenReady = addActionItem;
    }

    /**
     * Collapses the indicator if it exists and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load Audio193290_playlist.json, passing maxAgeMillisec as the
     * allowed age of the saved copy; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193290.PlaylistManager.action.LOAD",
                null, this, Audio193290_PlaylistManager.class);
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193290_playlist.json");
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(loadIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist with name,
     * modes and id but no tracks is placed in the manager's static slot first, the resource ids
     * and file name travel in the intent, and the manager saves after expanding, so the EXPANDED
     * handler, unlike LOADED, does not call savePlaylist. The busy indicator runs until EXPANDED
     * or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193290.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio193290_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193290/playlist_37";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193290_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193290_track_files);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193290_track_titles);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193290_track_descriptions);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193290_track_types);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193290_playlist.json");
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the scroll position. With a playlist and a service, a pending
     * autoPlayTrack or needsAutoStart request is served here as in the service connection.
     */
    private void setupTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193290));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    // playlistChanged holds isSamePlaylist, so the negation below means the
                    // service is paused on another playlist; a stopped service always qualifies.
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (needsAutoStart) {
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: returns before needsAutoStart is touched.
                    return;
                }
                needsAutoStart = false;
            }
        }
    }

    /**
     * Reads the activity's own preferences, scrolling to the stored first row or to row 0 when
     * none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current index, in the activity's own preferences.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Hands a freshly loaded playlist to the service while keeping track of what it plays. Callers
     * have just assigned newPlaylist to playlist, so the identity test compares the service's
     * playlist with the new one. A service holding a different playlist keeps it and nothing is
     * handed over; a service with no playlist simply receives the new one.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the one playing;
                    // otherwise the playing item is searched in the new list by identity, then by
                    // URI. For example, index 4 pointing at the playing item gives 4; if item 4 is
                    // not playing but the playing item sits at 2 in the new list, 2 is used; -1
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state whenever the service
                // had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" with the missing parts and their commas left out. For
     * example, title T, album B and year Y give "T (B, Y)". A shareable URL is appended after a
     * space. Without a title the URI alone is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // With only an artist A the text is "T (A)"; with artist A and year Y it is "T (A,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (audioItem.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Clears the fetch state at once and posts the dialog switch, so callers from task callbacks
     * or onPrepareDialog only schedule it.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // Non-empty metadata puts the song title two line separators below the item
                    // title and builds a status block: online or offline from status, then current
                    // and unique listeners, peak, maximum and bitrate, one per line. The empty
                    // sentinel is recognised by identity and leaves only the item title.
                    if ((info != null) && (info != TrackMetadata2.empty())) {
                        String line_separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + line_separator + line_separator + info.getSongTitle() : item.title;

                        description = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        );
                        description += line_separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners);
                        description += line_separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        description += line_separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        description += line_separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The status block fills the stream row; artist, album and year stay blank for
                    // streams, and the description comes from the item.
                    trackInfoShoutcast = description;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether this URL is currently recorded as
                    // failed.
                    Analytics.logDetail("Audio", "Show Track Info",
                            hasNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null key or for the URL recorded in lastBad7Html, true otherwise.
     */
    private boolean hasNewTrackInfo(String trackKey) {
        return ((trackKey != null) && (!trackKey.equals(lastBad7Html)));
    }

    /**
     * The timer's runnable does the toggling; this only starts it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and makes the time text visible again, but only once the time view has been
     * looked up.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it,
     * so the text alternates while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again every time, and without it nothing happens.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        // Active state: the service holds this playlist. A prepared player sets the bar's maximum
        // to its duration, so progress uses the service's position units.
        if ((audioService != null) && isThisPlaylistPlaying()) {
            progressBar.setEnabled(true);
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the title view is
                // not cached, no status was set, or the status is the no_track text, so a title
                // set by a broadcast is otherwise kept.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int position = audioService.getCurrentPosition();
                String currentTime = "0:00";
                // A position or duration of -1 shows as 0:00 and a position of -1 as progress 0.
                if (position != -1) {
                    progressBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    progressBar.setProgress(0);
                }
                setCurrentTime(currentTime);

                currentTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    currentTime = TimeFormatter.format(duration);
                }
                setTotalTime(currentTime);

                // While playing, progressUpdater takes over the per-second updates, starting one
                // second later.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // A new listener is installed on every refresh. Only user drags seek, and only while
            // the service holds this playlist, but the time text follows the thumb either way.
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
                        if (isThisPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: the bar is disabled and zeroed, times read 0:00, the title shows
            // no_track, blinking stops and the list redraws.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this playlist is playing, play
     * otherwise. Both are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns playlist manager results into the shown list, registered only between onStart and
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service held the
                // previous playlist or none; only then is the loaded one handed over below.
                boolean usesServicePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored shuffle and repeat modes override those inside the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193290_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    // Saved back after merging, so the file holds the merged current index and
                    // player state.
                    savePlaylist();
                    if (usesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isUiUpdateEnabled();
                    refreshPlaybackUi();
                    isLoggingEnabled();
                    // A paused service on this playlist makes the time blink, as after connecting.
                    if ((audioService != null) && isThisPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that the manager already saved the result.
                boolean usesServicePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193290_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    if (usesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                // The indicator stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // handling, to stop the indicator.
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the seek bar and current time once per second while the service plays, rescheduling
     * itself through the seek bar; once playback stops the chain ends. Nothing happens without a
     * service or a bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(position);
                    }
                    setCurrentTime(currentTime);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Reflects audio service broadcasts in the controls, registered only between onStart and
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely unless the service holds this playlist.
            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and rewinds the display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped rewinds and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the per-second updates.
                    case Playing:
                        isUiUpdateEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position arrives in SEEK_POSITION, defaulting to 0.
                    int progress = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // A missing or empty text shows no_track; when the service is stopped and a real
                // title was showing, the title is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; without a message nothing changes.
                String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that makes each track's cache record agree with the files
     * and the player. With the audio service bound it also starts queued downloads and sets
     * playing, streaming, paused or stopped states; without it only download marks are fixed. The
     * result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every step reads the activity's playlist and services
         * through it.
         */
        Audio193290 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheNeedsRefresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean usesServicePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list other than the service's, empty() stands in for "now
                    // playing", so no row matches it.
                    AudioItem nowPlaying =
                            usesServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked for every track, so a cancel from onStop ends the
                    // pass between tracks.
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackKey = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            CacheItem cacheItem = null;
                            if (activity.audioCacheService.hasItem(trackKey)) {
                                cacheItem = activity.audioCacheService.getItem(trackKey);
                            }
                            if (cacheItem != null) {
                                // A record marked downloaded keeps the mark only if caching is
                                // enabled and its file exists; a file deleted from storage clears
                                // the mark. A DOWNLOADED record without the mark gets it when the
                                // file exists and falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean isInCachePrefix = cacheEnabled &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!isInCachePrefix) {
                                        activity.audioCacheService.setItemDownloaded(trackKey, false);
                                        cacheNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInCachePrefix = cacheEnabled &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (isInCachePrefix) {
                                        activity.audioCacheService.setItemDownloaded(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackKey, CacheItem.CacheState.NONE);
                                    }
                                    cacheNeedsRefresh = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A queued track is downloaded now when auto-download is on and it
                                // is downloadable and not live. Otherwise a row still marked
                                // PLAYING or STREAMING that is not the service's current track is
                                // set to STOPPED.
                                if (queueEnabled &&
                                        (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                            (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                        if (!usesServicePlaylist || !isNowPlaying) {
                                            activity.audioCacheService.setItemState(trackKey,
                                                    CacheItem.CacheState.STOPPED);
                                            cacheNeedsRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track on this playlist is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped player
                            // leaves its state unchanged.
                            if (usesServicePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(trackKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(trackKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheNeedsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(trackKey,
                                            CacheItem.CacheState.PAUSED);
                                    cacheNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only download marks are reconciled; the continue
                    // statements skip the change flag for records that were already consistent.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackKey = item.uri;
                            CacheItem cacheItem = null;
                            if (activity.audioCacheService.hasItem(trackKey)) {
                                cacheItem = activity.audioCacheService.getItem(trackKey);
                            }
                            if (cacheItem != null) {
                                if (cacheItem.downloaded) {
                                    boolean isInCachePrefix = cacheEnabled &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!isInCachePrefix) {
                                        activity.audioCacheService.setItemDownloaded(trackKey, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInCachePrefix = cacheEnabled &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (isInCachePrefix) {
                                        activity.audioCacheService.setItemDownloaded(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackKey, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cacheNeedsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return cacheNeedsRefresh;
        }

        /**
         * The Boolean from doInBackground decides whether the list redraws; a cancelled task never
         * redraws.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
}
