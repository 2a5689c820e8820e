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
 * Audio with recyclerview list
 */
public class Audio193334 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are enabled,
     * passing "none" as its key.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    // Dialog ids
    private static final int GET_TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids: id 3 is an indeterminate progress dialog whose onPrepareDialog starts
     * reading the track's metadata, and id 2 is the result dialog that the metadata callbacks open
     * once the fields are filled.
     */
    private static final int GET_TRACK_INFO_DIALOG_STARTING = 3;

    // Group ids for the track context menu
    private static final int TRACK_CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries one of these as its group id and the track's list position as
     * its item id, so onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int TRACK_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int TRACK_CONTEXT_GROUP_ALARM = 3;
    private static final int TRACK_CONTEXT_GROUP_SHARE = 4;
    private static final int TRACK_CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int TRACK_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int TRACK_CONTEXT_GROUP_CANCEL = 13;
    private static final int TRACK_CONTEXT_GROUP_QUEUE_PLAY = 14;
    private static final int TRACK_CONTEXT_GROUP_QUEUE_RESUME = 15;
    private static final int TRACK_CONTEXT_GROUP_QUEUE_PAUSE = 16;
    private static final int TRACK_CONTEXT_GROUP_QUEUE_STOP = 17;
    private static final int TRACK_CONTEXT_GROUP_QUEUE_RESTART = 18;
    private static final int TRACK_CONTEXT_GROUP_DELETE = 19;

    // Permission request codes for set ringtone, notification and alarm
    static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These codes double as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult knows from the code alone which kind of sound to set; they are
     * mapped to RingtoneManager types only when setRingtone is called.
     */
    static final int RINGTONE_TYPE_NOTIFICATION = 2;
    static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * ringtone request when that screen returns with the permission granted.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static final String FILENAME_PREFIX = "Audio193334";
    /**
     * The same file name goes with every load, save and expand request, so all three manager
     * operations work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = FILENAME_PREFIX + "_playlist.json";

    // one day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; list scroll
     * state is kept separately in getPreferences.
     */
    private static final String PREFERENCES_MODE_KEY = "com.solsarix.bible.luther.AudioActivity";
    /**
     * Modes are stored as enum names and read back with valueOf in getStoredShuffleMode and
     * getStoredRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Audio player components
    protected LinearLayoutManager layoutManager;                    // recyclerview layout manager
    protected RecyclerView recyclerView;                            // recyclerview
    /**
     * Set when the audio service binding connects and cleared in onDestroy; because binding is
     * asynchronous and dropped in onStop, every use checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder exposes the service through its serviceRef reference; the cast relies on
            // the bound service being an AudioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and title show what the service
            // is already doing before any playlist handover.
            updateControls();

            // show progress paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist means nothing has been handed over yet, so
                // ours is given to the service; a different non-empty list is left in place so
                // playback of another list is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance lets the list and the player share one
                        // current index and one player state, so row highlights follow the player.
                        playlist = servicePlaylist;
                        // Before any play request from here, the service's start offset is reset
                        // to 0 and auto-resume is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack came from the launching intent or saved state. It plays only when
                // the service is stopped, or paused on another playlist, since && binds tighter
                // than ||; a track already running from this list is not restarted. Example:
                // autoPlayTrack 2 with the service stopped plays index 2, then the field returns
                // to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;         // reset so doesn't play again
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }

            // sync shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy, so a non-null audioService alone does not prove the connection is live.
            serviceBound = false;
        }
    };
    /**
     * Control views are looked up lazily on first use; seekBar and trackTitleView are cleared in
     * onStop so they are found again after restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;    // also shows <Listening to (description) ...> message
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background color of the controls bar, set from the contrast color in applyColors.
     */
    private int musicControlsColor;
    /**
     * Both colors are replaced in applyThemeColors: activeColor by the passed color or the toolbar
     * theme's text color, inactiveColor by a secondary color derived from activeColor.
     */
    private int activeColor = 0xDFFFFFFF;        // semitransparent white
    private int inactiveColor = 0xDFFFFFFF;      // semitransparent white

    // Fields for the playlist manager
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager; decides whether the
     * playlist is loaded, saved and refreshed through the manager or built directly from resources
     * in onCreate.
     */
    private boolean playlistExpandable;

    // Fields for showing info about the current or selected track
    private View trackInfoView; //  the dialog content view for track info
    /**
     * Holds the URI of a stream whose status page could not be used; isNewTrackInfo compares
     * against it so that stream is not queried again and the analytics label reports it as
     * invalid. It is written from the stream info callback and saved across configuration changes.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;            // true if already showing or get in progress
    /**
     * Item whose info is being fetched; it is saved in onSaveInstanceState and, when restored in
     * onCreate, counts as track info being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Content of the track info dialog, set just before showDialog and saved in the bundle so the
     * dialog can be rebuilt after a configuration change; onPrepareDialog hides each section whose
     * value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The running metadata reader; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;

    // Fields for broadcast
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Fields for auto play after load and expand and other startup state
    private boolean playPending;            // wait for service to start before playing 1st track
    private int autoPlayTrack = -1;         // -1=none

    // Fields for playlist expansion in-progress indicator
    private boolean needRefreshAction;              // playlist may need refresh or is refreshing
    private boolean refreshSpinning;                // progress circle on refresh action is spinning
    private MenuItem refreshItem;                   // refresh action or option menu item

    private CacheSyncTask cacheSyncTask;            // async task to sync cached items with service
    /**
     * Set when the cache service binding connects; download, cancel, delete and restart requests
     * go to it directly while it is bound, and several fall back to service intents when it is
     * not.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, selects the shared cache file on the cache service and then passes this
     * activity's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193334_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;     // no point in trying since we're not bound
        }
    };

    // Helpers
    private PendingTask pendingLoadTask;
    private boolean ringtoneEnabled = false;        // don't allow set ringtone feature by default
    private boolean notificationEnabled = false;    // don't allow set as notification option
    private boolean alarmEnabled = false;           // don't allow set as alarm sound option
    private boolean shareContextEnabled = true;     // allow share option in context menu
    private boolean shareMenuEnabled = true;        // allow share option in options menu
    /**
     * Filled together by checkAndSetRingtone and requestWriteSettings: pendingIndex receives the
     * ringtone type code and pendingType the playlist index, and both return to -1 once the
     * request is served, refused or cancelled.
     */
    private int pendingIndex = -1;                  // pending permission request code
    private int pendingType = -1;                   // pending playlist item index
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time view between visible and invisible, so a paused position
     * blinks; showProgressBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the UI thread; metadata callbacks post their dialog work here so dialogs and
     * fields are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when bindService is called and cleared on unbind, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no title is available.
     */
    int currentTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * One toast is reused by showToast, so quick mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a
     * title may be replaced or blanked, and saved across configuration changes.
     */
    private String statusText;

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends on its own after pause or stop.
     * A position of -1 is written to the bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);

                        String timeString = TimeFormatter.format(seekPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the refresh menu item exists, its action view is expanded at once and refreshSpinning is
     * cleared; otherwise refreshSpinning is set so onCreateOptionsMenu starts the spinner when the
     * menu is built later.
     */
    private void toggleRefreshAction() {
        boolean needCollapse;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needCollapse = false;
        } else {
            needCollapse = true;
        }
        refreshSpinning = needCollapse;
    }

    /**
     * Stops the refresh spinner and clears the flag, so a menu rebuilt later does not restart it.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Synchronises seek bar, times, title and play/pause buttons with the service. Only when the
     * service plays this playlist is the bar enabled and wired to seek; otherwise everything
     * resets to 0:00 with the no-track title, and the adapter redraws so row states drop.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);  // only enable if we are playing
                // Duration and position are asked for only once the player is prepared; before
                // that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is set or
                    // the title still shows the no-track message, so an error message or other
                    // status is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String timeString = TimeFormatter.format(seekPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means the length is unknown, so the total shows 0:00
                    // instead of a formatted value.
                    if (duration == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    }

                    // Starts the once-a-second progress loop, which progressUpdater keeps going
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // wire up seek to service playback position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            // update the seek position
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progressValue);
                            }

                            // set the time display string, whether or not we succeeded
                            String timeString = TimeFormatter.format(progressValue);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // set the played/total text to initial 0:00/0:00
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stops any pause blink so the idle 0:00 label stays visible.
                showProgressBlink();

                // notify the adapter to force track rows to refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist instead of the intent; it is set
     * before startService, and the SAVE request names PLAYLIST_FILENAME as the target file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193334.PlaylistManager.action.SAVE", null,
                this, Audio193334_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio193334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops blinking and forces the time label visible, so playing, preparing or stopped states
     * never leave it hidden mid-blink.
     */
    private void showProgressBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" share text. Examples: title "A", album "B", year "C" gives "A
     * (B, C)"; title "A" with only an artist "D" gives "A (D)"; title alone gives "A".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = item.title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = item.title;
                }

                // A shareable item's uri is appended after a space, for example title "A" with
                // album "B" gives "A (B) " followed by the uri.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // Only non-empty text is wrapped in the listening_to string; an empty result lets the
        // share callers substitute the generic track label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is no older than
     * maxPlaylistAgeMillis; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which makes the receiver expand a new one.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMillis) {
        Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193334.PlaylistManager.action.LOAD", null,
                this, Audio193334_PlaylistManager.class);
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to handler so the progress
     * dialog is removed and the info dialog shown on the UI thread, whatever thread the metadata
     * callback ran on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_STARTING);

                    String crlf = System.getProperty("line.separator");
                    String shoutcast;

                    // The shared empty() instance serves as a no-data marker compared by
                    // reference. With metadata, the current song title follows the track title
                    // after a blank line, and the status block lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + crlf + crlf + metadata.getSongTitle()
                                : item.title;

                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no tag fields here, so artist, album and year are blanked and
                    // their dialog sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(GET_TRACK_INFO_DIALOG);

                    // The label depends on whether this uri is recorded in lastBadHtml, which
                    // onError sets for a missing or unusable status page.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active color; every other mode resets the
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist. When turning shuffle on, the
     * service's list is shuffled a second time only if its order no longer matches ours, so a
     * single shared instance is shuffled once. The mode is then shown, committed to preferences,
     * and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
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

    /**
     * Repeat mode goes to the service through its own setter and to our playlist, then is shown
     * and committed to preferences; an empty or null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialogCompat = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialogCompat.show();
    }

    /**
     * Exactly one of the two buttons ends up visible: pause only when playing is true and the
     * service plays this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThis = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache entry's file name to a path through the cache service and checks that file
     * exists; false without a bound cache service or with an empty name.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null uri except the one recorded as having a bad status page.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. If storage
     * write permission is granted the sound is set at once; if the system asks for a rationale a
     * confirm dialog comes first; otherwise permission is requested directly. The ringtone type is
     * the request code, so the answer returns to onRequestPermissionsResult under that type.
     */
    private void checkAndSetRingtone(int ringtoneType, int itemIndex) {
        pendingIndex = ringtoneType;
        pendingType = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why we need this permission to save as notification / ringtone
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio193334.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingIndex = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingIndex = -1;
                                pendingType = -1;
                            }
                        });
            } else {

                // otherwise just request it without any explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {

            // already have permission so we can use it now without waiting
            switch (ringtoneType) {
                // Maps the 1, 2 and 3 codes to RingtoneManager types; any other code sets nothing.
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request was served immediately, so nothing stays pending.
            pendingIndex = -1;
            pendingType = -1;
        }
    }

    // Carries the service's playlist position and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds our exact instance, its position is kept as is; a
                // different list is remapped only when it is the same playlist as newPlaylist, and
                // any other list returns early, leaving the service untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is what it
                    // is actually playing; otherwise the playing item is searched in the new list,
                    // first by item and then by uri. Example: the service plays uri U at index 4
                    // of an older list and the new list has U at 2, so index 2 is selected.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1, from nothing playing or no match, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the player state, so row highlights match playback once
                // it becomes the service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so a first loaded list is handed
            // to it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the one toast is created lazily and its text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step when the app may not modify system settings: explains why, then opens the system
     * screen for this package under WRITE_SETTINGS_REQUEST_CODE. onActivityResult continues with
     * checkAndSetRingtone if permission was granted there; a refusal or cancel clears the pending
     * request.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingIndex = ringtoneType;
        pendingType = itemIndex;

        // explain why we need this permission to save as ringtone
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // redirect our app to the manage system settings permissions screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingIndex = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                });
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * A value of -1 means no color was passed, so the toolbar theme's text color is used when that
     * theme attribute resolves, otherwise activeColor stays as it is. inactiveColor starts equal
     * to activeColor and becomes the theme's secondary color when the theme resolves. Play, pause,
     * previous, next and the texts get the active color; shuffle and repeat start inactive until
     * their indicator updates recolor them by mode.
     */
    private void applyThemeColors(int activeContrast) {
        // if color was passed in then save and apply it now, otherwise check theme first
        if (activeContrast == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                activeContrast = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor = activeContrast;
            }
        } else {
            activeColor = activeContrast;
        }

        // calculate a color one shade closer to the background for inactive buttons
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // set for current instances of all our color themed image buttons and text views
        ImageView nextIndicator = (ImageView) findViewById(R.id.play);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView previousIndicator = (ImageView) findViewById(R.id.pause);
        if (previousIndicator != null) {
            previousIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackNameIndicator = (TextView) findViewById(R.id.track_title);
        if (trackNameIndicator != null) {
            trackNameIndicator.setTextColor(activeColor);
        }

        TextView currentTimeCaption = (TextView) findViewById(R.id.time_current);
        if (currentTimeCaption != null) {
            currentTimeCaption.setTextColor(activeColor);
        }

        ImageView stopIndicator = (ImageView) findViewById(R.id.prev);
        if (stopIndicator != null) {
            stopIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.next);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeCaption = (TextView) findViewById(R.id.time_total);
        if (totalTimeCaption != null) {
            totalTimeCaption.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony; each failure ends
     * in a long toast. SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back through SetRingtoneReceiver broadcasts.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Selects index on our playlist, hands the playlist to the service and starts its play action
     * with the index. Nothing is started when the adapter has no item there or no service is
     * bound; if the connection is not marked bound yet, binding is requested and
     * onServiceConnected refreshes the controls instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks and saved state see the
     * latest text.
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

    /**
     * Takes RingtoneManager types, not the 1, 2 and 3 request codes; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying name, id and the current shuffle and
     * repeat modes, then asks it to fill it from the four track resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR; the refresh spinner starts now
     * or is marked to start when the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193334.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193334_PlaylistManager.class);

        // default playlist shuffle and repeat
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio193334/playlist_59";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio193334_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193334_track_files);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193334_track_titles);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193334_track_descriptions);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193334_track_types);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        toggleRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as click listener and context menu
     * creator; later calls only swap its playlist. After restoring the scroll it runs pending
     * autoplay like onServiceConnected, but only when a service is bound; with no autoplay track
     * and no pending play it returns before clearing anything.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio193334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                // The same precedence as in onServiceConnected: stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSelected) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;         // reset so doesn't play again
            } else {
                if (!playPending) {
                    return;
                }
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSelected) {
                    playTrack(0);
                }
            }
            playPending = false;
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_MODE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The stored value comes first; since getStoredRepeatMode defaults to OFF whenever preferences
     * exist, the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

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
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity's own preferences from getPreferences, separate from getPrefs, and
     * scrolls to the row saved by saveListScroll, 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int scrollIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * gives -1, together with the playlist's player state and current index. Called on pause and
     * before a refresh so the list can reopen at the same row.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int completelyVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == -1) {
                completelyVisiblePosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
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
     * Shows the effective modes, so stored preferences win over whatever the playlist carries.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The gate for controls that act on the service: true only when both exist and the service's
     * playlist is the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime settings permission, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; when the telephony service itself is
     * missing, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A contrast of -1 leaves the controls bar background unchanged; backgroundColor is passed on
     * to applyThemeColors, where -1 likewise means use the theme.
     */
    @Override
    protected final void applyColors(int colorContrast, int backgroundColor) {
        if (colorContrast != -1) {
            musicControlsColor = colorContrast;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * Every item uses the pressed position as its item id, which onContextItemSelected reads back.
     * Track info is offered only for a non-null item, the sound entries only when their flags
     * allow and, for ringtone, when the device has telephony; an invalid position gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_CONTEXT_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(TRACK_CONTEXT_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(TRACK_CONTEXT_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(TRACK_CONTEXT_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(TRACK_CONTEXT_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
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

    // Item click listener
    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventKey();
        getString(R.string.Audio193334_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193334");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193334_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display follows the shared gate, queried with the key "none".
        return adHelper.isEnabled(this, "none");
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

    /**
     * Back from the system write-settings screen: if permission is now granted and a request is
     * pending, it continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingIndex != -1 && pendingType != -1) {
                    checkAndSetRingtone(pendingIndex, pendingType);
                }
            } else {
                pendingIndex = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the service at the playlist's current index with player type 0; pause and stop
     * send their actions. Previous and next go to the service only when it plays this playlist,
     * otherwise they just move our list's selection and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Our playlist is handed to the service before the play action, so the index
                    // in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    eventKey();
                    getString(R.string.Audio193334_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193334");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another list is playing, the service is left alone and only our own
                // selection moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; an id of -1 is passed
        // to super unhandled.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog then starts reading the metadata.
        if (groupId == TRACK_CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG_STARTING);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound entries first ask for permission to modify system settings when it is missing,
            // then for storage permission; either step may wait on a user response before
            // setRingtone runs.
            case TRACK_CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(RINGTONE_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                break;
            case TRACK_CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(RINGTONE_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                break;
            case TRACK_CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(RINGTONE_TYPE_ALARM, position);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_ALARM, position);
                    }
                }
                break;
            // Shares the selected track's text; an empty text falls back to the generic label.
            case TRACK_CONTEXT_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareMessage = buildNowPlayingText(trackItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            // Builds a pending play intent for this position and playlist, carrying a pending load
            // intent for the saved playlist, and gives it to the cache service to fire after the
            // download. Without a bound cache service the same request goes out as a DOWNLOAD
            // intent with autoplay. Each PendingIntent gets a fresh RequestCodes code, so it is
            // not matched to an earlier one whose extras would be reused.
            case TRACK_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193334_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio193334_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            eventKey();
                            getString(R.string.Audio193334_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193334");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case TRACK_CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched; the others
                    // are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent actionIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            case TRACK_CONTEXT_GROUP_CANCEL:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both start the track at this position through playTrack.
            case TRACK_CONTEXT_GROUP_QUEUE_PLAY:
            case TRACK_CONTEXT_GROUP_QUEUE_RESUME:
                playTrack(position);

                eventKey();
                getString(R.string.Audio193334_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193334");
                break;
            case TRACK_CONTEXT_GROUP_QUEUE_PAUSE:
                // Pausing or stopping acts only when the pressed row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case TRACK_CONTEXT_GROUP_QUEUE_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case TRACK_CONTEXT_GROUP_QUEUE_RESTART:
                // For the current track of the playing list the player seeks to 0; in both
                // branches a bound cache service also resets the item's stored progress to 0. The
                // list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case TRACK_CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or as a DELETE intent when it
                        // is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent queueDeleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueDeleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            startService(queueDeleteIntent);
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
     * Sets up controls and list, restores retained track info state, then obtains the playlist.
     * When the manager is idle, expandable resources are loaded from its saved file and others are
     * built here from resources; when it is already busy, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193334_activity_title);

        // bind the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The stub is replaced by the controls layout; if nothing inflates, the stub is
            // hidden.
            View controlView = musicControls.inflate();
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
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

        // Previous and next share the onClick dispatcher with the other controls.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton playButton = (ImageButton) findViewById(R.id.next);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use a LinearLayoutManager with default vertical orientation
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list layout manager is kept in a field for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore retained track info
        boolean shouldShowInfo;
        // Restores the info dialog content and menu state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            shouldShowInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldShowInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A fetch still in progress also counts as showing info, which shortens the
                // playlist age limit below.
                shouldShowInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldShowInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the intent, so a configuration change does not replay the
            // launching autoplay request.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        playPending = false;
        if (!Audio193334_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193334_track_types,
                    R.array.Audio193334_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                if (showingTrackInfo || shouldShowInfo) {
                    // While track info is shown or being fetched, the load is requested with an
                    // age limit of 0 instead of one day (86400000 ms, 24 h × 60 × 60 × 1000).
                    maxPlaylistAgeMillis = 0;
                }
                requestPlaylistLoad(maxPlaylistAgeMillis);
            } else {

                // Can't expand this playlist; build it from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio193334/playlist_59";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio193334_track_files, R.array.Audio193334_track_titles,
                        R.array.Audio193334_track_descriptions, R.array.Audio193334_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding and will deliver the playlist by
            // broadcast. On a fresh start the expandable flag is computed here, after recreation
            // it came from saved state; a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193334_track_types,
                        R.array.Audio193334_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193334_PlaylistManager.isExpanding(this)) {
                toggleRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // No color is passed, so the toolbar theme decides the control colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is set in onPrepareDialog each time they are
     * shown. OK or cancel on the info dialog clears showingTrackInfo so it is not reopened after
     * recreation; cancelling the progress dialog cancels the metadata task and removes the dialog
     * so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG_STARTING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_STARTING);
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
     * Share is kept as an always-shown action when enabled. The refresh item is kept only when the
     * playlist may need refreshing, and a refresh already marked as running starts its spinner
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                toggleRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blinker, cancels any metadata task and drops the pending item and the service
     * reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Repeat items need a playlist
     * or fall through to super. Share uses the prepared service's now-playing text plus shareable
     * uri, else our current item, else the generic label. The shuffle items report unhandled after
     * applying the mode, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // user chose refresh - save last position
                saveListScroll();
                expandPlaylist();

                eventKey();
                getString(R.string.Audio193334_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193334");
                Analytics.logDetail("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String sharePrefix = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharePrefix = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (sharePrefix.length() > 0) {
                            sharePrefix += " ";
                        }
                        sharePrefix += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharePrefix = buildNowPlayingText(playlist.getCurrentItem());
                }

                String fullMessage = sharePrefix.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex))
                        : sharePrefix;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the list row, player state and current index even if the activity
        // is not resumed again.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding heading, divider line and text for
     * any empty field. For the progress dialog it starts the right reader: stream status for live
     * streams unless this uri failed before, an asset descriptor for bundled assets, or a file
     * reader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    {
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // restore the scroll position once laid out
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Reads pendingTrackInfoItem, which onContextItemSelected or the restored state set
            // before the dialog was shown.
            case GET_TRACK_INFO_DIALOG_STARTING: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose status page failed before is not queried again; its
                        // dialog shows only title and description.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamReader = new StreamInfoTask(new MediaCallbacks.Listener() {
                                @Override
                                public void onMetadata(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A status page that is missing or unusable records this URI
                                    // as failed before the dialog is shown, so the analytics
                                    // label in showTrackInfo reports it as invalid.
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        lastBadHtml = streamUrl;
                                    }
                                }
                            });
                            // Kept so a cancel of the progress dialog or onDestroy can stop the
                            // stream reader.
                            trackInfoTask = streamReader;
                            streamReader.execute(item.uri);
                            break;
                        }
                        // The empty metadata marker makes showTrackInfo use the item title and
                        // leave the status block out.
                        showTrackInfo(item, TrackMetadata2.empty());
                        break;
                    }

                    pendingTrackInfoItem = item;
                    // Tags are copied into final locals before posting, since the dialog update
                    // runs later on the handler; the task and pending item are cleared first so a
                    // state save does not restart the fetch.
                    MetadataCallback tagCallback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Without tags, title, album, artist and year are all missing.
                            final String title = (metadata != null) ? metadata.title : null;
                            final String album = (metadata != null) ? metadata.album : null;
                            final String artist = (metadata != null) ? metadata.artist : null;
                            final String year = (metadata != null) ? metadata.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_STARTING);
                                        // Falls back to the playlist title when the tag has none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors under the playlist folder: folder
                    // "audio" with uri "a.mp3" gives "audio/a.mp3", and a null or empty folder
                    // uses the uri alone. Failing to open it shows the dialog without tags.
                    if (item.isAsset()) {
                        AssetInfoTask assetReader = new AssetInfoTask(tagCallback);
                        trackInfoTask = assetReader;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetReader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is read as a file from its uri.
                    FileInfoTask fileReader = new FileInfoTask(tagCallback);
                    trackInfoTask = fileReader;
                    fileReader.execute(item.uri);
                    break;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and the user is told so. The removal is posted because this runs inside
                // onPrepareDialog for that same dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_STARTING);
                            Toast.makeText(Audio193334.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the effective shuffle and repeat
     * modes are checked; any repeat mode other than the two named ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleActiveItem = shuffleSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleActiveItem != null) {
                    shuffleActiveItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatActiveId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatActiveId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatActiveId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatActiveId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatActiveItem = repeatSubmenu.findItem(repeatActiveId);
                if (repeatActiveItem != null) {
                    repeatActiveItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when receiving permissions results for set ring, notif, alarm
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the ringtone type given in checkAndSetRingtone; on a grant the sound
        // is set for the index held in pendingType. The pending fields are cleared whatever the
        // result, including codes handed to super.
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingIndex = -1;
        pendingType = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and reads the manager's status: EXPANDED
     * expands again, SAVED reloads with the one-day age limit, and other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus onlinePlaylistStatus = Audio193334_PlaylistManager.readStatus(this);

            if (onlinePlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (onlinePlaylistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves autoplay and track info state so a rotation can reopen the info or progress dialog
     * with the same content and scroll position; the scroll offset is re-read only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("AutoPlayTrack", autoPlayTrack);

        // retain state for show info
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                // preserve scroll position across rotations
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so preference changes take effect when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START action and player type 0 once per start;
        // bindRequested stays set until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioStartIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null,
                    this, AudioService.class);
            audioStartIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(audioStartIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService to update state
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register for broadcasts from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the binding connects, this shows the idle state: disabled seek bar, 0:00 times and
        // the no-track title.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio193334_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio bind request flag is captured before it is reset, because the cache service
        // was bound together with the audio service in onStart.
        boolean cacheBindRequested = bindRequested;
        if (serviceBound || bindRequested) {
            // Unbind (don't close) the audio service
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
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

        // Clear control references
        trackTitleView = null;
        // Cleared so later lookups find the views again after the activity restarts.
        seekBar = null;

        // Stops the refresh spinner; a running expansion restarts it in onCreate or
        // onCreateOptionsMenu.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives success/fail for set ringtone, notification and alarm
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives results from playlist load, expand and save
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is repointed afterwards
                // only when it has no playlist or holds the same playlist as the one being
                // replaced.
                boolean resetServicePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are captured before the swap so the user's current shuffle and repeat
                // settings override those stored with the loaded playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio193334_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // preserve the current shuffle and repeat settings
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The reloaded playlist is saved right away, so the stored file carries the
                    // preserved modes.
                    savePlaylist();

                    if (resetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // show progress paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved playlist, so a new one is expanded from the resources.
            if ("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Did not load the playlist, so expand a new one
                expandPlaylist();
                return;
            }
            if ("com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, without saving here, because the expand request
                // asked the manager to save after expanding.
                boolean resetServicePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio193334_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (resetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                collapseRefreshAction();
                return;
            }
            // Only an ERROR broadcast reaches the body; ERROR_EXPANDING stops the refresh spinner,
            // other statuses change nothing.
            if (!"com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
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
     * Reacts to player broadcasts only while the service plays this playlist, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore updates that are not for our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and resets progress, Stopped resets progress and
                // clears a track title, Playing resynchronises everything, and Paused starts the
                // blinking time; each state then redraws the list rows.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showProgressBlink();
                        // On stop a title naming a track is blanked, while the no-track message is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message; while the service is stopped, a real
                // title that arrives is blanked instead, so a stale title does not reappear after
                // stop.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the body; its message replaces the title when present.
            if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache state of the playlist items with the files and the player status
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read from the background thread; it must be
         * set before execute.
         */
        Audio193334 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the playing
                    // item.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state checked below is the one read from cacheItem before
                                // the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded files are reconciled; player
                    // marks are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the walk changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
