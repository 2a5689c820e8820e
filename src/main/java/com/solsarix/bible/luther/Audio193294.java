/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and mirrors that
 * service's state in a seek bar, time readouts, a track title and play/pause buttons. onCreate
 * either builds the playlist directly from four resource arrays or asks
 * Audio193294_PlaylistManager to load or expand it. onStart binds the audio and cache services and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters.
 * AudioServiceReceiver turns service broadcasts into UI updates, and PlaylistManagerReceiver
 * replaces the `playlist` field and hands it to the service through syncServicePosition and
 * setupAdapter. Context-menu and options actions set device sounds after permission steps, share
 * tracks, show track-info dialogs filled by background metadata tasks, and drive cache downloads,
 * while shuffle and repeat modes are kept in shared preferences.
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
 * The activity is its own click listener for the player buttons and also the adapter's
 * context-menu creator and item-click listener, which is why setupAdapter passes `this` three
 * times to the PlaylistAdapter constructor.
 */
public class Audio193294 extends com.solsarix.bible.luther.AndromoActivity
                     implements
                         View.OnClickListener,
                         PlaylistAdapter.ContextMenuCreator,
                         PlaylistAdapter.ItemClickListener {

    /**
     * Registered on the local broadcast manager in onStart for five service actions and
     * unregistered in onStop. Every branch depends on isPlayingThisPlaylist, so broadcasts about a
     * playlist that belongs to another screen never touch this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // If there's nothing playing then there's nothing to update
            if (!isPlayingThisPlaylist()) {
                // The check comes before any extra is read, so a service busy with another
                // playlist's audio leaves the title, seek bar and buttons exactly as they are.
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                final String playerStateText = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException if the STATE extra isn't the name
                // of a PlaybackState constant, and NullPointerException if the extra is missing,
                // so the service must always send a valid constant name.
                switch (AudioService.PlaybackState.valueOf(playerStateText)) {
                    // The pause button appears as soon as preparation starts (playing=true), and
                    // the seek bar and current-time readout drop back to zero for the track that
                    // is about to begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the UI
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it currently shows something other than
                        // the no_track placeholder, so an idle screen keeps its placeholder text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position again and, because the
                        // service now reports playing, schedules progressUpdater for one-second
                        // polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current-time readout keeps blinking until a later Preparing, Stopped
                        // or Playing broadcast calls stopBlinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast. recyclerView is taken from the
                // layout in onCreate, which calls setHasFixedSize on it straight away, so it is
                // already set when broadcasts arrive after onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // Position/duration changed
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when it is missing, so a malformed broadcast
                    // moves the bar and readout back to the start rather than leaving stale
                    // values.
                    final int currentPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no_track string, so the title view is
                // never left blank by this broadcast.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // If the track stopped playing, don't replace title text with some junk from the stream
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        // When the service is stopped and the title already shows something other
                        // than the placeholder, an empty string is written instead of the incoming
                        // text. The title is cleared, and no stream text replaces it.
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action passes this test. TRACK_CHANGED, though it is in the
            // receiver's filter, reaches this point and ends without changing the UI.
            if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // Error
                final String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                // A null message leaves whatever title is already shown.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast it gets has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private static boolean playerEnabled = true;
    /**
     * Static, so one gate serves every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Set only by applyColors, and only when it gets a background other than -1; it is then
     * applied to the music controls layout.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found. Several
     * checks compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved as StatusText across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the connection arrives, so almost every use is null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; onStop unbinds the cache service when this is true or a
     * bind was requested.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The receiver fields are created and registered in onStart only when null, and onStop
     * unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, which makes the task stop its loop at the next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is filled either by fillTrackInfo for streams or by the
     * file/asset metadata callback, read by onPrepareDialog, and written to and read back from the
     * saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog 3 is up. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value as an active track-info request.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL last reported by onError with a bad or missing page. differsFromLastBad compares
     * against it, so asking again for the same stream shows empty metadata at once instead of
     * starting another StreamInfoTask. volatile makes each write visible to reads on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource tracks need the playlist manager. In
     * that case the list comes back by broadcast after loadPlaylist or expandPlaylist, and onStop
     * and onRestart save, reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, setupAdapter and the service connection start track
     * 0 once both the playlist and the service exist, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only after onCreateOptionsMenu has found it and kept it. While
     * it is null, startRefreshAnimation just records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item. It is true only for expandable
     * playlists and is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when this
     * is set, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Playlist-manager broadcasts replace it as a whole, and
     * isSamePlaylist compares it with the service's list to decide whether the service is playing
     * this screen's audio.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingSyncTask;
    /**
     * The view fields are looked up lazily by their setters. onStop nulls seekBar and
     * trackTitleView so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when a share action has no track text of
     * its own.
     */
    int selectedIndex;
    /**
     * The pending-request pair holds the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and the track index that wait on a permission. -1 in both means nothing is pending, and the
     * type is also used as the permission request code.
     */
    private int pendingType;
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast;
    /**
     * The accent colour tints the play, pause, previous and next icons and the text readouts,
     * while the secondary colour tints the shuffle and repeat indicators in their idle states.
     * Both are replaced by applyThemeColors.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart and playTrack
     * from calling bindService again while a bind is still in progress, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean contextShareEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility that the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * A Handler built without a Looper uses the looper of the thread that constructs the activity.
     * Track-info dialog work is posted to it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 if no display was returned.
     */
    private int rotation;
    /**
     * Track index to start automatically once both the service and the playlist are ready. It
     * comes from the AutoPlayTrack intent extra or saved state, and is set back to -1 after one
     * attempt.
     */
    private int autoPlayTrack;
    /**
     * serviceConnection receives the AudioService binder, cacheConnection the AudioCacheService
     * binder.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created in the constructor and stopped in onDestroy and stopBlinking.
     */
    private BlinkTimer blinkTask;

    /**
     * Reschedules itself only while the service plays (see the constructor).
     */
    private Runnable progressUpdater;

    /**
     * Initial values and the callback objects are set up here, before onCreate, so the
     * connections, timer and updater exist before any lifecycle method refers to them.
     */
    public Audio193294() {
        super();

        selectedIndex = -1;
        pendingType = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        contextShareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;

        // Service Connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is cast to ServiceBinder and the service is read from its serviceRef.
                // If get() yields null, audioService stays null and the blocks below that check it
                // are skipped.
                final ServiceBinder serviceBinder = (ServiceBinder) service;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                serviceBound = true;
                // The controls are refreshed from the newly bound service before the playlists are
                // reconciled.
                updatePlaybackUi();

                // A service that was already paused when the binding came in gets the blinking
                // readout here, because the receiver reacts only to later state broadcasts.
                if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }

                // Reconciles the two lists. If the service already holds a non-empty list for the
                // same playlist, the service's copy replaces this screen's and is shown in the
                // adapter. If its list is empty or missing, this screen's list is sent to the
                // service. A non-empty list for a different playlist is left alone.
                if (playlist != null && audioService != null) {
                    final Playlist updateList = audioService.getPlaylist();
                    if (updateList != null && updateList.size() != 0) {
                        // Bind service to UI
                        if (playlist.isSamePlaylist(updateList)) {
                            // Get the service's current updated list
                            playlist = updateList;
                            // In both branches that touch the service's list, startPosition goes
                            // back to 0 and auto-resume is turned off.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Display the playlist contents (updating as necessary)
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(updateList);
                            }
                        }
                    } else {
                        // Bind UI to service
                        // Send the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // && binds tighter than ||, so the condition reads stopped || (paused &&
                    // different playlist), the same test setupAdapter uses. Either way the index
                    // is used up (set to -1), so a later reconnect won't start the track again.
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
                // Runs even when no playlist exists yet, since getShuffleMode and getRepeatMode
                // fall back to stored preferences.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Only the flag changes; audioService keeps its reference until onDestroy clears
                // it.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                final ServiceBinder serviceBinder = (ServiceBinder) service;
                // The cache service reference is read from the same kind of ServiceBinder as the
                // audio service.
                audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheBound = true;
                // The cache service is pointed at audio_cache.dat first, and then mergeAndDelete
                // is called with this activity's own cache file name.
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio193294_cache.dat");
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                // Dropping pendingSyncTask on disconnect means no task is left waiting on a
                // service that is gone.
                pendingSyncTask = null;
            }
        };

        // Blinks the current time while playback is paused
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Progress Updater
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        // -1 from getCurrentPosition means no known position, and the readout then
                        // shows 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * The refresh animation is the menu item's expanded action view. Before onCreateOptionsMenu
     * has stored refreshMenuItem only refreshPending is set, and onCreateOptionsMenu calls this
     * again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing refreshPending drops a start that was queued before the menu existed, so a
        // refresh that already finished won't spin when the menu appears.
        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Update the seekbar, track title and time readouts
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // There must be an active audio player
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            // With no service, or a service playing someone else's list, everything goes idle: the
            // seek bar is disabled at 0, play is shown, both readouts read 0:00, the title is the
            // placeholder and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Update the buttons
            updatePlayPauseButtons(false);

            // Update the time readouts
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Update the track title
            setTrackTitle(getString(R.string.no_track));

            // Stop the blinking task
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration, title and times are read only from a prepared player. Before that the bar
        // stays enabled at 0, and its max is left as it was.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // Update the track title (if it's not already set to something else)
            if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update the time readouts
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 means unknown, so the total readout shows 0:00 rather than a
            // formatted negative value.
            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second polling loop in progressUpdater.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Hook up the SeekBar Listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    // Don't update the position if the requested track isn't playing
                    if (isPlayingThisPlaylist()) {
                        // The readout below still follows the drag when another playlist is
                        // playing; only the seek itself is skipped.
                        audioService.seekTo(progress);
                    }

                    // Update the position display
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // Update the state of the play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setCurrentPlaylist; the intent
        // carries only the action and the JSON file name. The playlist is stored before
        // startService is called.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193294.PlaylistManager.action.SAVE", /*Uri*/null, /*Context*/this, Audio193294_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193294_playlist.json");
        Audio193294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The readout is forced back to VISIBLE after stopping, so a pause that ends in the middle
        // of a blink doesn't leave it hidden. If the readout has never been looked up, the timer
        // isn't stopped here.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Builds the share text for an item. Title "T", empty album, artist "A" and year "Y" give "T
     * (A, Y)"; title only gives "T". A shareable URL is appended after a space. Without a title
     * the URI alone is used, and a null item yields "".
     */
    private String buildTrackDescription(final AudioItem item) {
        String trackString = "";
        String title;
        String album;
        String artist;
        String year;

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackString = title + " (";
                    if (hasAlbum) {
                        trackString += album;
                    }
                    if (hasArtist) {
                        // Commas are placed only between parts that are present: album and year
                        // alone give "T (B, Y)", never "T (B, , Y)".
                        if (hasAlbum) {
                            trackString += ", ";
                        }
                        trackString += artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            trackString += ", ";
                        }
                        trackString += year;
                    }
                    trackString += ")";
                } else {
                    trackString = title;
                }
                if (item.hasShareableUrl()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // Use the URI as the description
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackString = item.uri;
                }
            }
        }
        // An empty trackString is returned as is, not passed through R.string.listening_to.
        return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : trackString;
    }

    private void loadPlaylist(final long maxAge) {
        // The manager is asked to load the saved JSON playlist. maxAge is sent in milliseconds;
        // onCreate and onRestart pass one day, 1000*60*60*24 = 86,400,000, or 0. The answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193294.PlaylistManager.action.LOAD", /*Uri*/null, /*Context*/this, Audio193294_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193294_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        final String shoutcast;
        // TrackMetadata2.empty() is compared by reference, so only that shared instance counts as
        // no metadata. With metadata, item title "S" and song title "H" become "S", a blank line,
        // then "H", joined with the platform line separator.
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            final String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status block has five lines: online or offline (status other than 0 means
            // online), current and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcast =
                getString(
                    (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
                ) + lineSeparator +
                getString(
                    R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners
                ) + lineSeparator +
                getString(
                    R.string.metadata_peak_listeners, metadata.peakListeners
                ) + lineSeparator +
                getString(
                    R.string.metadata_max_listeners, metadata.maxListeners
                ) + lineSeparator +
                getString(
                    R.string.metadata_bitrate, metadata.bitrate
                );
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // every stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The task and pending item are cleared at once, so a state save made after this point no
        // longer records an open metadata request.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on that handler's thread after
            // the current call returns. Progress dialog 3 is removed before info dialog 2 is shown
            // with a scroll offset of 0.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    final String suffix;
                    // If onError has already recorded this stream's URL (or the URL is null), the
                    // analytics detail gets the "Invalid" suffix.
                    if (differsFromLastBad(item.uri)) {
                        suffix = "Valid 7.html";
                    } else {
                        suffix = "Invalid 7.html";
                    }
                    Analytics.logDetail("Audio", "Show Track Info", suffix);
                }
            });
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
        // SEQUENTIAL sets the plain shuffle icon with the secondary tint. SHUFFLE keeps whatever
        // drawable is there and uses the accent tint. The default branch is there only for other
        // constants.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, final String message) {
        if (playlist != null) {
            // This screen's list is changed and shuffled first, because the shuffle check on the
            // service's list below compares against it.
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist updateList = null;
        if (audioService != null) {
            updateList = audioService.getPlaylist();
        }

        if (updateList != null) {
            updateList.shuffleMode = shuffle;
            // The service's list is shuffled only when it has no counterpart here or hasSameOrder
            // reports a different order from the list just shuffled above.
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !updateList.hasSameOrder(playlist) : true)) {
                updateList.shuffle();
            }
        }

        // Afterwards the indicator, the PLAYLIST_MODE preference and the optional toast are
        // updated. commit() writes synchronously, so getShuffleMode reads the new value straight
        // away.
        updateShuffleIndicator(shuffle);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
        // accent, and ALL_TRACKS the repeat icon in the accent, applied by the final
        // setColorFilter.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // If there is an active audio service, set the repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // If there is a playlist available, set the repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode to the application's preferences
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the message toast if there is a message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, and callers tell them apart by `which`
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or outside-touch dismissal goes to the separate
     * cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Ensure play and pause buttons are set correctly
        final boolean play = playing && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible after this call; the other is GONE, so it takes
        // no space in the controls row.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(final String path) {
        // The cache service maps a stored file name to a full path. The method returns false when
        // the service isn't bound or the name is null or empty.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean differsFromLastBad(final String html) {
        // A null URL returns false, so an item without a URL is treated like a known-bad stream.
        // While lastBadHtml is null, any non-null URL returns true.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    private void requestRingtonePermission(int type, int position) {
        // The request is recorded first so that the permission result callbacks can finish it
        // later.
        pendingType = type;
        pendingPosition = position;

        // If external-storage write permission is missing, the request is made with `type` as the
        // request code, behind a rationale dialog when the system asks for one, and the method
        // returns. setRingtone then runs in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to grant permission to set the selected audio track as a device sound
                                ActivityCompat.requestPermissions(Audio193294.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Setting the sound is cancelled
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Setting the sound is cancelled
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Permission already granted
        switch (type) {
            // With the permission already granted, group 1/2/3 maps to RingtoneManager
            // TYPE_RINGTONE/TYPE_NOTIFICATION/TYPE_ALARM, and the pending pair is cleared because
            // nothing is waiting any more.
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored. The Toast is created once with empty text and then
        // only has its text replaced.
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

    private void requestWriteSettingsPermission(int type, int position) {
        // After the dialog is confirmed, the system write-settings screen for this package opens
        // with request code 50. onActivityResult picks the flow up from there, keeping pendingType
        // and pendingPosition.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to allow this app to modify the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Setting the sound is cancelled
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Setting the sound is cancelled
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void setTotalTimeText(final String text) {
        // Like the other readout setters, this looks the view up once and does nothing if the
        // layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(final int color) {
        // -1 means "derive": the accent becomes the text colour of the toolbar theme. Without a
        // toolbar theme the accent keeps its previous value, which on the first call is the
        // constructor default.
        if (color == -1) {
            // Get the color defined by the theme via toolbar_theme attribute
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // If no color is specified, use a color contrasting the toolbar theme's color
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        // Calculate the secondary color
        secondaryColor = accentColor;
        // The secondary color comes from the toolbar theme, with the accent as its fallback.
        // Without a toolbar theme it equals the accent.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final Context themeColor = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColor, accentColor);
        }

        // Update the music player buttons etc
        ImageView playView = (ImageView) findViewById(R.id.play);
        // The derived colours are then applied: the transport icons and text readouts get the
        // accent, and the shuffle and repeat indicators get the secondary colour.
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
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

        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtone(final int trackIndex, final int type) {
        // Check for external storage
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeLabel throws for any type other than ringtone, notification or alarm,
            // so callers must pass one of those three RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the requested playlist item
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            // Live streams cannot be set as a device sound
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            // Devices without phone service can't set a ringtone
            if (!hasPhoneService()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // SetRingtoneService gets the item, the playlist folder and the sound type; its result
            // is broadcast back to SetRingtoneReceiver.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The current index moves even if the method returns early below, so the list shows
            // the chosen track as current without playback starting.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist. Without an adapter item, or
        // without a bound service, nothing is sent.
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // Start the audio service
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The play action is sent to the service's own class with TRACK_INDEX, after the playlist
        // has been pushed to the service.
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), /*Uri*/null, /*Context*/this, audioService.getClass());
        serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
        startService(serviceIntent);

        // Clearing the cached title view makes the next setTrackTitle look the view up again.
        trackTitleView = null;

        // Bind the audio service
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing, so the placeholder checks elsewhere
        // see the text that was meant to be shown.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return this.getString(labelId);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return ("Audio".toLowerCase()) + "_event";
    }

    private void expandPlaylist() {
        // The application context is used for this intent, unlike loadPlaylist and savePlaylist.
        final Intent intent = new Intent("com.solsarix.bible.luther.Audio193294.PlaylistManager.action.EXPAND", /*Uri*/null, /*Context*/this.getApplicationContext(), Audio193294_PlaylistManager.class);

        // Set the playlist builder properties
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193294/playlist_40";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio193294_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193294_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193294_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193294_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193294_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193294_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file, which is why the
        // PLAYLIST_EXPANDED handler doesn't call savePlaylist itself.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast arrives, an ERROR with
        // ERROR_EXPANDING status arrives, or onStop stops it.
        startRefreshAnimation();
    }

    private void setupAdapter() {
        // The adapter is created once. Later loads and expansions only swap its playlist, so the
        // RecyclerView keeps the same adapter.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193294);

            recyclerView.setAdapter(adapter);
        } else {
            // Inject playlist into the adapter after loading or expanding
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by saveListPosition is restored after every new playlist.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Example: autoPlayTrack 3 with the service stopped starts track 3 and resets the
            // index to -1. If the service is paused on this same list it isn't restarted, but the
            // index is still used up.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here leaves autoPlayPending untouched; the flag is cleared only
                    // after an attempt has been made.
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void resetSeekBar() {
        // Unlike updatePlaybackUi this doesn't disable the bar or change its max; it only moves
        // the bar and readout to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every activity that asks for this name. saveListPosition and
        // restoreListPosition instead use getPreferences, whose file is named after this activity
        // class.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // apply only when getPrefs returns null. A stored name that isn't a RepeatMode constant
        // makes valueOf throw.
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void updateModeIndicators() {
        // The indicators show the stored modes rather than the playlist's fields, matching what
        // the option menus check.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to position 0 when no position has been saved.
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), and 0 is stored
            // instead.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // The player state and current index are stored next to the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Copies the service's current track into the loaded playlist and hands it to the service
    private void syncServicePosition(final Playlist loadedPlaylist) {
        // Both callers assign playlist = loadedPlaylist before calling, so the isIdentical test
        // below compares the service's list with the loaded one.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist updateList = audioService.getPlaylist();
            if (updateList != null) {
                Playlist.prepare();
                // For the same playlist held as a different object, the service's current track is
                // carried over. Its own index is used when it points at the service's current
                // item; otherwise the track is searched for by instance and then by URI. A
                // different playlist returns here without handing anything over.
                if (!updateList.isIdentical(playlist)) {
                    if (!updateList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = updateList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(updateList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                // Can't find the same instance of the track in the playlist so look for a matching URI
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the track isn't found (index -1), the loaded list keeps whatever current
                    // index it already had.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds a list, so the loaded list
                // reflects whether the service is playing, paused or stopped.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Set the service's playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Determine if the requested audio is currently playing
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite was added in API 23 (M), so the version check keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Prior to Android 23 the permission is granted in the manifest
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE disables the ringtone option.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media returns false, and setRingtone then refuses.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected final void applyColors(final int background, final int color) {
        // -1 for either argument means "leave as is" for the background, and "derive from the
        // theme" for the colour passed on to applyThemeColors.
        if (background != -1) {
            backgroundColor = background;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                       final int position) {
        // Every entry uses the track position as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected switches on
        // the group and uses the id as the index.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone can only be set on a device with phone service
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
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
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio193294_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193294");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193294_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
        // allowed and a request is still pending, the flow goes on to the storage-permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Unlike playTrack, this neither binds nor checks the item. Before the service is
                // bound the tap does nothing, and with no playlist track 0 is requested.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), /*Uri*/null, /*Context*/this, audioService.getClass());
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getString(R.string.Audio193294_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193294");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getPauseAction(), /*Uri*/null, /*Context*/this, audioService.getClass())
                    );
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), /*Uri*/null, /*Context*/this, audioService.getClass())
                    );
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go through the service.
                // Otherwise only the playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(audioService.getPreviousAction(), /*Uri*/null, /*Context*/this, audioService.getClass())
                    );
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(audioService.getNextAction(), /*Uri*/null, /*Context*/this, audioService.getClass())
                    );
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
            } else if (viewId == R.id.indicator_shuffle) {
                // A tap toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows
                // a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                String message;

                // Taps cycle OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeat) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Items with no id (-1) belong to other menus and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6: // Track info
                // The info request is recorded before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to choose the metadata task.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1: // Ringtone
                // Each sound type first needs write-settings access (API 23 and later) and then
                // storage permission; both request paths carry the group number as the type.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    int messageId;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String trackString = buildTrackDescription(item);
                            // When the item yields no text, the share falls back to a label from
                            // TrackLabels for selectedIndex.
                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: { // Download to the cache and play
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    // Only downloadable items that aren't live streams are cached; anything else
                    // is ignored without a message.
                    if ((track != null) &&
                            (track.isDownloadable()) &&
                            (!track.type.isLiveStream())) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents with equal intents (extras not compared) and the same
                        // code are shared, so a fixed code would let one track's extras stand in
                        // for another's.
                        final int requestCode = RequestCodes.next();

                        final Playlist itemList = playlist;
                        final String itemTitle = track.title;

                        final Intent playIntent =
                            new Intent(
                                "com.solsarix.bible.luther.audio.action.PLAY",
                                null, //Uri
                                this, //Context
                                AudioService.class
                            );
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (itemList != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", itemList.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193294_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", itemTitle);
                        }

                        // The play intent carries a second PendingIntent that reloads the playlist
                        // JSON, so the playlist can be loaded again when the download finishes.
                        final Intent onLoadIntent = Audio193294_PlaylistManager.createLoadIntent(this, "Audio193294_playlist.json");

                        playIntent.putExtra(
                            "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), onLoadIntent, 0)
                        );

                        final PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY=true and the same pending play intent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent =
                                    new Intent(
                                        "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, //Uri
                                        getApplicationContext(), //Context
                                        AudioCacheService.class
                                    );
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio193294_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193294");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download to the cache
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same download path as above, without an autoplay intent; the unbound
                        // path sends AUTOPLAY=false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                        } else {
                            final Intent cacheIntent =
                                    new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs a bound cache service; with none bound the item is left alone.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // Play
                // Groups 14 and 15 both play the track at the item id through playTrack.
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio193294_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193294");
                break;
            case 16: // Pause
                // Pause and stop apply only when this track is the service's current item in this
                // very playlist; otherwise the choice is ignored.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(audioService.getPauseAction(), /*Uri*/null, /*Context*/this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(audioService.getStopAction(), /*Uri*/null, /*Context*/this, audioService.getClass()));
                }
                break;
            case 18: { // Reset the playback progress
                boolean update = false;

                if ((audioService != null) && (playlist != null)) {
                    // Update the position for the audio service and cache service
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        // If the track isn't playing, still need to update the cache service
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        update = true;
                    }

                    // If the audio service or the cache service were updated, update the list
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete the cached item
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletion goes to the bound cache service, or else through a DELETE
                        // intent with the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            final Intent cacheIntent =
                                    new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above returns true, even when its preconditions failed and nothing
        // was done.
        return true;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // The local broadcast manager is fetched before onStart, which registers the receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193294_activity_title);

        // Inflate the controls
        ViewStub stub = ((ViewStub) this.findViewById(R.id.music_controls));
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the playback controls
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; the next call would throw if findViewById returned
        // null.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog is shown or being prepared
        boolean trackInfoActive;

        // Restore instance state
        if (state != null) {
            // trackInfoActive also becomes true when a metadata fetch was interrupted, and it
            // later selects a maxAge of 0 for loading the playlist.
            trackInfoActive = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so the Refresh item and its spinner reappear
            // consistently when the menu is built again.
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the intent extra, so a recreated activity uses the
            // already-consumed -1 instead of the original extra and doesn't start the track again.
            autoPlayTrack = (state != null ? state.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no manager operation running, an expandable playlist is loaded asynchronously
        // (one-day max age, or 0 while track info is active), and a fixed playlist is built at
        // once from the four resource arrays and shown.
        if (!Audio193294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio193294_track_types,
                R.array.Audio193294_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = ((!showingTrackInfo) && (!trackInfoActive)) ? 1000L * 60 * 60 * 24 : 0L; // 1 day
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193294/playlist_40";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                    this,
                    R.array.Audio193294_track_files,
                    R.array.Audio193294_track_titles,
                    R.array.Audio193294_track_descriptions,
                    R.array.Audio193294_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // Configure the list adapter
                setupAdapter();
            }
        } else {
            // The activity was destroyed during playlist expansion or loading
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193294_track_types,
                    R.array.Audio193294_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            if (Audio193294_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the accent colour come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while
        // metadata is fetched. Both are managed dialogs, and onPrepareDialog fills them on each
        // show.
        switch (id) {
            case 2: { // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity won't try to show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return d;
            }
            case 3: { // Getting Track Info
                ProgressDialog d;
                d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears the pending
                        // item, so neither saved state nor a late callback brings the dialog back.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return d;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share action always sits in the
                // action bar.
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove the Refresh action for playlists that can't be refreshed
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled and the service reference dropped, so callbacks running after
        // destruction find no task or service to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean selected;

        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh: {
                // Save the position of the first completely visible item
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio193294_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193294");
                Analytics.logDetail("Audio", "Refresh", null);

                selected = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.share: {
                String trackStr = "";
                // With a prepared service the text comes from its now-playing text plus any
                // shareable URL of its current item. Otherwise it comes from the playlist's
                // current item, and otherwise from the TrackLabels fallback.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackStr = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && (current.hasShareableUrl())) {
                        if (trackStr.length() > 0) {
                            trackStr += " ";
                        }
                        trackStr += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackStr = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackStr.length() == 0) {
                    trackStr = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
                startActivity(shareIntent);
                selected = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report false after changing the mode, so the base class also
                // receives them.
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(),
                            /*Uri*/null,
                            /*Context*/this,
                            audioService.getClass()));
                }
                selected = true;
                break;
            default:
                selected = false;
                break;
        }

        // The base class sees only items this method didn't mark as selected.
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved every time the activity leaves the
        // foreground.
        saveListPosition();

        // Clear the retaining flag
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog isn't meant to be up or its view wasn't inflated.
            // Each optional section (artist, album, year, status block, description) shows its
            // heading, divider and text only when its string is non-empty.
            if ((!showingTrackInfo) || (this.trackInfoView == null)) {
                return;
            }

            // Track title
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title =
                     ((this.trackInfoTitle != null) &&
                      (this.trackInfoTitle.length() > 0)) ?
                        this.trackInfoTitle :
                        getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new description text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio193294.this.trackInfoScrollY);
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For live streams, stream info is fetched unless this URL last failed. A
                // known-bad URL goes straight to the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        final MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(final TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String streamUrl, final int code) {
                                // Remember streams whose metadata could not be read
                                if ((code == StreamInfoTask.ERROR_BAD_PAGE) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
                                    // Only bad or missing pages are remembered; other error codes
                                    // leave lastBadHtml as it was.
                                    lastBadHtml = streamUrl;
                                }
                            }
                        };
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The stream's metadata failed already
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                pendingTrackItem = item;
                final MetadataCallback trackInfoCallback = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog(3);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        trackInfoTitle = item.title;
                        trackInfoArtist = (metadata != null) ? metadata.artist : "";
                        trackInfoAlbum = (metadata != null) ? metadata.album : "";
                        trackInfoYear = (metadata != null) ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };

                // Assets are opened as file descriptors and read by AssetInfoTask; anything else
                // goes to FileInfoTask by URI. Both report through trackInfoCallback.
                if (item.isAsset()) {
                    // Handle retrieval of track metadata from the app's assets
                    final AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Folder "f" and URI "x.mp3" give the asset path "f/x.mp3"; a null or
                        // empty folder leaves the URI as the path.
                        final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws when the asset is missing or stored compressed, and the
                        // catch below then shows the dialog with empty metadata.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Handle retrieval of track metadata from a file
                final FileInfoTask task = new FileInfoTask(trackInfoCallback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // A null pending item has nothing to look up, so the progress dialog is removed and a
            // toast explains it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio193294.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The radio items are checked again each time the menu opens, from the stored modes, so
        // they match changes made with the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types passed by requestRingtonePermission, and
            // the track comes from pendingPosition.
            case 1:
                // The request should always contain exactly one result but just in case...
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including request codes handled by
        // the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need no work on restart. For expandable ones, an EXPANDED status expands
        // again, a SAVED status reloads with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // Ensure the playlist exists and is recent enough
            PlaylistStatus status = Audio193294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long maxAge = 1000L * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAge);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that a configuration change is in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // autoPlayTrack is saved after it may have been used up (-1), so recreation doesn't start
        // playback again.
        state.putInt("AutoPlayTrack", autoPlayTrack);

        if (this.pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is kept but not written.
        if (showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it isn't bound already
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", /*Uri*/null, /*Context*/this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to update the player interface
        if (audioServiceReceiver == null) {
            // The null checks keep a receiver from being registered twice; onStop sets them back
            // to null so the next onStart registers new ones.
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver to process anything needed after setting a device sound
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver to process playlist messages
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playback UI and button indicators
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio193294_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache task makes its loop stop at the next isCancelled check and keeps
        // onPostExecute from touching the adapter.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            // A bind still pending here is unbound too, and bindRequested is cleared.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // The cache connection is unbound under the same rule as the audio service, and
        // bindRequested is cleared only after both checks.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        bindRequested = false;

        // Stop listening for state messages from the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for messages from the set ringtone service
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for messages from the playlist manager
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views that updatePlaybackUi and setTrackTitle look up are cleared so they are fetched
        // fresh after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears refreshPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the player running if it's playing the same playlist
                boolean startPlaying = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the caller's UI configuration
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded list is picked up from the manager's static slot rather than from the
                // intent.
                final Playlist loadedPlaylist = Audio193294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the playlist
                    playlist = loadedPlaylist;

                    // Configure playback mode on this playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Set the current track on the service to match the player source
                    syncServicePosition(playlist);

                    // Set up the list view
                    setupAdapter();

                    // Update the indicators
                    updateModeIndicators();

                    // Persist the loaded playlist
                    savePlaylist();

                    if (startPlaying) {
                        // audioService is non-null here because startPlaying is false whenever it
                        // is null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the play/pause button(s)
                    updatePlaybackUi();

                    // Blinking resumes when the service is already paused on this list, since no
                    // new state broadcast will arrive for that pause.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the list is built again by expansion and the
                // spinner starts.
                expandPlaylist();
                return;
            }
            if ("com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Keep the player running if it's playing the same playlist
                boolean startPlaying = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the caller's UI configuration
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio193294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the playlist
                    playlist = loadedPlaylist;

                    // Configure playback mode on this playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Set the current track on the service to match the player source
                    syncServicePosition(playlist);

                    // Set up the list view
                    setupAdapter();

                    // Update the indicators
                    updateModeIndicators();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only ERROR gets this far with an effect. Its status extra must name a PlaylistStatus
            // constant or valueOf throws, and only ERROR_EXPANDING stops the spinner. The local
            // statusText hides the field of the same name.
            if (!"com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193294.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    // Brings the cache states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task works on this activity through this field. doInBackground reads the playlist
         * and services off the main thread, and onPostExecute, which AsyncTask runs on the main
         * thread, redraws the adapter.
         */
        Audio193294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // storageAvailable holds CachePreferences.isCacheEnabled() and networkAvailable
                // holds isAutoDownloadEnabled(). A cached file counts only when caching is on and
                // the file exists.
                final boolean storageAvailable = CachePreferences.isCacheEnabled();
                final boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, every track is compared with
                    // AudioItem.empty() rather than a real item, so the later current-track steps
                    // for this playlist are skipped.
                    final AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        final boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Example: an entry flagged downloaded whose file was deleted is
                            // flagged not downloaded. An entry in DOWNLOADED state but not flagged
                            // gets the flag if its file exists, and is reset to NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on.
                            // Entries left PLAYING or STREAMING that aren't the service's current
                            // track of this playlist become STOPPED.
                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(track.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!playingThis || !isCurrent)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is given STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused. A stopped service skips the update.
                        if (playingThis && isCurrent) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files,
                    // with the same rules as above; play states are left alone.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean; only true leads to a redraw in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list view skips the redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
