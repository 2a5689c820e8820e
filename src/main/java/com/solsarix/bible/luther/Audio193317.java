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

/**
 * Displays the playlist and provides media controls connected to the service.
 */
public class Audio193317
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{

    private static boolean loggingEnabled = true;

    /**
     * Request code of a sound-setting request that is waiting on a permission answer or on the
     * system settings screen: 1 ringtone, 2 notification, 3 alarm, or -1 when nothing is pending.
     * setSoundWithPermission and requestWriteSettingsWithPermission set it. A refusal, a cancel or
     * a finished permission result puts it back to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position paired with pendingPermissionCode. onActivityResult retries the request
     * only when both values are not -1, so the two must always be set and cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Name given both to the playlist built from resources in onCreate and to the empty builder
     * handed to the manager before expanding, so the two ways of getting the playlist produce
     * playlists with the same name.
     */
    private static final String Audio193317_PLAYLIST_ID = "Audio193317/playlist_49";

    /** Toast object reused by showToast() */
    private Toast toast = null;

    /** Color under theme for active buttons and text on the player buttons */
    private int activeColor = -536870913;    // (int)0xDFFFFFFF

    /** Color under theme for inactive buttons on the player buttons */
    private int inactiveColor = -536870913;  // (int)0xDFFFFFFF

    /**
     * Static, so every instance of this activity shares one gate. shouldShowAds asks it with the
     * key "none".
     */
    private static AdGate adController = new AdGate();

    /**
     * Last color other than -1 passed to applyColors. It is painted behind the music controls.
     */
    private int backgroundColor;


    /////////////////////////////////////////////////////////////
    // widgets
    /////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListState reads the first fully visible row from it, and
     * restoreListScroll scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set to null in onStop and found again by refreshPlaybackUi and the Stopped branch of the
     * receiver. Its max is the service's duration and its progress the service's position, in
     * whatever unit getDuration and getCurrentPosition share.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, which makes the next setTrackTitle
     * look it up again and makes refreshPlaybackUi take the title from the service.
     */
    private TextView titleView;
    /**
     * Play and pause buttons are shown as a pair: updatePlayPauseButtons makes exactly one of them
     * visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /////////////////////////////////////////////////////////////
    // object references and variables related to playback and service binding
    /////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * when it finds this false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to AudioService is issued, before any connection arrives. onStart
     * skips binding while it is set, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache service binding. onStop also unbinds the cache connection when only
     * bindRequested is set, because onStart issues both binds together.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Context menu actions and PlaylistCacheTask call it
     * directly when it is not null; the download and delete actions otherwise fall back to sending
     * intents to the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * The receiver fields are null while unregistered. onStart creates and registers each only
     * when it is null, and onStop unregisters and nulls it, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it without a null check, so onCreate must run
     * before them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The refresh action item, or null before the options menu exists or when needRefreshAction
     * left it out. startRefreshAnimation falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    /**
     * True when the track arrays have to be expanded by the playlist manager. It chooses between
     * loading and building in onCreate, triggers saving in onStop and reloading in onRestart, and
     * is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted to it run there. It is used to show and remove the track info dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /** Track that we should immediately start playing. Zero-based. -1 for none. */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once a playlist and the service are both available. It is cleared
     * after use in onServiceConnected and refreshPlaylistAdapter.
     */
    private boolean autoPlayFirst;
    private boolean inConfigChange;
    private int rotation = -1;
    /**
     * The activity's playlist. It may be replaced by the service's own instance when both describe
     * the same playlist, after which index and mode changes made here are seen by the service as
     * well.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept in the saved state and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /////////////////////////////////////////////////////////////
    // variables related to controlling blinker
    /////////////////////////////////////////////////////////////

    private BlinkTimer blinker;
    /**
     * Flipped by the blinker runnable on each tick, so while the player is paused the elapsed time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /////////////////////////////////////////////////////////////
    // variables related to controlling player type
    /////////////////////////////////////////////////////////////

    private PlayerType playerType = PlayerType.STREAM;

    /////////////////////////////////////////////////////////////
    // background tasks
    /////////////////////////////////////////////////////////////

    private PlaylistCacheTask cacheTask;
    private PendingTask trackInfoLoader;

    /**
     * Position passed to TrackLabels.getLabel when no share text can be built. It starts at -1.
     */
    int playingIndex = -1;

    /////////////////////////////////////////////////////////////
    // context menu and action bar flags
    /////////////////////////////////////////////////////////////

    /** Show a "Set as Ringtone" item */
    private boolean ringtoneMenuEnabled = false;

    /** Show a "Set as Notification sound" item */
    private boolean notificationMenuEnabled = false;

    /** Show a "Set as Alarm sound" item */
    private boolean alarmMenuEnabled = false;

    /** Show a "Share" item on the context menu */
    private boolean contextShareEnabled = true;

    /** Show a "Share" item on the Actionbar */
    private boolean shareActionVisible = true;

    /////////////////////////////////////////////////////////////
    // variables saved in savedInstanceState
    /////////////////////////////////////////////////////////////

    private boolean needRefreshAction = false;
    /**
     * True when a refresh animation was asked for before refreshItem existed. onCreateOptionsMenu
     * starts the animation when it finds this set, and the value is kept in the saved state.
     */
    private boolean progressWhenReady = false;

    // variables that remember the track info dialog status
    // for redisplay after screen rotation

    /** currently showing the track info dialog */
    boolean showingTrackInfo;

    /** value of the Title field of track info */
    String trackInfoTitle;

    /** value of the Album field of track info */
    String trackInfoAlbum;

    /** value of the Artist field of track info */
    String trackInfoArtist;

    /** value of the Release Date field of track info */
    String trackInfoYear;

    /** value of the Shoutcast field of track info */
    String trackInfoShoutcast;

    /** value of the Description field of track info */
    String trackInfoDescription;

    /** y-position to scroll the track info dialog to */
    int trackInfoScrollY;

    /** track for which a track info task is running */
    AudioItem pendingTrackInfoItem;

    /** address of the last 7.html that could not be used */
    volatile String lastBadHtml;

    /** content view of the track info dialog */
    private View trackInfoView;

    /** task to get track info */
    TrackInfoTask trackInfoTask;


    ///////////////////////////////////////////////////////////////////////////
    // AudioService service connection
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind from onStart or playTrack completes. It takes the
        // service object out of the binder, refreshes the controls, reconciles the two playlists
        // and then consumes any pending autoplay request. The playlist is reconciled first so that
        // playTrack hands the service the shared instance.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast without a check, so the service must return a ServiceBinder from
            // onBind; any other binder type throws ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so at this point isPlayingThisPlaylist
            // compares against the activity's own playlist.
            refreshPlaybackUi();

            // A service already paused on this playlist makes the elapsed time blink, the same as
            // a Paused broadcast would.
            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                {
                    blinker.start();
                }
            }

            // if the service has no tracks, give it ours; otherwise pick up the service's copy
            if ( playlist != null && audioService != null )
            {
                // An empty or missing service playlist is replaced by ours with a start position
                // of 0 and auto-resume off. A service playlist with tracks is only adopted when it
                // is the same playlist; a different one is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When playlist.isSamePlaylist(servicePlaylist) holds, the service's copy replaces ours and
                    // the adapter is pointed at it as well, so the rows and the service use the
                    // same object.
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The pending track is played only when the service is stopped, or paused on a
                // different playlist. It is cleared either way so it fires at most once. Example:
                // autoPlayTrack 3 with the service paused on this same playlist leaves playback
                // alone and resets the request to -1.
                if ( autoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() || audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()) )
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if ( autoPlayFirst )
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are repainted after every connection. Their modes come from saved
            // preferences first and fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so the null
        // checks elsewhere do not notice a lost connection.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheService service connection
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Runs when the cache service is bound. It picks the shared cache file and then merges
        // this activity's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before mergeAndDelete is called, so the merge has a
            // target.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193317_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Drops trackInfoLoader together with the bound flag.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };


    /** updates the seekbar and elapsed time every second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and shows it on the seek bar and the elapsed text. A position
        // of -1 shows "0:00"; setProgress(-1) is clamped to 0 by ProgressBar.
        @Override
        public void run()
        {
            if ( audioService != null && seekBar != null )
            {
                int position = audioService.getCurrentPosition();
                if ( position != -1 )
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms while audioService.isPlaying() is true; once
                // false the loop ends and only refreshPlaybackUi posts it again.
                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // AudioService broadcast receiver
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Every broadcast is handled on the main thread through LocalBroadcastManager. Actions are
         * tested one by one and each handled branch returns.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Also returns while audioService is null, since isPlayingThisPlaylist needs the
            // service; broadcasts about other playlists never touch these controls.
            if ( ! isPlayingThisPlaylist() )
            {
                return;  // we're only paying attention to our own playlist
            }

            if ( "com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service must always
                // send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing already shows the pause button, stops any blinking and resets the
                    // elapsed time, so the controls look active before audio starts.
                    case Preparing: {
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar may have been set to null by onStop, so it is looked up again
                    // before being reset.
                    case Stopped: {
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text. Example: "No track" stays, while a track title or an
                        // error message becomes "".
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi sets the seek range and title and restarts the
                    // once-a-second progress loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the last position and starts the blink timer; Preparing,
                    // Stopped and Playing each stop it again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the list can show the new state
                // of the playing row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // pass along progress from the service to the seekbar and the elapsed time display

            if ( "com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action) )
            {
                // The position extra defaults to 0 when missing, which moves the seek bar to the
                // start.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // update music widget title

            if ( "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String title = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty title is replaced by the no_track text. A non-empty title is replaced
                // by "" while the service is stopped and the current text is something other than
                // no_track.
                if ( title == null || title.length() == 0 )
                {
                    title = getString(R.string.no_track);
                }
                else if ( audioService != null )
                {
                    if ( audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }

            // TRACK_CHANGED is received but returns without changing anything; the title and
            // position arrive through their own broadcasts.
            if ( "com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action) )
            {
                return;
            }

            // here we only care about error messages

            if ( "com.solsarix.bible.luther.broadcast.ERROR".equals(action) )
            {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if ( errorMessage != null )
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // SetRingtoneService broadcast receiver
    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ! "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // PlaylistManager broadcast receiver
    ///////////////////////////////////////////////////////////////////////////

    /** listens for playlist retrieval events generated by PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
         * current one, a missing saved playlist starts an expansion, and an expansion error stops
         * the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean needToStartPlayer;

            if ( "com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist. It is true when the service has no playlist or holds the same
                // one, and then the new playlist is also handed to the service below.
                needToStartPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so that the new playlist keeps the modes
                // currently in use.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static current playlist rather than
                // through the intent; a null result leaves everything as it was.
                Playlist newPlaylist = Audio193317_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the current index chosen to match the
                    // service's track is the one the list shows.
                    syncServicePlaylist(playlist);

                    // Besides redrawing the list, this may start a pending autoplay now that a
                    // playlist exists.
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if ( needToStartPlayer )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed because isPlayingThisPlaylist may have changed
                    // with the new playlist.
                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // no saved playlist, so expand it

            if ( "com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // With nothing saved, the playlist is expanded from the resource arrays, which
                // also starts the refresh animation.
                expandPlaylist();
                return;
            }

            // playlist manager is done expanding

            if ( "com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same steps as the loaded case, except that no save is requested here (the expand
                // intent already asks the manager to save), the controls are not refreshed, and
                // the animation is stopped even when no playlist came back.
                needToStartPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio193317_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( needToStartPlayer )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Playlist Manager request failed

            if ( ! "com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // Read only for the ERROR action. A missing status does nothing, and valueOf
                // throws for a name that PlaylistStatus does not have.
                String statusString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if ( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch ( status )
                    {
                        // Only an expansion error stops the spinning refresh item; other statuses
                        // are ignored.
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


    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheService broadcast receiver
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The blinker is created here, before any lifecycle callback, so the connection callback and
     * receiver can start and stop it at any time.
     */
    public Audio193317()
    {
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Does nothing until setCurrentTimeText or the blinker's first run has a view;
                // currentTimeView is looked up lazily.
                if ( currentTimeView != null )
                {
                    // Visibility is applied from the flag first and then the flag is flipped, so
                    // successive ticks alternate.
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = ! blinkVisible;
                }
            }
        });
    }


    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }


    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Loads the superclass's ads, then places a banner in the content ad layout, as onCreate also
     * does.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected final String getActivityTitle()
    {

        return getString(R.string.Audio193317_activity_title);
    }


    @Override
    protected final void setContentLayout()
    {

        setContentView(R.layout.audio_main);
    }


    /**
     * Ads are shown only when the shared gate allows them for this activity under the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adController.isEnabled(this, "none");
    }


    /** start spinning the refresh icon, or remember to do so once the menu item exists */
    private void startRefreshAnimation()
    {
        // When the item exists the flag is cleared and the action view expanded; otherwise the
        // flag is set so onCreateOptionsMenu comes back here once refreshItem is found.
        boolean needProgressWhenReady = false;

        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            needProgressWhenReady = true;
        }

        progressWhenReady = needProgressWhenReady;
    }


    /** stop spinning the refresh icon */
    private void stopRefreshAnimation()
    {
        // Clears the deferred flag even when there is no item, so a menu created later does not
        // start the animation.
        if ( refreshItem != null )
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }


    /** update everything on the player. If the service is not playing this playlist, the controls are reset and disabled. */
    private void refreshPlaybackUi()
    {
        // The seek bar is found again on every call because onStop drops it; without it in the
        // layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar == null )
        {
            return;
        }

        // Without a service, or when the service holds another playlist, every control is reset
        // and the seek bar disabled, so no drag can seek someone else's playback.
        if ( audioService == null || ! isPlayingThisPlaylist() )
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // recyclerView is used without a null check, so this method must not run before
            // onCreate has found the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // An unprepared service has no duration or position yet, so only the progress is reset;
        // the listener and buttons below are still set up.
        if ( ! audioService.isPrepared() )
        {
            seekBar.setProgress(0);
        }
        else
        {
            int position;
            int duration;
            String elapsedText;

            // The max is set before the progress so the position is not clamped against an older,
            // shorter range.
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when there is no cached view, no text, or
            // the no_track text; an error message or a blanked title shown by the receiver is
            // otherwise kept.
            if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 means none is known and shows as "0:00".
            position = audioService.getCurrentPosition();
            if ( position != -1 )
            {
                seekBar.setProgress(position);
                elapsedText = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                elapsedText = "0:00";
            }
            setCurrentTimeText(elapsedText);

            // Example: a duration of -1 shows "0:00" as the total; any other value is formatted by
            // TimeFormatter.
            duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            // Starts the progress loop, which keeps reposting itself while the service plays.
            if ( audioService.isPlaying() )
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        // A fresh listener is installed on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags are handled; setProgress calls from this class arrive with
                // fromUser false and cause no seek.
                if ( fromUser && audioService != null )
                {
                    // only seek the service when it is playing this playlist
                    if ( isPlayingThisPlaylist() )
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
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

        // Both paths above end here, so after a refresh of this playlist the play/pause pair
        // always matches audioService.isPlaying().
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /** Refresh the adapter with the contents of the playlist and start any pending autoplay. */
    private void refreshPlaylistAdapter()
    {
        // Until onCreate has found the list view nothing happens, a pending autoplay included.
        if ( recyclerView == null )
        {
            return;
        }

        // The first call creates the adapter with this activity in its listener and menu-creator
        // roles; later calls only hand the existing adapter the new playlist.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio193317));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored under "listIndex" after every refresh, or to row 0 when none
        // is stored.
        restoreListScroll();

        // Without both a playlist and a service the autoplay request stays pending, to be consumed
        // by onServiceConnected.
        if ( playlist != null && audioService != null )
        {
            boolean sameAsService;

            // Example: autoPlayTrack 2 with the service stopped calls playTrack(2); the request is
            // reset to -1 whether or not it played.
            if ( autoPlayTrack >= 0 )
            {
                sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() && ! sameAsService).
                if ( audioService.isStopped() || audioService.isPaused() && ! sameAsService )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request of either kind this returns before autoPlayFirst is
                // touched.
                if ( ! autoPlayFirst )
                {
                    return;
                }
                sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! sameAsService )
                {
                    playTrack(0);
                }
            }

            // autoPlayFirst is cleared once either branch has run.
            autoPlayFirst = false;
        }
    }


    /** Start playback of the item at the given zero-based position in the current playlist. */
    private void playTrack(int position)
    {
        // The index is set on the playlist first, so the playlist handed to the service already
        // points at the chosen track.
        if ( playlist != null )
        {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is used without a check, so this must run after onCreate; the row's item
        // comes from the adapter, not the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, or when adapter.getItem(position) gives null, no intent is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ( item != null && audioService != null )
        {
            // The service gets this playlist before the play intent, so the TRACK_INDEX extra
            // refers to its positions.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The action comes from audioService.getPlayAction(); TRACK_INDEX carries the zero-based position.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next refreshPlaybackUi take the title from the
            // service.
            titleView = null;
            // When the connection was lost the play intent is also used to bind again;
            // onServiceConnected will refresh the controls, so this returns early.
            if ( ! serviceBound )
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed at once.
            refreshPlaybackUi();
        }
    }


    /** hand a newly loaded playlist to the service, keeping the service's current track where possible */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives newPlaylist to the service unless the service holds a different playlist. When it
        // holds the same one, newPlaylist's current index is moved to the service's current track
        // and newPlaylist takes the service's playback state.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist serviceList = audioService.getPlaylist();

            if ( serviceList != null )
            {
                Playlist.prepare();
                // Both callers assign the new playlist to the field before calling, so this
                // compares the service's copy with newPlaylist itself; an identical copy skips the
                // index search.
                if ( ! serviceList.isIdentical(playlist) )
                {
                    // A different playlist on the service returns here, so the service keeps
                    // playing its own list and is not given newPlaylist.
                    if ( ! serviceList.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }
                    // The service's own index is trusted when the item at that index is the
                    // service's current item; otherwise the item is looked up in newPlaylist.
                    int currentTrackIndex = serviceList.getCurrentIndex();

                    // Example: the service is at index 4 but its current item is now at position 6
                    // of newPlaylist; indexOf finds 6, or indexOfUri finds it by uri when indexOf
                    // returns -1.
                    if ( currentTrackIndex == -1 || ! AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()) )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if ( currentTrackIndex == -1 )
                            {
                                // Falls back to matching by the item's uri when the item
                                // itself is not found.
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // The index, possibly -1 from a failed search, is applied only when
                    // newPlaylist.isValidIndex accepts it.
                    if ( newPlaylist.isValidIndex(currentTrackIndex) )
                    {
                        // An index that isValidIndex rejects, -1 included, leaves newPlaylist's
                        // current index unchanged.
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's state is copied into newPlaylist.playerState, which saveListState later
                // stores under "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or held the same one; the start position is
            // reset as in the other hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    // helper methods
    /////////////////////////////////////////////////////////////////////////////


    /** Show the track title text and remember it for redisplay */
    private void setTrackTitle(String title)
    {
        // The text is stored before the view is looked up, so it survives in the saved state even
        // when no view exists yet.
        statusText = title;

        if ( titleView == null )
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null )
        {
            titleView.setText(title);
        }
    }


    /** set the current time text on the player UI  */
    private void setCurrentTimeText(String title)
    {
        // The view is looked up on first use and cached; the blinker relies on this cache to find
        // the view to toggle.
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(title);
        }
    }

    /**
     * Same lazy lookup as the elapsed time, for the total time view.
     */
    private void setTotalTimeText(String title)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(title);
        }
    }


    /** stop blinking the elapsed time */
    private void stopBlinking()
    {
        // Only acts once the time view is known, and leaves it visible, so stopping in the hidden
        // half of a blink does not leave the time hidden.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /** update controls when state changes */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service holds this playlist;
        // passing true while another playlist plays still shows the play button.
        boolean playCtrlsVisible;

        playCtrlsVisible = playing && isPlayingThisPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( playCtrlsVisible )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( playCtrlsVisible )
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
     * Fill in the track info fields from the result and show the track info dialog
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 result)
    {
        // The task fields are cleared on the calling thread at once; the dialog work is posted to
        // handler so it runs on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String distributorTitle;
                    String description;

                    // The progress dialog 3 is removed before the info dialog 2 is shown.
                    removeDialog(3);

                    // TrackMetadata2.empty() is compared by identity and treated like null: only the
                    // item's title is shown.
                    if ( result != null && result != TrackMetadata2.empty() )
                    {
                        // Fields are joined with the platform line separator.
                        String NL = System.getProperty("line.separator");
                        // Example: title "Song" with result.getSongTitle() "Radio X" gives "Song", a blank
                        // line, then "Radio X"; an empty getSongTitle() gives the title alone.
                        distributorTitle = result.getSongTitle().length() > 0 ? audioItem.title + NL + NL + result.getSongTitle() : audioItem.title;
                        // A status of 0 selects the offline text and any other value the online
                        // text.
                        int online = result.status;
                        int currentListeners = result.currentListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int bitrate = result.bitrate;

                        // The listener figures and bitrate are formatted into localized lines.
                        // Example: status 1, 5 current and 3 unique listeners give the online
                        // line, then the current-listeners line built from 5 and 3, then the peak,
                        // max and bitrate lines.
                        description = getString(online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, maxListeners) + NL +
                                getString(R.string.metadata_bitrate, bitrate);
                    }
                    else
                    {
                        distributorTitle = audioItem.title;
                        description = "";
                    }
                    // All info fields are filled before showDialog(2) because onPrepareDialog
                    // reads them to decide which sections to show.
                    trackInfoTitle = distributorTitle;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A newly fetched dialog starts scrolled to the top; only a restored dialog
                    // uses a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Managed dialog 2 is created once by onCreateDialog and filled by
                    // onPrepareDialog on every show.
                    showDialog(2);

                    // The label records whether the item's uri differs from lastBadHtml.
                    Analytics.logDetail("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * -1 means no background color was given, so the controls keep their current background; the
     * accent color is always passed on, where -1 selects the theme color.
     */
    @Override
    protected final void applyColors(int color, int accentColor)
    {
        if ( color != -1 )
        {
            backgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null )
            {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }


    /** Apply the player colors; -1 takes the active color from the toolbar theme */
    private void applyThemeColors(int color)
    {
        // Sets activeColor and inactiveColor and paints the player controls with them. The
        // indicators use the inactive color here until their update methods repaint them.
        int toolbarThemeAttr;

        // With -1 the toolbar theme's text color becomes the active color; without a toolbar theme
        // activeColor keeps its previous value.
        if ( color == -1 )
        {
            toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if ( toolbarThemeAttr != 0 )
            {
                Context themeResourceId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                this.activeColor = ThemeUtils.getTextColor(themeResourceId);
            }
        }
        else
        {
            this.activeColor = color;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if ( toolbarThemeAttr != 0 )
        {
            Context themeResourceId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            this.inactiveColor = ThemeUtils.getSecondaryColor(themeResourceId, this.activeColor);
        }

        // Play, pause, skip buttons and both time texts use the active color; every lookup is
        // null-checked so layouts without a control still work.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if ( playButton != null )
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if ( nowPlaying != null )
        {
            nowPlaying.setTextColor(activeColor);
        }

        TextView elapsed = (TextView) findViewById(R.id.time_current);
        if ( elapsed != null )
        {
            elapsed.setTextColor(activeColor);
        }

        ImageView skipBackButton = (ImageView) findViewById(R.id.prev);
        if ( skipBackButton != null )
        {
            skipBackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView skipForwardButton = (ImageView) findViewById(R.id.next);
        if ( skipForwardButton != null )
        {
            skipForwardButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons get the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color for modes that are on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIcon != null )
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIcon != null )
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if ( total != null )
        {
            total.setTextColor(activeColor);
        }
    }


    /**
     * Update the local and service playlist shuffle mode, the indicator and the saved preference.
     *
     * @param mode new shuffle mode
     * @param toast message to show, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        // Sets the mode on the activity's playlist and on the service's playlist, shuffling each
        // when SHUFFLE is chosen. When the service holds the same object as playlist, that object
        // was already shuffled by the first block.
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        // Without a service only the local playlist changes; the service's copy, if any, is
        // updated directly rather than through a service call.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if ( currentPlaylist != null )
        {
            currentPlaylist.shuffleMode = mode;
            // The service's copy gets its own shuffle() call only when currentPlaylist.hasSameOrder(playlist) is
            // false or there is no local playlist.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? ! currentPlaylist.hasSameOrder(playlist) : true) )
            {
                currentPlaylist.shuffle();
            }
        }

        // update indicator and save state
        updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE" in the app preferences, where getShuffleMode reads it
        // before looking at any playlist.
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator button shows a toast.
        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }


    /** update the shuffle mode indicator */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL and unknown modes reset the plain shuffle icon in the inactive color; SHUFFLE
        // only recolors, keeping whichever drawable is already set.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if ( imageView != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /** update the repeat mode indicator */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
        // repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
        ImageView repeatIndicator;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if ( repeatIndicator != null )
        {
            switch ( mode )
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS shares its icon with OFF, so only the color tells the two apart.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /** update the service and local playlist repeat mode, the indicator and the saved preference */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // The service gets the mode through setRepeatMode, unlike shuffle where its playlist field
        // is written directly; the local playlist is updated separately.
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Stored under "REPEAT_MODE", the key getSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }


    /**
     * simple OK/Cancel dialog box
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {

        // The same listener serves both buttons, so callers switch on which and treat anything but
        // BUTTON_POSITIVE as a refusal; the cancel listener covers back presses and outside
        // touches.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }


    /**
     * set the selected track as a system sound - ringtone, notification, or alarm sound.
     *
     * @param position index of the track in the playlist
     * @param type 1=Ringtone, 2=Notification, 4=Alarm
     */
    private void setAsSound(int position, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a device where isNonGsmPhone holds. Only then is
        // SetRingtoneService started with the item, the playlist folder and the type; each failed
        // check shows its own toast.
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item;

                // isValidIndex(position) is checked before getItem(position), so an out-of-range position ends in
                // the "could not get" toast.
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                // An invalid or empty position reaches the "could not get" toast rather than an
                // exception.
                if ( item != null )
                {
                    if ( item.type.isLiveStream() )  // live stream
                    {
                        // getSoundTypeName throws for types other than 1, 2 and 4; every caller
                        // passes a RingtoneManager type constant.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( ! isNonGsmPhone() && type == 1 )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * returns a localized name for the type of sound, used in messages.
     *
     * @param type 1, 2, or 4
     */
    private String getSoundTypeName(int type)
    {
        // The cases are RingtoneManager's constants, 4 alarm, 2 notification and 1 ringtone,
        // matching the values setAsSound receives.
        switch ( type )
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private void savePlaylist()
    {
        // The playlist goes to the manager through its static current playlist, set before
        // startService; the intent carries only the action and file name.
        Intent intent;

        intent = new Intent("com.solsarix.bible.luther.Audio193317.PlaylistManager.action.SAVE", null, this, Audio193317_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193317_playlist.json");
        Audio193317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the maximum
        // age is 0 while track info is active and one day otherwise.
        Intent intent;

        intent = new Intent("com.solsarix.bible.luther.Audio193317.PlaylistManager.action.LOAD", null, this, Audio193317_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193317_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private void expandPlaylist()
    {
        // Seeds the manager's current playlist with an empty builder result carrying this
        // playlist's name, class-name id and current modes, then passes the four resource array
        // ids. The manager is asked to save after expanding, and the animation started here is
        // stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent;

        // Built with the application context, unlike the other manager intents.
        intent = new Intent("com.solsarix.bible.luther.Audio193317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193317_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = Audio193317_PLAYLIST_ID;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The id is the class name, the same id the playlist built in onCreate gets.
        playlistBuilder.id = getClass().getName();
        Audio193317_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193317_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193317_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193317_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193317_track_types);

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193317_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }


    /** save the list scroll position and the playlist's player state and current track */
    private void saveListState()
    {
        // Writes to the activity's own preferences (getPreferences), separate from the app
        // preferences holding the modes. Nothing is saved without a layout manager.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int firstVisiblePosition;

        if ( layoutManager != null )
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisiblePosition == -1 )
            {
                firstVisiblePosition = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if ( playlist != null )
                    {
                        // playlist.playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        // Stores the playlist's current index under "currentTrack" beside its
                        // player state.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /** scroll the list back to the saved position */
    private void restoreListScroll()
    {
        // Reads the "listIndex" value written by saveListState, 0 when absent; without a layout
        // manager nothing scrolls.
        SharedPreferences prefs;
        int firstVisiblePosition;

        prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            firstVisiblePosition = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }


    private SharedPreferences getAppPreferences()
    {
        // A named private preferences file, distinct from the per-activity file used by
        // saveListState.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Returns SEQUENTIAL when nothing is stored and null only when there are no preferences; a
     * stored name that ShuffleMode does not have makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs;
        prefs = getAppPreferences();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }


    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs;
        prefs = getAppPreferences();
        // Same rules as the shuffle mode, with OFF as the default when nothing is stored.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }


    /**
     * Returns the saved shuffle mode; without saved preferences, the playlist's or the service's mode,
     * or sequential if there is neither.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order of sources: saved preference, then the playlist's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = getSavedShuffleMode();

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Returns the saved repeat mode; without saved preferences, the playlist's or the service's mode,
     * or off if there is neither.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode savedMode = getSavedRepeatMode();

        if ( savedMode == null )
        {
            if ( playlist != null )
            {
                savedMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                savedMode = audioService.getRepeatMode();
            }
            else
            {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }


    /**
     * Display a message in a Toast, reusing the same Toast object.
     */
    private void showToast(String text)
    {
        // Null or empty text is ignored. The toast is created once with the short duration and its
        // text replaced on later calls, so a new message replaces the one on screen.
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * True when s is not null and differs from lastBadHtml, the last stream address whose status
     * page could not be used.
     */
    private boolean isNewHtml(String s)
    {
        // False for null, so an item without a uri never starts a stream info task.
        return s != null && ! s.equals(lastBadHtml);
    }


    /** true when the service is playing this activity's playlist */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds the same playlist, in any state including stopped or
        // paused, not only while audio plays.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * True when there is no TelephonyManager or the device reports any phone type other than
     * PHONE_TYPE_NONE; setAsSound refuses ringtones and the context menu hides the ringtone item
     * when this is false.
     */
    private boolean isNonGsmPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * This method returns true only if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // True only for a read-write mount; MEDIA_MOUNTED_READ_ONLY and every other state count as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    //////////////////////////////////////
    // inheritance
    //////////////////////////////////////

    @Override
    public void onStart()
    {
        IntentFilter filter;

        // After super, the player type is read, the services are bound once per start, the three
        // receivers are registered, and the controls are refreshed.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are tested so that a bind still waiting for its connection is not issued a
        // second time.
        if ( ! serviceBound && ! bindRequested )
        {
            Intent serviceStarterIntent;

            bindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            serviceStarterIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            serviceStarterIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(serviceStarterIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for the five service actions; onReceive ignores them unless the service holds
        // this playlist.
        if ( audioServiceReceiver == null )
        {
            filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                // Registered with the local manager, so only broadcasts sent through
                // LocalBroadcastManager in this process are delivered.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers all five manager actions; PLAYLIST_SAVED is registered but changes nothing in
        // onReceive.
        if ( playlistManagerReceiver == null )
        {
            filter = new IntentFilter("com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the reset state; onServiceConnected refreshes
        // again once the service is known.
        refreshPlaybackUi();
    }


    /** synchronizes the cache service's state of each track with the files and the player */
    final class PlaylistCacheTask
            extends AsyncTask
    {

        /**
         * The activity whose playlist and services are read. doInBackground dereferences it at
         * once, so it must be set before execute.
         */
        Audio193317 activity;


        /**
         * Runs on a background thread and reads the activity's fields without locking. It returns
         * Boolean true when any cache state was changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {

            // Stays false when there is no playlist or cache service, in which case onPostExecute
            // does nothing.
            Boolean changed = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                int count;
                int i;
                AudioItem item;
                AudioItem iAmCurrent;
                boolean isCurrent;
                boolean isPresent;
                boolean isPlaying;
                CacheItem cacheItem;
                boolean manageCache;
                boolean preloadOnDemand;

                // With manageCache off every file check below fails, so each entry with
                // cacheItem.downloaded set gets setItemDownloaded(uriString, false) and each DOWNLOADED one is set to NONE.
                manageCache = CachePreferences.isCacheEnabled();
                // Auto download decides whether QUEUED tracks are started below.
                preloadOnDemand = CachePreferences.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // True when the service holds this playlist, whatever its playback state;
                    // iAmCurrent is only meaningful then.
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, iAmCurrent comes from AudioItem.empty()
                    // rather than from the service.
                    iAmCurrent = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends it between items.
                    count = activity.playlist.size();

                    for ( i = 0; i < count && ! isCancelled(); i++ )
                    {
                        item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uriString = item.uri;
                            // An item counts as current only when it matches the service's current
                            // item.
                            isCurrent = item.isSameAs(iAmCurrent);

                            // Only tracks for which the cache service's hasItem() holds are checked
                            // against files.
                            if ( activity.audioCacheService.hasItem(uriString) )
                            {
                                // Only tracks the cache service already knows are checked against
                                // files; unknown tracks are skipped.
                                cacheItem = activity.audioCacheService.getItem(uriString);

                                if ( cacheItem.downloaded )
                                {
                                    // A downloaded flag whose file cannot be found is cleared.
                                    // Example: fileName "a.mp3" with no file at the service's item
                                    // path calls setItemDownloaded(uri, false) and marks a change.
                                    isPresent = manageCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if ( ! isPresent )
                                    {
                                        activity.audioCacheService.setItemDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED state without the flag is repaired both ways:
                                    // an existing file sets the flag, a missing one resets the
                                    // state to NONE, and either counts as a change.
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        isPresent = manageCache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                        if ( isPresent )
                                        {
                                            activity.audioCacheService.setItemDownloaded(uriString, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state tested below is the one read from this cache item.
                                CacheItem.CacheState flag = cacheItem.state;

                                // With preloadOnDemand, a QUEUED track that passes item.isDownloadable() and is
                                // not a live stream goes to startDownload(), the call group 12 makes when the
                                // cache service is bound.
                                if ( preloadOnDemand && flag == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && ! item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ( (flag == CacheItem.CacheState.PLAYING || flag == CacheItem.CacheState.STREAMING)
                                        && (! isPlaying || ! isCurrent) )
                                {
                                    // a track marked as playing that the service isn't playing
                                    activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark the service's current track with its playback state
                            if ( isPlaying && isCurrent )
                            {
                                // The current track of this playlist is then marked STREAMING,
                                // PLAYING or PAUSED according to the service's isPlaying(), isStreaming() and isPaused().
                                if ( activity.audioService.isPlaying() )
                                {
                                    // Streaming is tested before plain playing, so a streaming
                                    // track is marked STREAMING rather than PLAYING.
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    // A paused service marks the track PAUSED; a stopped service
                                    // leaves its state as set above.
                                    activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else        // no audio service - sync to available caches
                {
                    // Without the audio service only the file checks run; no download is started
                    // and no playback state is marked.
                    count = activity.playlist.size();

                    for ( i = 0; i < count && ! isCancelled(); i++ )
                    {
                        item = activity.playlist.getItem(i);

                        if ( item != null )
                        {
                            String uriString = item.uri;

                            if ( activity.audioCacheService.hasItem(uriString) )
                            {
                                cacheItem = activity.audioCacheService.getItem(uriString);

                                if ( cacheItem.downloaded )
                                {
                                    isPresent = manageCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if ( ! isPresent )
                                    {
                                        activity.audioCacheService.setItemDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        isPresent = manageCache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                        if ( isPresent )
                                        {
                                            activity.audioCacheService.setItemDownloaded(uriString, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed to Boolean for the untyped AsyncTask result.
            return changed;
        }


        @Override
        protected final void onCancelled()
        {
        }


        /**
         * Runs on the main thread after doInBackground. A cancelled task or an unchanged cache
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ( ! isCancelled() )
            {
                if ( changed && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu entries, so the handlers can use itemId as a playlist
        // index.
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend only on their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isNonGsmPhone holds, matching the check
            // setAsSound makes before setting a ringtone.
            if ( ringtoneMenuEnabled && isNonGsmPhone() )
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled )
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled )
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( contextShareEnabled )
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Negative positions are ignored; any other row starts playing through playTrack and records a
     * Play event.
     */
    @Override
    public final void onItemClick(final int position)
    {
        String playlistTag;
        String activityTitle;

        if ( position < 0 )
        {
            return;
        }

        playTrack(position);
        playlistTag = getEventName();
        activityTitle = getString(R.string.Audio193317_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio193317");
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View view)
    {
        Intent playerIntent;

        if ( view == null )
        {
            return;
        }

        switch ( view.getId() )
        {
            // Hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist.
            case R.id.play: {

                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String playlistTag = getEventName();
                    String activityTitle = getString(R.string.Audio193317_activity_title);

                    Analytics.trackEvent("Audio", "Play", "Audio193317");
                }
                break;
            }

            // Pause and stop go to the service whatever playlist it holds.
            case R.id.pause: {

                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if ( audioService != null )
                {
                    playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            }

            // With the service on this playlist the service moves back a track. Otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            case R.id.prev: {
                if ( isPlayingThisPlaylist() )
                {
                    playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else if ( playlist != null )
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same rule as previous: the service advances when it holds this playlist, otherwise
            // only the local cursor moves, with MANUAL as the reason.
            case R.id.next: {
                if ( isPlayingThisPlaylist() )
                {
                    playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else if ( playlist != null )
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles: SEQUENTIAL turns to SHUFFLE and any other mode turns to SEQUENTIAL, with a
            // toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode;
                String prompt;

                mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    prompt = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, prompt);
                }
                else
                {
                    prompt = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, prompt);
                }
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                String prompt;
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode )
                {
                    case OFF: {
                        prompt = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, prompt);
                        break;
                    }
                    case ONE_TRACK: {
                        prompt = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, prompt);
                        break;
                    }
                    case ALL_TRACKS: {
                        prompt = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, prompt);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int itemId;

        // Handled groups return true even when a check makes them do nothing; unknown groups go to
        // the superclass.
        itemId = item.getItemId();
        // -1 is left to the superclass; any other id is the track position set in onCreateItemContextMenu(ContextMenu,
        // int).
        if ( itemId == -1 )
        {
            return super.onContextItemSelected(item);
        }

        switch ( item.getGroupId() )
        {
            // The item is recorded before showDialog(3), because onPrepareDialog reads
            // pendingTrackInfoItem to choose and start the metadata task.
            case 6: {
                if ( playlist != null )
                {
                    audioItem = playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 are gated by their menu flags and double as permission request codes.
            // When system settings cannot be written, the user is sent to the settings screen and
            // onActivityResult retries.
            case 1: {
                if ( ringtoneMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if ( notificationMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if ( alarmMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsWithPermission(3, itemId);
                    }
                }
                break;
            }
            // The share text comes from describeTrack, with the localized label for playingIndex
            // when that is empty. No share intent is sent when the item or playlist is missing.
            case 4: {
                Intent shareIntent = null;
                if ( contextShareEnabled )
                {
                    if ( this.playlist != null )
                    {
                        audioItem = this.playlist.getItem(itemId);
                        if ( audioItem != null )
                        {
                            String shareText = describeTrack(audioItem);
                            if ( shareText.length() == 0 )
                            {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.playingIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if ( shareIntent != null )
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for AudioService, wrapped in a PendingIntent, is
            // handed to the cache service as the autoplay intent. Live streams and tracks that are
            // not downloadable are skipped.
            case 11: {
                if ( this.playlist != null )
                {
                    audioItem = this.playlist.getItem(itemId);
                    if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own RequestCodes.next() call.
                        int intentNumber = RequestCodes.next();
                        // The title is added to the play intent only when it is not empty.
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                        if ( playlist != null )
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193317_PlaylistManager.getActionPrefix());

                        if ( title != null && ! title.isEmpty() )
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file through the manager; each PendingIntent gets its own
                        // request code.
                        Intent loadPlaylistIntent = Audio193317_PlaylistManager.newLoadIntent(this, "Audio193317_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        // getService with flags 0; a null result shows the "unable to start" toast
                        // instead of downloading.
                        PendingIntent pendingResult = PendingIntent.getService(this, intentNumber, playIntent, 0);
                        if ( pendingResult != null )
                        {
                            // When bound the download is requested directly; otherwise a DOWNLOAD
                            // intent carries the uri, AUTOPLAY true and the pending play intent.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingResult);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(cacheServiceIntent);
                            }
                            String playlistTag = getEventName();
                            String activityTitle = getString(R.string.Audio193317_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193317");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false on the intent path; the same downloadable and
            // not-live checks apply.
            case 12: {
                if ( this.playlist != null )
                {
                    audioItem = this.playlist.getItem(itemId);
                    if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent cacheServiceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case 13: {
                if ( this.playlist != null && audioCacheService != null )
                {
                    audioItem = this.playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups start the track exactly as a row tap does.
            case 14:
            case 15: {
                playTrack(itemId);
                String playlistTag = getEventName();
                String activityTitle = getString(R.string.Audio193317_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193317");
                break;
            }
            case 16: {
                // Pause and stop act only when the service is on this playlist and
                // playlist.isCurrentIndex(itemId) holds.
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                {
                    // Pause and stop reset the start position and turn auto-resume off before
                    // sending the intent.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Rewind: for the current track of the service's playlist it seeks to 0 and also
            // resets stored progress when the cache service is bound. For any other track only the
            // stored progress is reset, which needs the cache service.
            case 18: {
                if ( audioService != null && playlist != null )
                {
                    boolean changed = false;

                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The same audioService.seekTo(int) call the seek bar makes, with 0.
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    // The list is redrawn only when one of the resets happened.
                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when bound or by a DELETE intent otherwise.
            case 19: {
                if ( this.playlist != null )
                {
                    audioItem = this.playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }


    /**
     * returns a "listening to" text describing the track
     *
     * @param audioItem the track
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Returns "" or the listening_to text built around the title, its details and a shareable
        // uri. Example: title "Psalm 1" with artist "Choir" and year "2001" gives "Psalm 1 (Choir,
        // 2001)" before wrapping.
        String text = "";

        if ( audioItem != null )
        {
            String title = audioItem.title;

            if ( title != null && title.length() > 0 )
            {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String releaseDate = audioItem.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveDate = releaseDate != null && releaseDate.length() > 0;

                // Details keep the order artist, album, date, separated by ", "; an empty title
                // skips this whole block.
                if ( haveArtist || haveAlbum || haveDate )
                {
                    String details = title + " (";
                    if ( haveArtist )
                    {
                        details = details + artistName;
                        if ( haveAlbum )
                        {
                            details = details + ", " + albumName;
                        }
                        if ( haveDate )
                        {
                            details = details + ", " + releaseDate;
                        }
                    }
                    else if ( haveAlbum )
                    {
                        details = details + albumName;
                        if ( haveDate )
                        {
                            details = details + ", " + releaseDate;
                        }
                    }
                    else if ( haveDate )
                    {
                        details = details + releaseDate;
                    }

                    title = details + ")";
                }

                // When audioItem.hasShareableUrl() holds, the uri follows the title after a space.
                if ( audioItem.hasShareableUrl() )
                {
                    // The title is not empty in this branch, so the result is the title, a space
                    // and the uri.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // An untitled item falls back to its uri; with neither, the result is
                // an empty string, not wrapped.
                String uriString = audioItem.uri;
                // Without a title, an item with a uri is described by the uri alone; the uri is
                // used even when hasShareableUrl is false.
                if ( uriString != null && uriString.length() > 0 )
                {
                    text = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers test for length 0 to pick their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub musicControlsStub;
        ImageButton button;
        Display display;
        boolean trackInfoActive;

        // The view lookups below depend on the content view being in place once the superclass's
        // onCreate returns.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193317_activity_title);

        // view stub for music controls inflation
        musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls stub is inflated once into its own layout; a null inflate result
        // hides the stub.
        if ( musicControlsStub != null )
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // Example: this is where R.id.play and the other control ids come into existence,
            // before their listeners are attached.
            if ( musicControlsStub.inflate() == null )
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // audio player widget onClick handlers
        if ( playButton == null )
        {
            // Play and pause are cached in their fields; prev, next and the two indicators only
            // get this activity as click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if ( button != null )
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if ( button != null )
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null )
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null )
        {
            button.setOnClickListener(this);
        }

        // The list view is required; findViewById returning null would fail at setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore saved state, if any

        if ( savedInstanceState != null )
        {
            // trackInfoActive becomes true when the info dialog was showing or a metadata fetch
            // was pending, which later sets the saved playlist's maximum age to 0.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackInfoItem != null )
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                // The saved title is shown at once, before any service state is known.
                setTrackTitle(statusText);
            }
            // The saved refresh flags let onCreateOptionsMenu keep the refresh item and resume its
            // animation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        // get intent extras, if any
        Intent intent = getIntent();

        // On recreation the saved request wins over the launch intent. Example: a track asked for
        // at launch and already consumed is saved as -1, so it is not played again after rotation.
        if ( intent != null )
        {
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When Audio193317_PlaylistManager.isLoadingOrExpanding(this) is false the playlist is loaded or built here;
        // otherwise onCreate starts neither.
        if ( ! Audio193317_PlaylistManager.isLoadingOrExpanding(this) )
        {
            // Decided from the track type and file arrays; an expandable list goes through the
            // manager, any other is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193317_track_types, R.array.Audio193317_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // don't let a saved playlist expire while track info is being shown
                long maxAge = ! showingTrackInfo && ! trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;

                // The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(maxAge);
            }
            else    // playlist is not expandable, so build it from the resources
            {
                Playlist.PlaylistBuilder playlistBuilder;

                playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = Audio193317_PLAYLIST_ID;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio193317_track_files, R.array.Audio193317_track_titles,
                        R.array.Audio193317_track_descriptions, R.array.Audio193317_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                // The built playlist carries the saved modes and the class-name id used when
                // expanding.
                playlist = playlistBuilder.build();

                // The service is not bound yet at this point, so a pending autoplay waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, the playlist comes from its pending broadcast.
            // Expandability is recomputed only on a fresh start; otherwise the saved value stays.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193317_track_types, R.array.Audio193317_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running resumes the spinning refresh item, deferred until the
            // menu exists.
            if ( Audio193317_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = w.getDefaultDisplay();
        if ( display != null )
        {
            // Only the display's rotation is stored.
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColors(-1);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        // The list scroll and the playlist's state and current track are saved on every pause.
        super.onPause();
        saveListState();
        inConfigChange = false;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed: an EXPANDED status expands again, a SAVED status
        // reloads with a one-day maximum age, and any other status does nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193317_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // The share item is forced into the action bar with its icon; when disabled it is removed
        // from the menu.
        if ( shareActionVisible )
        {
            item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null )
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

        // The refresh item is kept only when a refresh is needed. refreshItem is captured here,
        // and a deferred animation is started now that the item exists.
        if ( needRefreshAction )
        {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to show, so the checked items follow the current modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(id);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                int submenuItemId;

                Playlist.RepeatMode mode = getRepeatMode();

                // OFF and unknown repeat modes check the "off" item.
                submenuItemId = R.id.repeat_mode_off;

                switch ( mode )
                {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(submenuItemId);
                if ( menuItem != null )
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onStop()
    {
        // After super: save an expandable list, cancel the cache task, unbind both services,
        // unregister the receivers and drop cached views.
        super.onStop();

        // An expandable playlist is saved on stop unless Audio193317_PlaylistManager.isSavingOrExpanding(this)
        // holds.
        if ( playlistExpandable && ! Audio193317_PlaylistManager.isSavingOrExpanding(this) )
        {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; the task checks isCancelled between
        // items.
        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbound whenever a bind was issued; the flags are reset so onStart binds
        // again.
        boolean bindPending = bindRequested;
        // bindPending keeps the value from before the flags are reset, so the cache connection is
        // unbound whenever a bind was requested, even if it never connected.
        if ( serviceBound || bindPending )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheServiceBound || bindPending )
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; the lazy lookups find them again after restart.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so the refresh animation resumes only if a later call
        // starts it again.
        stopRefreshAnimation();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(saveState);
        saveState.putInt("AutoPlayTrack", autoPlayTrack);

        // The pending track item is a Parcelable and is written only when a fetch is running;
        // onCreate treats its presence as an active track info request.
        if ( pendingTrackInfoItem != null )
        {
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while the info dialog is showing;
        // otherwise the last stored position is kept in the field but not written.
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }


    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog. The Activity creates
     * each once, keeps it until removeDialog, and calls onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch ( id )
        {
            case 2: {
                LayoutInflater inflater;
                View contentView;
                AlertDialog.Builder alertDialogBuilder;
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                contentView = trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(contentView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog's
                                // contents are no longer kept for redisplay.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = alertDialogBuilder.create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog shown while track info is fetched.
                result = new ProgressDialog(this);

                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                ((ProgressDialog) result).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running task and removes this dialog, so the next
                        // request creates a new one.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }


    /**
     * Runs on every showDialog. For dialog 2 it fills the sections from the stored fields; for
     * dialog 3 it starts the matching metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch ( id )
        {
            case 2: {
                // Nothing is filled unless the dialog is marked as showing and its view exists.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( title != null )
                    {
                        // An empty title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together only for a
                    // non-empty value and hidden together otherwise; album, year, shoutcast and
                    // description follow the same rule.
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistTitle != null )
                        {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if ( artistTitleLine != null )
                        {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }
                        if ( artist != null )
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistTitle != null )
                        {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if ( artistTitleLine != null )
                        {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if ( artist != null )
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album section, same show-or-hide rule as the artist.
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumTitle != null )
                        {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if ( albumTitleLine != null )
                        {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }
                        if ( album != null )
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumTitle != null )
                        {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if ( albumTitleLine != null )
                        {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if ( album != null )
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearTitleLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year section, same show-or-hide rule.
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearTitle != null )
                        {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if ( yearTitleLine != null )
                        {
                            yearTitleLine.setVisibility(View.VISIBLE);
                        }
                        if ( year != null )
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearTitle != null )
                        {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if ( yearTitleLine != null )
                        {
                            yearTitleLine.setVisibility(View.GONE);
                        }
                        if ( year != null )
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Shoutcast section, filled only from stream metadata, same show-or-hide rule.
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastTitle != null )
                        {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastTitleLine != null )
                        {
                            shoutcastTitleLine.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcast != null )
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastTitle != null )
                        {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if ( shoutcastTitleLine != null )
                        {
                            shoutcastTitleLine.setVisibility(View.GONE);
                        }
                        if ( shoutcast != null )
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTitleLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description section, same rule.
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionTitle != null )
                        {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionTitleLine != null )
                        {
                            descriptionTitleLine.setVisibility(View.VISIBLE);
                        }
                        if ( description != null )
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is applied in a post, after layout, so the saved position
                            // is reached once the description text is in place.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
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
                        if ( descriptionTitle != null )
                        {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if ( descriptionTitleLine != null )
                        {
                            descriptionTitleLine.setVisibility(View.GONE);
                        }
                        if ( description != null )
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item is captured in a final local so the callbacks below use this request's
                // item.
                final AudioItem audioItem = pendingTrackInfoItem;
                if ( audioItem != null )
                {
                    // Live streams use StreamInfoTask unless their uri equals lastBadHtml,
                    // in which case the dialog opens at once with TrackMetadata2.empty().
                    if ( audioItem.type.isLiveStream() )
                    {
                        // isNewHtml is false for a stream whose address matched lastBadHtml, so
                        // that stream skips the network request.
                        if ( isNewHtml(audioItem.uri) )
                        {
                            pendingTrackInfoItem = audioItem;
                            MediaCallbacks.Listener callback = new MediaCallbacks.Listener()
                            {
                                @Override
                                public void onError(String streamUrl, int code)
                                {
                                    // A stream without a usable status page is not asked again.
                                    if ( code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE )
                                    {
                                        // Either error code records the stream's address as
                                        // unusable.
                                        lastBadHtml = streamUrl;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackMetadata2 result)
                                {
                                    // showTrackInfo clears the task fields and posts the dialog
                                    // change to the main thread.
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            // The task is stored so the progress dialog's cancel and onDestroy can
                            // stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{
                                    audioItem.uri
                            });
                            return;
                        }
                        // A known-bad stream opens the info dialog at once with the empty result,
                        // showing the title and description only.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    // Used by both the asset and file tasks.
                    MetadataCallback callback = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata result)
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(3);
                            // The progress dialog is removed before dialog 2 is shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            // A null result leaves artist, album and year empty, hiding their
                            // sections.
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // audioItem.isAsset() selects the asset path; every other item goes to FileInfoTask
                    // with its uri.
                    if ( audioItem.isAsset() )
                    {
                        // Assets are read through a file descriptor, so the task receives an
                        // AssetFileDescriptor rather than a path.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String assetPath = audioItem.uri;
                            // Without a playlist no folder is used; its folder, when set, prefixes the
                            // asset path: folder "x" and uri "a.mp3" give "x/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            // An empty folder is treated like no folder.
                            if ( folder != null && ! "".equals(folder) )
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, ending in the catch below.
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetPath)
                            });
                        }
                        catch ( IOException e )
                        {
                            // On failure the task is dropped, the progress dialog removed and the
                            // user told so.
                            e.printStackTrace();

                            // The task fields are cleared at once; the dialog removal and toast
                            // are posted to the main thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null )
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio193317.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Every other item type goes to FileInfoTask with its uri.
                    FileInfoTask task = new FileInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{
                            audioItem.uri
                    });
                    return;
                }

                // With no pending item the progress dialog is removed, the user is told so and the
                // error recorded.
                if ( handler != null )
                {
                    // Removing dialog 3 here ends the progress display when there is no item to
                    // fetch.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio193317.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Recorded after the toast is posted.
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 map to the ringtone, notification and alarm types; the track comes
        // from pendingTrackIndex. The pending state is cleared afterwards for every code.
        switch ( requestCode )
        {
            case 1: {
                // An empty result array, as for an interrupted request, counts as a denial.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Set the track as a sound once the storage permission is granted.
     *
     * @param requestCode 1=Ringtone, 2=Notification, 3=Alarm; also used as the permission request code
     * @param position index of the track in the playlist
     */
    private void setSoundWithPermission(final int requestCode, final int position)
    {
        // The request is recorded first, because the answer arrives later in
        // onRequestPermissionsResult or in the confirm dialog's listener.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED )
        {
            // When Android asks for a rationale, the confirm dialog comes first and only OK sends
            // the permission request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending request code, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio193317.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the permission is requested directly under the same code.
                ActivityCompat.requestPermissions(Audio193317.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
            }
        }
        else
        {
            // has permission, so can set it
            switch ( requestCode )
            {
                // Example: code 3 calls setAsSound(position, 4), the alarm type; the pending state
                // is cleared right after.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        boolean canWriteSettings = true;
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWriteSettings = Settings.System.canWrite(Audio193317.this);
        }

        return canWriteSettings;
    }


    private void requestWriteSettingsWithPermission(int requestCode, final int position)
    {
        // The pending request is stored before the user leaves for the settings screen, so
        // onActivityResult can retry it.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for managing this package's
                                // write-settings grant, under request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * handle returning from the write settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted; the grant is checked again directly. With it granted
        // the stored request restarts through setSoundWithPermission, which may still ask for the
        // storage permission; without it the pending state is cleared.
        switch ( requestCode )
        {
            case 50:
                if ( canWriteSettings() )
                {
                    // try again
                    if ( pendingPermissionCode != -1 && pendingTrackIndex != -1 )
                    {
                        // Both values must be set, so an already cleared request is not retried.
                        setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, after request code 50 has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // Items not marked handled also go to the superclass.
        boolean handled = false;

        switch ( menuItem.getItemId() )
        {
            case R.id.goto_current_track: {
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the refreshed list reopens at
                // the same row.
                saveListState();
                expandPlaylist();
                String playlistTag = getEventName();
                String activityTitle = getString(R.string.Audio193317_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio193317");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass is also asked.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stop is marked handled even without a service.
            case R.id.stop: {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                String description;
                String audioUrl;
                Intent intent;
                // While the service has something loaded, the text comes from it, and when
                // item.hasShareableUrl() holds, its uri is appended after a space.
                if ( audioService != null && audioService.isPrepared() )
                {
                    // While the service has something loaded, the text comes from its now-playing
                    // text, ignored when it is empty or the no_track text.
                    description = audioService.getNowPlayingText();
                    if ( description != null && description.length() > 0 && ! description.equals(getString(R.string.no_track)) )
                    {
                        shareText = getString(R.string.listening_to, description);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ( item != null && item.hasShareableUrl() )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        audioUrl = item.uri;
                        shareText += audioUrl;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // With no prepared service, the text describes the playlist's current item, if
                    // it has one.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if ( shareText.length() == 0 )
                {
                    // When nothing else produced text, the localized label for playingIndex is
                    // used, so a share always has text.
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.playingIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        // The superclass is consulted only when no branch marked the item handled.
        return handled || super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onDestroy()
    {
        // The blinker is stopped and any metadata task cancelled before super, so no callback
        // reaches the dialogs of a finished activity.
        if ( blinker != null )
        {
            blinker.stop();
        }
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped here, not in onStop; onStop only unbinds.
        audioService = null;

        super.onDestroy();
    }
}
