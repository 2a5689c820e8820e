/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a list, and hands
 * playback to a bound audio service, while the seek bar, time labels, title and play/pause buttons
 * mirror that service's state. onStart binds the audio and cache services and registers local
 * broadcast receivers; onStop undoes both and saves an expandable playlist unless the playlist
 * manager is already saving or expanding. Expandable playlists go through a separate playlist
 * manager service by intents, and its broadcasts replace the shared playlist field and resync it
 * with the service. Shuffle and repeat choices persist in shared preferences, and context-menu
 * actions share text, show track info, drive cache downloads or set sounds after permission steps.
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
import android.graphics.Color;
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
 * Implements the button click listener and the adapter's item-click and context-menu hooks. The
 * adapter calls onItemClick and onCreateItemContextMenu with a list position, and onClick receives
 * the playback control buttons registered in onCreate.
 */
public class Audio193313 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{

    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and any other
     * id falls through to the base class, so these two values must stay distinct from the ids the
     * base class handles.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult acts only on this code, and then resumes the ringtone request saved in
     * pendingRequestCode and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Misc
    private static boolean sFlag = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds queries it.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll offset while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog, filled by showTrackInfo or the file metadata
     * callback. They are saved in onSaveInstanceState and read back in onCreate so the dialog can
     * be rebuilt after recreation; a null or empty value hides its heading, divider line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read by onPrepareDialog, cleared once the info arrives, fails or is cancelled, and saved as
     * a parcelable so an unfinished fetch is noticed after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell a real title from the placeholder, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Tint colours for the controls. They start at a fixed value until applyThemeColors, called at
     * the end of onCreate, replaces them; controlsBackground keeps the last non-white background
     * given to applyColors.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913, controlsBackground;

    /**
     * Cache sync task; onStop cancels it and clears the field when one is set.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when collapseRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * repeats the call once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Index passed to TrackLabels.getLabel when the share text falls back to a generic label.
     */
    int currentIndex = -1;
    /**
     * Ringtone request held while a permission dialog or the settings screen is open: code 1 is
     * ringtone, 2 notification, 3 alarm, and -1 means none. Both fields go back to -1 once the
     * request is handled, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Stream uri whose status page last failed; hasNewTrackHtml rejects this uri so its info is
     * not fetched again. It is written from the stream task's error callback and read on the UI
     * side, and volatile makes a write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It switches
     * onCreate, onRestart and onStop to the load, save and expand path, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Set up in onCreate. layoutManager is also used to save and restore the first fully visible
     * row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown by this screen. It can be a different object from the service's playlist;
     * isSamePlaylist decides whether both stand for the same list, and several paths swap one
     * object into the other.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Auto-play requests. autoPlayTrack comes from saved state or the launching intent, with -1
     * for none; pendingAutoPlay asks for track 0. Both are consumed in onServiceConnected or
     * refreshPlaylistView, whichever runs with both a service and a playlist present.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    // UI
    private Toast toast = null;
    private PendingTask audioInfoTask;
    /**
     * True while the track info dialog should be visible. Its OK and cancel handlers clear it; it
     * is saved so onCreate can tell that track info is being restored and load the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Views looked up lazily by the setters below. onStop clears trackTitleView and seekBar so the
     * next start finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton pauseButton;
    /**
     * Created with the activity on its thread; task callbacks post dialog and toast work through
     * it.
     */
    private final Handler handler = new Handler();

    // Service binding/interaction
    private boolean serviceBound = false;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection. bindRequested
     * records a bindService call not yet undone, so onStart does not bind twice and onStop also
     * unbinds a connection that never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Set while the cache service connection is up; AudioCacheService calls elsewhere check
     * cacheService for null instead.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private ImageButton playButton;
    private MenuItem refreshItem;
    /**
     * Switch the ringtone, notification, alarm and share context entries and the share action.
     * Only the two share flags start true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Display rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service. Its connect callback adopts or hands over the playlist,
     * consumes any pending auto-play, and brings the controls and indicators up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder)
        {
            // We've bound to the audio service, so cast the
            // IBinder and get a service instance
            ServiceBinder sb = (ServiceBinder)binder;
            // Later steps still check audioService for null before using it.
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;
            // The controls can now read the service state, replacing the no-track state shown by
            // onStart.
            updatePlaybackUi();
            // Paused playback of this playlist restarts the blinking time label, which onStop
            // stopped.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() ==
                    AudioService.PlaybackState.Paused))
            {
                if (blinker != null) blinker.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist from
                // its start, with auto-resume turned off.
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView
                                    .getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play starts only when it will not interrupt other playback: the service is
                // stopped, or paused on another playlist. Example: the service is playing this
                // list and autoPlayTrack is 3, so nothing starts and the request is just cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators follow the stored preferences, which may have changed while unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound next to the audio service in onStart and unbound in
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder)
        {
            // We've bound to the cache service, so cast the
            // IBinder and get a service instance
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            // Runs on each connection, including every rebind from onStart, with the shared cache
            // file selected before the screen-specific one is merged.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193313_cache.dat");
        }

        // Called when the connection with the service
        // disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Mark the service as disconnected
            cacheBound = false;
            audioInfoTask = null;
        }
    };

    /**
     * Timer whose runnable flips the current-time label on each tick. It is started when playback
     * pauses and stopped through stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    // The label may not have been looked up yet; the tick then does nothing.
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(blinkOn ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Refreshes the seek bar and current time once and posts itself again after 1000 ms only while
     * the service plays, so the loop ends by itself on pause or stop. updatePlaybackUi starts it
     * again.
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
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means none; the label shows 0:00, and ProgressBar clamps
                    // the -1 progress to 0.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio193313.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view while the playlist manager expands the list. Before
     * the options menu exists it records startProgressWhenReady instead, and onCreateOptionsMenu
     * repeats the call.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request. Called when
     * expansion ends or fails, and from onStop.
     */
    private void expandRefreshAction()
    {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this screen's
     * playlist the seek bar is enabled and, once prepared, its max, position, time labels and
     * title come from the service; otherwise everything resets to the no_track state. The seek bar
     * is looked up anew on each call, and nothing happens if the layout has none.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the shown title only when no title view or text
                    // is known yet or the placeholder is showing, so a newer title or an error
                    // message stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing; a prepared but
                    // paused track shows a static position.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else seekBar.setProgress(0);
                // A new listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek. The updater's own setProgress calls also fire this
                        // callback with fromUser false, and seeking on them would jump playback.
                        if (fromUser && (audioService != null))
                        {
                            // When another playlist is playing, the label still follows the drag
                            // but the service is not moved.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {}

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so its rows reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * in the max-age extra: DAY_IN_MILLIS from onCreate and onRestart, or 0 while track info is
     * being restored. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193313.PlaylistManager.action.LOAD", null,
                this, Audio193313_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193313_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself goes through the manager's
     * static setLoadedPlaylist slot, which is filled before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193313.PlaylistManager.action.SAVE", null,
                this, Audio193313_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193313_playlist.json");
        Audio193313_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row saved by saveListState in the activity's private preferences, defaulting
     * to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, e.g. a
            // row taller than the list; row 0 is stored then.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity preferences
     * used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleName);
        }
        else return null;
    }

    /**
     * Reads the repeat mode name, defaulting to OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        else return null;
    }

    /**
     * The stored preference wins. Because the loader supplies OFF when nothing is stored, the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, and the
     * fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Gate for most UI updates: true only when a service is connected, a playlist exists and
     * isSamePlaylist matches it with the service's list. AudioServiceReceiver drops every
     * broadcast while it is false.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stopping the blinker on an invisible tick would leave the label hidden, so the label is made
     * visible again. Nothing happens if the label was never looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null)
            if (timeCurrentView != null)
            {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the primary colour and keeps its current drawable;
     * SEQUENTIAL and any other mode use the secondary colour with the plain shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Share text for one track. For example title "T1", artist "X", year "Y" gives "T1 (X, Y)",
     * and a remote track also gets a space and its URI. Without a title only the URI is used. The
     * result is wrapped in the listening_to string unless the text is empty.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        // An empty result comes back unwrapped, so callers can see it and fall back to their own
        // label.
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String albumTitle = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbumTitle = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part lists artist, album and year in that order and skips
                // missing ones. Example: no artist, album "A" and year "Y" give "T1 (A, Y)"; only
                // year "Y" gives "T1 (Y)".
                if (hasArtist || hasAlbumTitle || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbumTitle) title += ", " + albumTitle;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbumTitle)
                    {
                        title += albumTitle;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) title += year;
                    title += ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // appended uri.
                if (track.hasShareableUrl())
                    title = ((title.length() > 0) ? (title + " ") : title) + track.uri;
                text = title;
            }
            else
            {
                String streamUri = track.uri;
                if ((streamUri != null) && (streamUri.length() > 0))
                    text = track.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Called from the stream task callback, or directly with empty metadata when the stream's
     * status page failed before. It clears the pending fetch, then posts to the handler to remove
     * the progress dialog, fill the dialog fields and show the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // != compares references, so only the exact instance returned by empty()
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata2.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                track.title + newLine + newLine + metadata.getSongTitle() :
                                track.title;
                        // Any non-zero status counts as online.
                        boolean online = metadata.status != 0;
                        shoutcast = getString(online ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else trackInfoTitle = track.title;
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no tag data, so artist, album and year are cleared and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String source = track.uri;
                    // The analytics label records whether the uri differs from the last one with a
                    // failed status page.
                    String eventName = hasNewTrackHtml(source) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail(getActivityType(), "Show Track Info", eventName);
                }

            });
    }

    /**
     * Applies the mode to both the screen's and the service's playlists, which may be separate
     * objects, then updates the indicator and stores the preference. SHUFFLE reshuffles the screen
     * list, and the service list only if its order differs, so a shared or already matching list
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = ((playlist != null) ?
                        !servicePlaylist.hasSameOrder(playlist) :
                        true);
                if (shouldShuffle) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Shows the repeat mode: OFF gets the plain drawable with the secondary tint, ONE_TRACK the
     * repeat-one drawable and ALL_TRACKS the plain drawable, both ending with the primary tint
     * from the last setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the screen playlist, updates the indicator and stores the
     * choice so getRepeatMode returns it next. A toast is shown only for a non-empty message, and
     * the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * by back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API level M the method returns true without a check; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        Settings.System.canWrite(this) :
                        true);
    }

    /**
     * Remembers the ringtone request and asks the user. OK opens the system write-settings screen
     * for this package, and onActivityResult resumes with the saved code and index; any other
     * button or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen where the user can
                                // allow this app to modify system settings
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Storage step of setting a sound. With WRITE_EXTERNAL_STORAGE granted it sets the sound at
     * once; otherwise it asks, showing a rationale dialog first when the platform says one should
     * be shown. The answer arrives in onRequestPermissionsResult under the same code 1 to 3, which
     * reads pendingTrackIndex, so the fields are set before any request.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The listener runs later, so the code comes from
                                        // pendingRequestCode, which matches requestCode unless
                                        // another request replaced it.
                                        ActivityCompat.requestPermissions(Audio193313.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        }
        else // Permission already granted so set the ringtone
        {
            // Code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound; any other code
            // sets nothing and still clears the pending state.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtoneType(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtoneType(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtoneType(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the placeholder checks elsewhere
     * see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(text);
    }

    /**
     * With both buttons present exactly one is visible. Pause shows only if playing is true and
     * the service plays this screen's playlist; e.g. playing=true for another playlist still shows
     * play.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks index as current, then, if the adapter has that row and a service is connected, gives
     * the service this playlist and starts its play action with the index. When not yet bound it
     * also binds and sets bindRequested; otherwise the controls refresh at once. Without a service
     * the playlist index still moves but nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ?
                adapter.getItem(index) :
                null;

        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else updatePlaybackUi();
        }
    }

    /**
     * False for a null uri or for the uri last recorded as having a bad status page; any other
     * uri, or any uri while lastBadHtml is null, gives true.
     */
    private boolean hasNewTrackHtml(String source)
    {
        return ((source != null) && !source.equals(lastBadHtml));
    }

    /**
     * A white background keeps the layout's own colour; any other colour is stored and painted
     * behind the controls before the foreground tint is applied.
     */
    @Override
    protected final void applyColors(int background, int foreground)
    {
        if (background != Color.WHITE)
        {
            controlsBackground = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackground);
        }

        applyThemeColors(foreground);
    }

    /**
     * White means take the text colour of the toolbar theme; without that theme attribute the
     * previous primary colour stays. The secondary colour is derived from the primary through the
     * toolbar theme, or equals it when no theme resolves, and both are then applied to the
     * controls.
     */
    private void applyThemeColors(int color)
    {
        if (color == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else primaryColor = color;

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                            primaryColor);
        }
        // Colorize the playback controls
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action, 6 for
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share, and the row position as its item id,
     * which onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a phone as reported by hasPhone.
            if (ringtoneMenuEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio193313_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio193313");
    }

    /**
     * Category name used for this screen's analytics events.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    private static String getAnalyticsEvent()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected final String getActivityTitle()
    {
        return (getString(R.string.Audio193313_activity_title));
    }

    @Override
    public final String[] getActivityClasses()
    {
        return (getResources()
                .getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return (adHelper.isEnabled(this, "none"));
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base ad loading, then puts a banner into the content ad layout.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and list, restores dialog state and flags from a saved bundle, then
     * obtains the playlist: an expandable one goes through the manager unless it is already busy,
     * any other is built from resources at once. Colours are applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193313_activity_title);

        // Set up the included audio player controls layout
        ViewStub view = (ViewStub)findViewById(R.id.music_controls);
        if (view != null)
        {
            view.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            view.setInflatedId(ViewStub.NO_ID);
            if (view.inflate() == null)
                view.setVisibility(View.GONE);
        }

        // Set up the playback button listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Restore dialog state if necessary
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an unfinished fetch both count as pending; either one makes
            // the playlist load below use a zero max age.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once; updatePlaybackUi may replace it after binding.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Restore other flags
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Saved state wins over the intent. A consumed request is stored as -1, so a recreated
            // screen does not replay the launch request.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Create or load the playlist, but defer to any pending
        // save/load/expand in the PlaylistManager service
        if (!Audio193313_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Show the refresh menu item only for expandable playlists
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio193313_track_types,
                            R.array.Audio193313_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Use a one-day maximum age unless track info is being restored
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ?
                        DateUtils.DAY_IN_MILLIS :
                        0L;
                // The result arrives by broadcast, so playlist stays null until a loaded or
                // expanded broadcast adopts one.
                loadPlaylist(maxAgeMillisecs);
            }
            else // Build the playlist from the app's resources
            {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same name, modes, expand mode and id are used for the playlist built in
                // expandPlaylist.
                builder.name = "Audio193313/playlist_48";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this,
                                R.array.Audio193313_track_files,
                                R.array.Audio193313_track_titles,
                                R.array.Audio193313_track_descriptions,
                                R.array.Audio193313_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // A resource-built list gets no broadcast, so the adapter is attached here.
                refreshPlaylistView();
            }
        }
        else // Playlist manager is busy saving/loading/expanding
        {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio193313_track_types,
                                R.array.Audio193313_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress.
            if (Audio193313_PlaylistManager.isExpanding(this))
                collapseRefreshAction();
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load/show banner ad if required
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // White here means the colours come from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates the two managed dialogs. The platform caches each by id and calls onPrepareDialog
     * before each show, so their content is filled there; removeDialog drops the cached instance,
     * so the progress dialog is rebuilt for the next fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory =
                        LayoutInflater.from(this);
                // Inflated without a parent because the dialog hosts it; kept for onPrepareDialog
                // and for saving the scroll offset.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info,
                                null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                // Clearing the flag keeps the dialog from being shown again after
                                // recreation.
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
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the running task with interruption allowed, forgets
                        // the track and discards the cached progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog it fills each row from the stored fields, showing heading, divider line
     * and text only for a non-empty value. For the progress dialog it starts the fetch for
     * pendingTrackItem: live streams query the stream status page unless it failed before, assets
     * and other files read their tags. The callbacks then show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.title_text);
                if (trackInfoText != null)
                {
                    // A null or empty title shows the track_has_no_title text.
                    String text = ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    trackInfoText.setText(text);
                }
                // Show or hide the artist info
                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                        artistHeadingView
                                .setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView
                                .setVisibility(View.VISIBLE);
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText
                                .setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView
                                .setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView
                                .setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
                // Show or hide the album info
                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView
                                .findViewById(R.id.album_line);
                trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                        albumHeadingView
                                .setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView
                                .setVisibility(View.VISIBLE);
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText
                                .setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView
                                .setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView
                                .setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
                // Show or hide the year info
                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView
                                .findViewById(R.id.year_line);
                trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                        yearHeadingView
                                .setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView
                                .setVisibility(View.VISIBLE);
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText
                                .setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView
                                .setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView
                                .setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
                // Show or hide the shoutcast metadata
                View shoutcastHeadingView =
                        trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView
                                .findViewById(R.id.shoutcast_line);
                trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView
                                .setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView
                                .setVisibility(View.VISIBLE);
                    if (trackInfoText != null)
                    {
                        trackInfoText
                                .setText(trackInfoShoutcast);
                        trackInfoText
                                .setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView
                                .setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView
                                .setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
                // Show or hide the description
                View descriptionHeadingView =
                        trackInfoView
                                .findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView
                                .findViewById(R.id.description_line);
                trackInfoText =
                        (TextView)trackInfoView
                                .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView
                                .setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView
                                .setVisibility(View.VISIBLE);
                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(
                                trackInfoDescription);
                        trackInfoText
                                .setVisibility(View.VISIBLE);
                        // Scroll the description to its previous position
                        final ScrollView scrollView =
                                (ScrollView)
                                        trackInfoView
                                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView
                                .setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView
                                .setVisibility(View.GONE);
                    if (trackInfoText != null)
                        trackInfoText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Kept in a local because the callbacks below run later, after the field may have been
            // cleared.
            final AudioItem track = pendingTrackItem;
            if (track != null)
            {
                boolean streaming = track.type.isLiveStream();
                if (streaming)
                {
                    // A uri whose status page failed before skips the network fetch and shows the
                    // info without stream data.
                    boolean validSource = hasNewTrackHtml(track.uri);
                    if (validSource)
                    {
                        pendingTrackItem = track;
                        MediaCallbacks.Listener callback =
                                new MediaCallbacks
                                        .Listener()
                                {
                                    @Override
                                    public void onError(final String badHtml, final int code)
                                    {
                                        // Only a stream without a usable status page overwrites
                                        // lastBadHtml. It is kept in the saved state, so the skip
                                        // above also holds after recreation.
                                        if ((code == StreamInfoTask.ERROR_BAD_PAGE) ||
                                            (code == StreamInfoTask.ERROR_NO_PAGE))
                                            lastBadHtml = badHtml;
                                    }

                                    @Override
                                    public void onMetadata(final TrackMetadata2 metadata)
                                    {
                                        // Success path; showTrackInfo posts its dialog work
                                        // through the handler.
                                        showTrackInfo(track, metadata);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Stored before execute so that a cancel of the progress dialog reaches
                        // the running task.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                    else showTrackInfo(track, TrackMetadata2.empty());
                }
                else
                {
                    pendingTrackItem = track;
                    MetadataCallback callback =
                            new MetadataCallback()
                            {
                                @Override
                                public void onMetadataLoaded(final TrackMetadata metadata)
                                {
                                    // Runs on the UI thread. The file's tags fill artist, album
                                    // and year; without tags they stay empty.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    trackInfoTitle = track.title;
                                    // Null metadata leaves artist, album and year empty.
                                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                    trackInfoYear = (metadata != null) ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    Analytics.trackEvent(getActivityType(), "Show Track Info",
                                            "MediaMetadata");
                                }
                            };
                    // Assets open through the asset manager, prefixed by the playlist folder when
                    // one is set; e.g. folder "f" and uri "a.mp3" open "f/a.mp3".
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask =
                                new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetFilename = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) &&
                                !"".equals(assetFolder))
                                    assetFilename = assetFolder +
                                            "/" + assetFilename;
                            AssetFileDescriptor afd =
                                getAssets().openFd(assetFilename);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // Clears the fetch state and hands dialog removal and the toast to the
                            // handler, as in the null-track case below.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio193313.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other non-stream track reads its tags through FileInfoTask with the
                        // uri.
                        FileInfoTask fileTask =
                                new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            }
            else // track was null
            {
                // removeDialog is posted rather than called, because this runs inside the
                // preparation of the same dialog. The user is told there is no track info.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio193313.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                Analytics.logDetail(getActivityType(), "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and later swapping its
     * playlist, and restores the saved row. With a service connected it then consumes any
     * auto-play request under the same not-interrupt rule as onServiceConnected, clearing the
     * request even when nothing plays.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        // Connect the playlist to the RecyclerView
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio193313));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                    .getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistIsLoaded =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsLoaded))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean servicePlaylistIsLoaded =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsLoaded))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }

    }

    // Copies the service playlist's current track and state into the loaded
    // playlist and hands the loaded playlist to the service
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        // Both callers set playlist to loadedPlaylist first, so the identity check below compares
        // the service list with the loaded one.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // isIdentical runs right after prepare.
                Playlist.prepare();
                // When identical, the loaded index is left as is and only the player state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service holding another playlist keeps it: the method returns before
                    // copying state or handing the loaded list over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) return;
                    // Try to match the service play list current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if its item is the one being
                    // played; otherwise the playing item is looked up in the loaded list, first as
                    // an item, then by uri. Example: after a reload index 5 names another item, so
                    // the uri lookup decides, and a result of -1 leaves the loaded index
                    // unchanged.
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else trackIndex = -1;
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // Copy the player state from the service play list
                // to the loaded play list
                loadedPlaylist.playerState =
                    audioService.getState();
            }
            // Update the audio service with the currently-loaded play list
            audioService.setPlaylist(loadedPlaylist);
            // As after each setPlaylist call in this class, the start position is reset to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop send start intents with the service's own
     * actions, so they do nothing until the service is bound. Previous and next go to the service
     * only when it plays this playlist; otherwise they just move the selection in the local
     * playlist and redraw the list.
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
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                                         (playlist != null) ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio193313_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio193313");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes based on the stored preference, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list row and player state are stored each time the screen loses the foreground.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Binds both services once per start and stop cycle, registers the receivers, then refreshes
     * the controls, which show the no-track state until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.solsarix.bible.luther.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up any needed Broadcast Receivers
        if (audioServiceReceiver == null)
        {
            // Registered through the local broadcast manager, so it receives only broadcasts sent
            // within this app.
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager
                        .registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from stop, an expandable playlist picks up what the manager did meanwhile:
        // an EXPANDED status starts another expansion, a SAVED status reloads with a one-day max
        // age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio193313_PlaylistManager
                            .readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters the receivers and drops cached views, undoing
     * what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Audio193313_PlaylistManager
                .isSavingOrExpanding(this))
                savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Read before the audio branch clears bindRequested, so the cache branch sees the same
        // value; onStart binds both together.
        boolean bindPending = bindRequested;
        if (serviceBound || bindPending)
        {
            // Unbind from the service
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer stops here. After restart the rebind restarts it if still paused.
        stopBlinking();

        // Dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        expandRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled and the pending track forgotten; unbinding already
        // happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Clear any object references to this activity instance here
        audioService = null;

        super.onDestroy();
    }

    /**
     * Continues a ringtone request after the storage permission dialog. Codes 1 to 3 set the
     * matching sound for pendingTrackIndex only when the first result is a grant; an empty result
     * array, which the platform returns for an interrupted request, sets nothing. Pending state is
     * cleared in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setAsRingtoneType(pendingTrackIndex,
                                RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setAsRingtoneType(pendingTrackIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setAsRingtoneType(pendingTrackIndex,
                                RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the auto-play request, any fetch track, the last failed
     * page, the dialog fields and the flags. The scroll offset is read from the live dialog only
     * while it is shown; otherwise the key is absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        AudioItem track = pendingTrackItem;
        // Written only while a fetch is pending; its presence makes onCreate treat track info as
        // pending.
        if (track != null)
            outState.putParcelable("GettingTrackInfo", track);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
     * Inflates the options menu, puts share on the action bar when enabled, and keeps refresh only
     * when needRefreshAction is set. Finding refreshItem here lets a deferred
     * collapseRefreshAction run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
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
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) collapseRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu items for the stored shuffle and repeat modes;
     * OFF, or any mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = submenu.findItem(resId);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }
                repeatModeItem = submenu.findItem(resId);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.share:
            // Share text prefers the service's now-playing text and shareable uri when a track is
            // prepared, then the playlist's current item through buildNowPlayingText, then a
            // generic label. Example: a prepared track "Song" with shareable uri "u" shares the
            // listening_to text for Song, a space and u.
            String replaceString = "";
            // Give preference to playing audio track
            boolean playingTrack = (audioService != null) &&
                    audioService.isPrepared();
            if (playingTrack)
            {
                String songTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title; a shareable uri alone can
                // still fill the text.
                if ((songTitle != null) && (songTitle.length() > 0) &&
                    !songTitle.equals(getString(R.string.no_track)))
                replaceString = getString(R.string.listening_to, songTitle);
                AudioItem albumItem = audioService.getCurrentItem();
                if (albumItem != null)
                {
                    if (albumItem.hasShareableUrl())
                    {
                        if (replaceString.length() > 0)
                            replaceString += " ";
                        replaceString += albumItem.uri;
                    }
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem albumItem = playlist.getCurrentItem();
                replaceString = buildNowPlayingText(albumItem);
            }
            // Reached when neither source gave text; TrackLabels supplies a label for
            // currentIndex.
            if (replaceString.length() == 0)
                replaceString = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this,
                                                currentIndex));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, replaceString);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.refresh:
            // Save the list state and re-expand the playlist
            // through the playlist manager service
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio193313_activity_title);
            Analytics.trackEvent(getActivityType(), "Refresh", "Audio193313");
            Analytics.logDetail(getActivityType(), "Refresh", null);
            handled = true;
            break;
        // Shuffle choices are applied and then passed on to the base handler, since handled stays
        // false.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // Repeat choices apply only with a playlist; without one the base handler receives the
        // item.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            // Stop counts as handled even without a service.
            handled = true;
            break;
        // Shows a fixed no-current-track message without moving the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the row position from the item id and the action from the group id set when the menu
     * was built. An unknown group goes to the base class, while a known group returns true even
     * when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the list position
        int listPosition = item.getItemId();
        if (listPosition != -1)
        {
            AudioItem selectedItem;
            switch (item.getGroupId())
            {
                case 1:
                {
                    // The menu flag is checked again here, so a disabled action does nothing if
                    // selected.
                    if (ringtoneMenuEnabled)
                    {
                        // The write-settings step comes first when needed; once granted,
                        // onActivityResult continues with requestRingtonePermission.
                        if (canWriteSettings()) requestRingtonePermission
                                        (1, listPosition);
                        else requestWriteSettingsPermission(1,
                                listPosition);
                    }
                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission
                                    (2, listPosition);
                        else requestWriteSettingsPermission(2,
                                listPosition);
                    }
                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission
                                (3, listPosition);
                        else requestWriteSettingsPermission(3,
                                listPosition);
                    }
                    break;
                }
                case 4:
                {
                    if (shareContextEnabled)
                    {
                        Intent sendIntent = null;
                        int errorId = R.string.error_could_not_get_selected_item;

                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(listPosition);
                            if (selectedItem != null)
                            {
                                String replaceString = buildNowPlayingText(selectedItem);
                                // Use fallback text if necessary
                                if (replaceString.length() == 0)
                                {
                                    // Reached only when buildNowPlayingText finds neither a title
                                    // nor a uri.
                                    replaceString = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, currentIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, replaceString);
                            }
                            else
                            {
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null)
                        {
                            // Preparing the progress dialog reads this track and starts the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(listPosition);
                        if ((selectedItem != null) && selectedItem.isDownloadable())
                        {
                            // Live streams cannot be downloaded and are skipped without a message.
                            if (!selectedItem.type.isLiveStream())
                            {
                                String message;
                                // A fresh request code keeps this PendingIntent from replacing one
                                // made for another download, as PendingIntents with equal intents
                                // and codes are shared.
                                int notificationId = RequestCodes.next();
                                // Set up the play intent (returned via pending intent from download)
                                Playlist pendingPlaylist = playlist;
                                String trackTitle = selectedItem.title;
                                // It carries the track index, player type, playlist id, manager
                                // prefix, the title when non-empty, and a service PendingIntent
                                // that loads the saved playlist file.
                                Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", listPosition);
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                                if (pendingPlaylist != null)
                                    playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
                                                        pendingPlaylist.id);
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio193313_PlaylistManager
                                                        .getPackagePrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty()))
                                    playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);
                                Intent intent = Audio193313_PlaylistManager
                                        .createLoadIntent(this, "Audio193313_playlist.json");
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, notificationId, playIntent,
                                                            0);
                                if (pendingIntent != null)
                                {
                                    // With the cache bound the request goes straight to it;
                                    // otherwise an explicit DOWNLOAD intent carries the same uri,
                                    // auto-play flag and PendingIntent.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(selectedItem.uri, false,
                                                true,
                                                pendingIntent);
                                    }
                                    else
                                    {
                                        // Create and start the service explicitly instead of
                                        // using binding
                                        intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                        intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getString(R.string.Audio193313_activity_title);
                                    Analytics.trackEvent(getActivityType(), "Play", "Audio193313");
                                }
                                else
                                {
                                    message = getString(R.string
                                        .error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(listPosition);
                        if ((selectedItem != null) && selectedItem.isDownloadable())
                        {
                            if (!selectedItem.type.isLiveStream())
                            {
                                // Plain download without auto-play, direct or by explicit intent
                                // as above.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(selectedItem.uri);
                                }
                                else
                                {
                                    // Create and start the service explicitly instead of using binding
                                    Intent intent
                                        = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service; without one the selection is
                    // ignored.
                    if ((playlist != null) && (cacheService != null))
                    {
                        selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Both groups just play the row and log a play event.
                case 14:
                case 15:
                {
                    // Play the track immediately by selecting it
                    playTrack(listPosition);
                    getAnalyticsEvent();
                    getString(R.string.Audio193313_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio193313");
                    break;
                }
                case 16:
                {
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; other rows are ignored.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(listPosition);
                        if (playingCurrentPlaylist)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop follows the same current-track rule as pause.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(listPosition);
                        if (playingCurrentPlaylist)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Restart from zero: the current track of the playing list seeks to 0, and
                    // with a bound cache the row's stored progress is set to 0 as well. The list
                    // is redrawn only when one of these happened.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(listPosition);
                        boolean needToNotify = false;
                        if (playingCurrentPlaylist)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService
                                        .setItemProgress(playlist.getItemUri(listPosition),
                                                0);
                            needToNotify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService
                                    .setItemProgress(playlist.getItemUri(listPosition),
                                        0);
                            needToNotify = true;
                        }

                        if (needToNotify)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Deletes the cached copy through the bound service, or through an explicit
                    // DELETE intent when unbound.
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                // Create and start the service explicitly instead of
                                // using binding
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            // No selection so return the no-hit value
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with access now granted and a request pending, the
        // storage permission step follows; otherwise the request is dropped. Other request codes
        // go straight to the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                    (pendingTrackIndex != -1))
                    requestRingtonePermission(pendingRequestCode,
                            pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a playlist with this screen's name, modes and id but no added tracks, puts it in the
     * manager's static slot, and asks the manager to fill it from the track resource arrays and
     * save it afterwards. Completion arrives as PLAYLIST_EXPANDED, which collapses the refresh
     * progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193313.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193313_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193313/playlist_48";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193313_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193313_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193313_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193313_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193313_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193313_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        collapseRefreshAction();
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0))
        {
            // Reuse a single toast so messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid row and
     * a track that is not a live stream; ringtones also need a phone, notification and alarm
     * sounds do not. SetRingtoneService does the work with the item, the playlist folder and the
     * type, and each failed check shows its own toast.
     */
    private void setAsRingtoneType(int itemPosition, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An index of -1 from a cleared request fails isValidIndex and leads to the
                // could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemPosition)) ?
                        playlist.getItem(itemPosition) :
                        null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhone()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent
                                (this, SetRingtoneService.class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    // Checks if device has a phone
    private boolean hasPhone()
    {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this screen's
     * playlist; otherwise each broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) return;
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.
                        getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows pause and resets the time, so the bar starts at 0
                    // for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks a real title but keeps the no_track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, including states no case handles.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0; the update is skipped until the seek bar has
                // been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String displayTitle = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; while stopped, a real title already shown
                // is blanked instead of replaced. Example: state Stopped, statusText "Song", new
                // text "Other" gives "".
                if (displayTitle == null || displayTitle.length() == 0)
                    displayTitle = getString(R.string.no_track);
                else if (audioService != null &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    displayTitle = "";
                }
                setTrackTitle(displayTitle);
            }
            else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // Set the title text to the error message
                String message = intent.
                        getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                // On ERROR the message replaces the title when present.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Handles playlist manager results whether or not this playlist is playing. LOADED and
     * EXPANDED adopt the manager's playlist, reapply stored modes, sync with the service and
     * refresh the list and indicators; LOADED also saves again and restarts blinking if paused.
     * NOT_LOADED falls back to expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old screen playlist: true when the service has no playlist or holds the same
                // list.
                boolean serviceHasPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio193313_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded, so expand it
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio193313_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends refresh progress even when no playlist came back.
                expandRefreshAction();
            }
            else if (!"com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a status name, and only ERROR_EXPANDING has an effect; valueOf
                // throws for an unknown name.
                String statusString = intent.
                    getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            expandRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback. Entries whose file is
     * gone, or all downloaded entries while caching is off, are reset; a DOWNLOADED state with a
     * file marks the item downloaded; queued items start downloading if auto-download is on; and
     * the playing track's cache state mirrors the service. It returns true when any record
     * changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it first.
         */
        Audio193313 activity;
        // Called on a worker thread
        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean cacheWithOrphanedEntries = CachePreferences.isCacheEnabled();
                boolean forceNewCacheDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Get the state of the current track
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist
                        (activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current song.
                    AudioItem currentSong =
                        (playingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String itemUri = track.uri;
                            boolean playingCurrentTrack =
                                track.isSameAs(currentSong);
                            if (activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    // Orphaned when caching is off, the record has no file name,
                                    // or the file is missing on disk. Example: caching on and a
                                    // file name whose path does not exist marks the item not
                                    // downloaded.
                                    boolean orphaned =
                                        !cacheWithOrphanedEntries ||
                                        (activity.cacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.cacheService
                                            .getItemPath(cacheItem.fileName))
                                                .exists();
                                    if (orphaned)
                                    {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // settled one way: reset to NONE if orphaned, otherwise
                                    // flagged downloaded.
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean orphaned =
                                                !cacheWithOrphanedEntries ||
                                                        (activity.cacheService == null) ||
                                                        (cacheItem.fileName == null) ||
                                                        (cacheItem.fileName.length() <= 0) ||
                                                !new File(activity.cacheService
                                                        .getItemPath(cacheItem.fileName))
                                                        .exists();
                                        if (orphaned)
                                        {
                                            activity.cacheService.setItemState(
                                                itemUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemDownloaded
                                                (itemUri, true);
                                        }
                                        result = true;
                                    }
                                }

                                // Start downloading queued items if allowed
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when auto-download is on and the
                                // track is downloadable and not a live stream.
                                if (forceNewCacheDownloads &&
                                    (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.cacheService.startDownload(track.uri);
                                }
                                else
                                {
                                    // If current song has changed or is not playing, reset
                                    // playing state to stopped
                                    if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingCurrentPlaylist || !playingCurrentTrack))
                                    {
                                        // A PLAYING or STREAMING record is set to STOPPED unless
                                        // it is the track the service is playing in this playlist.
                                        activity.cacheService.setItemState(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mirror the playback state of the current track
                            if (playingCurrentPlaylist && playingCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                // Playing maps to STREAMING or PLAYING, paused to PAUSED; any
                                // other service state skips the write through continue.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                                newState = CacheItem.CacheState.STREAMING;
                                    else newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                            newState = CacheItem.CacheState.PAUSED;
                                else continue;
                                activity.cacheService.setItemState(itemUri, newState);
                                result = true;
                            }
                        }
                    }
                }
                else // activity.audioService == null
                {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String itemUri = track.uri;
                            if (activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean orphaned =
                                        !cacheWithOrphanedEntries ||
                                            (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.cacheService
                                                .getItemPath(cacheItem.fileName))
                                                .exists();
                                    if (orphaned)
                                    {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean orphaned =
                                            !cacheWithOrphanedEntries ||
                                                (activity.cacheService == null) ||
                                                (cacheItem.fileName == null) ||
                                                (cacheItem.fileName.length() <= 0) ||
                                                !new File(activity.cacheService
                                                    .getItemPath(cacheItem.fileName))
                                                    .exists();
                                        if (orphaned)
                                        {
                                            activity.cacheService.setItemState(
                                                itemUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemDownloaded
                                                (itemUri, true);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }
        // Called on the main thread
        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        // Called on the main thread
        @Override
        protected void onCancelled()
        {
        }
    }

}
